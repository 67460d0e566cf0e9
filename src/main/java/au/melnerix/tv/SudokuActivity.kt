/*
 * Shows SudokuScreen inside ScreenFit with a 1920 by 1080 size, keeping the display on while this
 * activity's window is visible.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SudokuActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // Passing finish lets SudokuScreen close this activity itself.
            ScreenFit(1920f, 1080f, SudokuColors.bg) { SudokuScreen(::finish) }
        }
    }
}
