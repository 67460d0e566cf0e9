/*
 * Reconciles playback with a loaded lineup and does nothing while the lineup is null. When the
 * current channel is absent from the channel list, it tunes the channel saved under "last" or else
 * the first zap entry. When the list holds an unequal object with the same id, it retunes to that
 * object. Afterwards it replaces a Link overlay with None.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import android.content.Context
import kotlinx.coroutines.CoroutineScope

class IptvAurumZapEffect(private val lineup: IptvLineup?, private val channels: List<IptvChannel>, private val zapList: List<IptvChannel>, private val prefs: IptvPrefs, private val current: MutableState<IptvChannel?>, private val previous: MutableState<IptvChannel?>, private val playGen: MutableIntState, private val playError: MutableState<String?>, private val attempt: MutableIntState, private val useAlt: MutableState<Boolean>, private val forceHls: MutableState<Boolean>, private val player: ExoPlayer, private val context: Context, private val bannerUntil: MutableLongState, private val overlay: MutableState<*>, private val classId: Int) : suspend (CoroutineScope) -> Unit {
@Suppress("UNCHECKED_CAST")
override suspend fun invoke(scope: CoroutineScope) {
    if (lineup == null) return
    // If no channel has the id stored under "last", saved is null and zapList's first entry is
    // used instead.
    val saved = channels.firstOrNull { it.id == prefs.p.getString("last", null) }
    val now = current.value
    // Reads current once into now, so the null check and the lookup see the same value.
    val found = if (now != null) channels.firstOrNull { it.id == now.id } else null
    // Tune the saved channel (or the first zap entry) when the current channel isn't in the lineup
    if (found == null) {
        // With neither a saved channel nor a zap entry, no tune happens.
        val start = saved ?: zapList.firstOrNull()
        if (start != null) {
            if (classId == 0) tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, start, true)
            else tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, start, true)
        }
    } else if (found != current.value) {
        // found shares now's id but differs under equals, so the list's copy replaces the held
        // object; the last argument is false here, unlike the fresh tunes above.
        if (classId == 0) tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, found, false)
        else tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, found, false)
    }
    // Dismiss the link overlay once a lineup is loaded.
    if (overlay.value == if (classId == 0) {
    OverlayAurum.Link
} else {
    OverlayClassic.Link
}) (overlay as MutableState<Any>).value = if (classId == 0) {
    OverlayAurum.None
} else {
    OverlayClassic.None
}
}
}
