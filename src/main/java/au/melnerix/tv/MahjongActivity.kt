package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Keeps the screen on while open; the Mahjong screen's exit action finishes the Activity.
 */
class MahjongActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag belongs to this window, so the display stays awake only while the Activity's
        // window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ScreenFit(1920f, 1080f, MahjongColors.bg) {
                OdFocus.MahjongScreen(this::finish)
            }
        }
    }
}
