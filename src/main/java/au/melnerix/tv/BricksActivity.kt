/*
 * Shows the Bricks screen as this activity's content and keeps the display on while its window is
 * showing.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class BricksActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ScreenFit(1920f, 1080f, BricksColors.bg) {
                // The screen's exit callback closes this activity.
                BricksScreen(onExit = { finish() })
            }
        }
    }
}
