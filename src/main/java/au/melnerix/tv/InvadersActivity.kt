/*
 * Hosts the Invaders screen on a 1920x1080 design and keeps the display awake while its window is
 * shown. The screen receives a callback that closes the activity.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import au.melnerix.tv.OdFocus.InvadersScreen

// =====================================================================
// Invaders -- mini-game activity (1920x1080 design scaled by ScreenFit,
// screen kept on while playing)
// =====================================================================
class InvadersActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag applies only while this window is visible, so nothing has to clear it on exit.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The lambda handed to InvadersScreen calls finish(), which ends this activity when the
        // screen invokes it.
        setContent { ScreenFit(1920f, 1080f, InvadersColors.bg) { InvadersScreen { finish() } } }
    }
}
