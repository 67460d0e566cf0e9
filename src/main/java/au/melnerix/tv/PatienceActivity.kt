package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Landscape solitaire drawn on a fixed 1920x1080 ScreenFit canvas. */
class PatienceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while a game is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ScreenFit(virtualW = 1920f, virtualH = 1080f, bg = PatienceColors.bg) {
                PatienceScreen(onBack = { finish() })
            }
        }
    }
}
