package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class DeepShaftActivity : ComponentActivity() {

    // Set by the game screen; saves the current run.
    var saveNow: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ScreenFit(1920f, 1080f, DeepColors.bg) {
                DeepShaftScreen(onFinish = ::finish, registerSave = { saveNow = it })
            }
        }
    }

    // Save the run whenever the activity is paused.
    override fun onPause() {
        super.onPause()
        // Null until the game screen registers its saver, so a pause before then saves nothing.
        saveNow?.invoke()
    }
}
