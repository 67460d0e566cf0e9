package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class IptvClassicActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, none of the setup below runs.
        if (guard(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Registers with TileGuard and calls TvHiss.play before any content is set.
        TileGuard.watch(this, "iptv", "Velora Live")
        TvHiss.play(this, "live")
        setContent {
            ScreenFit(960f, 540f) {
                // The screen's callback finishes this activity.
                IptvScreen { finish() }
            }
        }
    }
}
