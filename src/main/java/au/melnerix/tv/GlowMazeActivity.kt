/*
 * Shows the maze screen: the activity keeps the display awake and sets its Compose content to the
 * maze screen.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class GlowMazeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the maze is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // Composes the screen at a 1920 by 1080 size over the palette background.
            ScreenFit(1920f,
                1080f, GlowColors.bg) {
                // Passes finish, which closes this activity, to the screen.
                GlowMazeScreen(::finish)
            }
        }

    }
}
