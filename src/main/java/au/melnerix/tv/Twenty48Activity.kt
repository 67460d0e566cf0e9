package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Hosts the 2048 game on a 1920x1080 canvas and keeps the screen on while it runs. */
class Twenty48Activity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Game draws on a fixed 1920x1080 canvas; finish is passed so the screen can close the
        // activity.
        setContent { ScreenFit(1920f, 1080f, Twenty48Colors.bg) { Twenty48Screen(::finish) } }
    }
}
