package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Hosts Blocks on a 1920x1080 canvas; leaving the screen finishes the activity. */
class BlocksActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake while you're playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { ScreenFit(1920f, 1080f, BlocksColors.bg) { BlocksScreen(::finish) } }
    }
}
