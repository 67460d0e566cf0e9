/*
 * Opens a live-TV activity with the same guard, screen-on flag, watcher and sound as IptvActivity,
 * showing IptvScreen in AurumTheme inside ScreenFit(960f, 540f), and finishes on exit.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class IptvAurumActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (guard(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TileGuard.watch(this, "iptv", "Kestrel Live")
        TvHiss.play(this, "live")
        setContent {
            AurumTheme {
                ScreenFit(960f, 540f) {
                    IptvScreen({ finish() })
                }
            }
        }
    }
}
