/*
 * Opens the snake game with the screen kept awake, hosting it in ScreenFit with a 1920 by 1080
 * size.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SnakeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake while you're playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Passing finish as onClose lets the game close the activity.
        setContent { ScreenFit(1920f, 1080f, SnakeColors.bg) { SnakeScreen(onClose = ::finish) } }
    }
}
