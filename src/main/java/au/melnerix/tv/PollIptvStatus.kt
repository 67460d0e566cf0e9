package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
