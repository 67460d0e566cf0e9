/*
 * Shows BurrowScreen as this activity's Compose content inside ScreenFit at 1920 by 1080, keeping
 * the display awake.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class BurrowActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ScreenFit(1920f, 1080f, BurrowColors.bg) {
                // Backing out of the game screen closes the activity.
                BurrowScreen(onBack = { finish() })
            }
        }
    }
}
