package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.json.JSONObject

class IptvActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, onCreate stops here, before the screen flag, watch, sound or
        // content.
        if (guard(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TileGuard.watch(this, "iptv", "Kestrel Live")
        TvHiss.play(this, "live")
        // A sport event may be handed over in the intent; it is only read on a fresh start, not when the activity is recreated.
        val sportLink: FollowedSport? = if (savedInstanceState == null) {
            // A blob that fails to parse gives no sport link instead of a crash.
            intent?.getStringExtra("iptv_sport_event")?.let { blob ->
                runCatching { TrayLogic.followFromJson(JSONObject(blob)) }.getOrNull()
            }
        } else {
            null
        }
        setContent {
            OdFocus.IptvCanvas {
                IptvLookScreen({ finish() }, sportLink)
            }
        }
    }
}
