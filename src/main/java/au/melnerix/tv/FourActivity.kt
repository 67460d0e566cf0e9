/*
 * Activity that keeps the screen on while shown and draws FourScreen inside ScreenFit at 1920 by
 * 1080; FourScreen's back callback finishes the activity.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class FourActivity : ComponentActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { ScreenFit(1920f, 1080f, FourColors.bg) { FourScreen(onBack = ::finish) } }
    }
}
