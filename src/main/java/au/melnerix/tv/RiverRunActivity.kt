/*
 * Hosts RiverRunScreen inside ScreenFit with a 1920 by 1080 size and the river background color,
 * passing finish so the screen can close the activity.
 */
package au.melnerix.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class RiverRunActivity : ComponentActivity() {
    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Keep the screen on while this activity is shown.
        window.addFlags(128)
        setContent {
            ScreenFit(1920.0f, 1080.0f, RiverColors.bg) {
                RiverRunScreen(::finish)
            }
        }
    }
}
