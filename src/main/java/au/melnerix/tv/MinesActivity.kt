/*
 * Runs the Minesweeper screen in its own activity, passing finish so the screen can close it.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Hosts the Minesweeper screen; leaving the screen finishes the activity. */
class MinesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while a game is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ScreenFit(1920f, 1080f, MinesColors.bg) { OdFocus.MinesScreen(::finish) }
        }
    }
}
