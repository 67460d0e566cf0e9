package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the channel through the IPTV client. On success it stops playback, clears [current] and
 * [prefs]'s last channel, closes the overlay and bumps [reloadToken] so the list reloads; on
 * failure it shows the error in [toast]. The confirm state [removeArmed] is disarmed first.
 */
internal suspend fun removeAurumChannel(
    removeArmed: MutableState<Boolean>,
    token: String,
    player: ExoPlayer,
    prefs: IptvPrefs,
    current: MutableState<IptvChannel?>,
    overlay: MutableState<OverlayAurum>,
    reloadToken: MutableIntState,
    toast: MutableState<String?>,
) {
    // Disarmed before the suspend call, so the confirm state is cleared whatever the outcome and
    // while the request is pending.
    removeArmed.value = false
    val removed = runCatching {
        // The client call runs on the IO dispatcher; the state writes below run back on the
        // caller's context.
        withContext(Dispatchers.IO) {
            IptvClient.removeChannel(token)
        }
    }
    removed.onSuccess {
        // Stopping before clearing current means the removed channel's stream does not keep
        // playing.
        player.stop()
        current.value = null
        prefs.setLastChannel(null)
        overlay.value = OverlayAurum.None
        // Observers keyed on this counter reload; for example, 3 becomes 4.
        reloadToken.intValue = reloadToken.intValue + 1
    }
    // Failure leaves playback, current, prefs and the overlay untouched.
    removed.onFailure { toast.value = "Couldn't remove it: ${it.message}" }
}
