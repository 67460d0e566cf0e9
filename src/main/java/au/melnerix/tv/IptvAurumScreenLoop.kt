package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The background loop behind the [OverlayAurum.Link] and [OverlayAurum.Settings] sub-screens.
 *
 * On the link screen it fetches a fresh link code and then polls the status every 3 s until the bundle's
 * `updatedAt` moves past the value seen on entry; it then closes the overlay and reloads. On the settings
 * screen it re-polls the status every 5 s and publishes it unless the source changed meanwhile.
 * Nothing happens without a [token].
 */
@Composable
internal fun IptvAurumScreenLoop(
    token: String?,
    overlay: MutableState<OverlayAurum>,
    link: MutableState<IptvLink?>,
    linkError: MutableState<String?>,
    current: MutableState<IptvChannel?>,
    reloadToken: MutableIntState,
    settingsIdx: MutableIntState,
    sourceGen: MutableIntState,
    status: MutableState<IptvStatus?>,
) {
    // Keyed only on overlay, so changing screens cancels the running loop, while a token arriving
    // later takes effect only on the next overlay change.
    LaunchedEffect(overlay.value) {
        if (token == null) return@LaunchedEffect

        // Link flow: request a code, then wait for the account's bundle to change.
        if (overlay.value == OverlayAurum.Link) {
            link.value = null
            linkError.value = null
            // Snapshot the current status to seed the bundle-change baseline. runCatching keeps a
            // failure a no-op here; the baseline is then simply absent.
            val initialStatus = runCatching {
                // Taken before requesting the code, so the baseline predates the link.
                withContext(Dispatchers.IO) { IptvClient.status(token) }
            }.getOrNull()
            try {
                val l = withContext(Dispatchers.IO) { IptvClient.link(token) }
                link.value = l
            } catch (e: Exception) {
                linkError.value = e.message
                return@LaunchedEffect
            }
            // With no baseline, any non-null updatedAt counts as a change, so an account that was
            // already configured closes the overlay on the first successful poll.
            val lastBundleAt = initialStatus?.updatedAt
            while (true) {
                delay(3000)
                // A failed poll yields null and the loop retries; it ends only on a change or
                // cancellation.
                val s = runCatching {
                    withContext(Dispatchers.IO) { IptvClient.status(token) }
                }.getOrNull()
                if (s != null && s.configured && s.updatedAt != null && s.updatedAt != lastBundleAt) {
                    // "configured" alone is not enough: only a bundle that moved past the
                    // baseline closes the overlay and reloads.
                    overlay.value = OverlayAurum.None
                    current.value = null
                    // Incremented rather than set, so every reload gets a new value, such as 4
                    // becoming 5.
                    reloadToken.intValue = reloadToken.intValue + 1
                    break
                }
            }
        }

        // Settings: keep the shown status fresh. `sourceGen` discards a stale poll started before a
        // change.
        if (overlay.value != OverlayAurum.Settings) return@LaunchedEffect
        // Each entry into settings starts with the first row selected.
        settingsIdx.intValue = 0
        while (true) {
            // Read the generation before the request; if sourceGen moves from 2 to 3 while it
            // runs, this result is dropped.
            val gen = sourceGen.intValue
            val s = runCatching { withContext(Dispatchers.IO) { IptvClient.status(token) } }.getOrNull()
            if (gen == sourceGen.intValue && s != null) status.value = s
            delay(5000)
        }
    }
}
