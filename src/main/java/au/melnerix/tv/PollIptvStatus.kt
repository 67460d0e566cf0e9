package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls the status every 5 seconds while the settings panel is open. Each response is checked
// against the generation counter taken before the request: if the counter changed meanwhile,
// the result is stale and discarded.

internal suspend fun pollIptvStatus(m: IptvModel, onSettings: Boolean) {
    val token = m.token
    if (!onSettings || token == null) return
    while (true) {
        val wanted = m.wantedGen
        val status = runCatching { withContext(Dispatchers.IO) { IptvClient.status(token) } }.getOrNull()
        // A failed request leaves the previous status in place, and polling continues on the next
        // tick.
        if (wanted == m.wantedGen && status != null) m.status = status
        delay(5000L)
    }
}

/**
 * The Settings and Link surfaces' loops: the status poll while Settings is open, and the link
 * flow (code, then wait for the new playlist) while Link is open, restarted by each retry
 * (linkAttempt).
 */
@Composable
fun SettingsEffects(model: IptvModel) {
    val onSettings = model.surfaceState == IptvSurface.Settings
    LaunchedEffect(onSettings) {
        pollIptvStatus(model, onSettings)
    }
    val onLink = model.surfaceState == IptvSurface.Link
    LaunchedEffect(onLink, model.linkAttempt) {
        reloadAfterLink(model, onLink)
    }
}

/**
 * While [lineup] is shown and the screen is started, checks the playlist's status every minute;
 * when its updatedAt moves past the one seen first (the server refreshed the playlist, or it was
 * changed elsewhere), loads the lineup again and shows it, as iptvRefresh does. A stale result
 * (wantedGen moved) is dropped; the new lineup restarts this loop.
 */
internal suspend fun IptvModel.pollLineup(lineup: IptvLineup?, lifecycle: Lifecycle) {
    val token = token
    if (lineup == null || token == null) return
    var seen: Long? = null
    while (true) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !refreshing) {
            val gen = wantedGen
            val st = runCatching { withContext(Dispatchers.IO) { IptvClient.status(token) } }.getOrNull()
            val at = st?.updatedAt
            if (gen == wantedGen && at != null) {
                if (seen == null) {
                    seen = at
                } else if (at != seen) {
                    val fresh = runCatching { fetchLineup() }.getOrNull()
                    if (gen == wantedGen && fresh != null && fresh.channels.isNotEmpty()) {
                        status = st
                        phase = IptvPhase.Ready(fresh)
                        return
                    }
                }
            }
        }
        delay(60_000L)
    }
}
