package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Shows the paper round screen on a 1920x1080 canvas fitted to the display,
 * keeps the screen on, and closes the activity when the screen exits.
 */
class PaperRoundActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The screen stays awake only while this window is showing.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    setContent {
      ScreenFit(1920f, 1080f, PaperColors.bg) {
        // Exiting finishes just this activity; the previous one on the back stack comes back.
        PaperRoundScreen(onExit = ::finish)
      }
    }
  }
}
