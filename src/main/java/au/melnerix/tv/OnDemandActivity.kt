/*
 * Hosts the on-demand screen, turning launch intent extras into an optional title to open, a
 * playback start point and a tab, and passing them to OnDemandScreen. Every key press stamps
 * UiIdle.lastKeyAt before dispatch. Leaving the activity releases idle pooled preview players.
 */
package au.melnerix.tv

import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class OnDemandActivity : ComponentActivity() {

    /**
     * Returns true only when normal dispatch, or one retry after OdFocus.refocus returns true,
     * consumes the key; the timestamp is written even for keys nobody handles.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        UiIdle.lastKeyAt = SystemClock.uptimeMillis()
        if (super.dispatchKeyEvent(event)) return true
        // An unhandled D-pad/OK key asks the screen to restore focus, then is dispatched once more.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (OdFocus.refocus?.invoke() == true && super.dispatchKeyEvent(event)) return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, setup stops here, so no content is set.
        if (guard(this)) return
        TileGuard.watch(this, "ondemand", "MELNERIX Premium")

        setContent {
            // Season and episode stay null unless positive, so the -1 default means none; the
            // start offset defaults to 0 ms.
            OnDemandScreen(
                onClose = { finish() },
                openTitle = intent.getIntExtra("od_open_tmdb_id", -1).takeIf { it > 0 }?.let {
                    // Built only for a positive od_open_tmdb_id; any media type but "tv" becomes
                    // "movie", and a missing title becomes empty.
                    OdItem(
                        it,
                        if (intent.getStringExtra("od_open_media_type") == "tv") "tv" else "movie",
                        intent.getStringExtra("od_open_title") ?: "",
                        null,
                        intent.getStringExtra("od_open_poster"),
                        null,
                        "",
                    )
                },
                openPlay = intent.getBooleanExtra("od_play", false),
                openPlaySeason  = intent.getIntExtra("od_play_season", -1).takeIf { it > 0 },
                openPlayEpisode = intent.getIntExtra("od_play_episode", -1).takeIf { it > 0 },
                openPlayFromMs  = intent.getLongExtra("od_play_from_ms", 0L),
                openTab = intent.getStringExtra("od_open_tab"),
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PreviewPlayerPool.releaseIdle()
    }
}

/**
 * The Premium top bar: Home, TV, Movies and Cinemas are the home screen with a filter (null, "tv",
 * "movie", "cinemas"); Vault and Search are screens of their own. `od_open_tab` names a tab by id.
 */
val OD_TABS: List<OdTab> = listOf(
    OdTab("home", "HOME", "home", null),
    OdTab("tv", "TV SHOWS", "home", "tv"),
    OdTab("movies", "MOVIES", "home", "movie"),
    OdTab("cinemas", "IN CINEMAS", "home", "cinemas"),
    OdTab("vault", "VAULT", "vault", null),
    OdTab("search", "SEARCH", "search", null),
)
val OD_HOME_TAB: OdTab = OD_TABS[0]

/** The profile menu left of the tabs: the settings, the Kids profile, and leaving Premium. */
val OD_PROFILE_ACTS: List<String> = listOf("Settings", "Kids", "Leave Premium")
