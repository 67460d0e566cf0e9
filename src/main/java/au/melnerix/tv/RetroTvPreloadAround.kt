package au.melnerix.tv

import android.os.SystemClock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Keep the channels ABOVE + BELOW + LAST warm: fetch what is on now and preload its URL.
 * Entries with 15s or less left are refetched; channels no longer needed are dropped.
 */
internal class RetroTvPreloadAround(
    private val ready: java.util.HashMap<String, RetroTvScreenReady>,
    private val preloaded: java.util.HashSet<MediaItem>,
    private val preloader: DefaultPreloadManager,
    private val tuned: MutableIntState,
    private val channels: MutableState<List<RetroChannel>>,
    private val lastTuned: MutableIntState,
    private val playingItem: Array<MediaItem?>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
                // hoist read channel/ready state
                val r = ready
                val pre = preloaded
                val pl = preloader
                // With no watched channel the run returns before dropping or adding any preload.
                val watchCh = retroTvScreenCh(channels, tuned.intValue) ?: return
                val list = channels.value
                val above = if (list.isNotEmpty()) {
                    val ai = (tuned.intValue + 1) % list.size
                    // Kotlin's % keeps the dividend's sign, so negatives are wrapped back into
                    // range.
                    if (ai < 0) ai + list.size else ai
                } else 0
                val below = if (list.isNotEmpty()) {
                    val bi = (tuned.intValue - 1) % list.size
                    // Example: tuned 0 with 5 channels gives (0 - 1) % 5 = -1, wrapped to 4.
                    if (bi < 0) bi + list.size else bi
                } else 0
                val aboveCh = retroTvScreenCh(channels, above)
                val belowCh = retroTvScreenCh(channels, below)
                val pick =
                    arrayOf(aboveCh, belowCh, retroTvScreenCh(channels, lastTuned.intValue)).filterNotNull()
                // The watched channel is never preloaded; distinct() covers above, below and last
                // landing on the same channel.
                val want =
                    pick.map { c -> c.id }.filter { id -> id != watchCh.id }.distinct()
                // drop preloads we no longer need
                r.keys.toList().forEach { id ->
                    if (id !in want) r.remove(id)?.let { dropPreload(pre, playingItem, pl, it.item) }
                }
                var warmChanged = false
                want.forEachIndexed { index, id ->
                    val has = r[id]
                    // Time left = durationMs - (elapsed since got + offsetMs). Example: 600000 -
                    // (3000 + 580000) = 17000, fresh; at 15000 or less it is refetched.
                    val fresh =
                        has != null && has.now.durationMs - (SystemClock.elapsedRealtime() - has.got + has.now.offsetMs) > 15_000L
                    if (!fresh) {
                        // replace any stale entry first
                        r.remove(id)?.let { dropPreload(pre, playingItem, pl, it.item) }
                        val now = runCatching {
                            RetroTvClient.now(id)
                        }.getOrNull()
                        // A failed fetch leaves this channel cold, since its old entry was already
                        // dropped.
                        if (now == null) return@forEachIndexed
                        // the scope was cancelled while fetching: stop here
                        if (!scope.isActive) return
                        // Never warm a bump URL; if nothing is on, skip.
                        if (now.bump) return@forEachIndexed
                        val url = now.url ?: return@forEachIndexed
                        // Build and preload the source now; the media id includes startsAt.
                        val mi = MediaItem.Builder()
                            .setMediaId(id + "@" + now.startsAt)
                            .setUri(url)
                            .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
                            .build()
                        // got is stamped after the fetch, so the time left counts from its return.
                        r[id] = RetroTvScreenReady(now, SystemClock.elapsedRealtime(), mi)
                        pre.add(mi)
                        warmChanged = true
                        // Rank follows the order in want, starting at 1.
                        pl.add(
                            mi,
                            /* rankingData= */
                            index + 1
                        )
                    }
                }
                // warm set changed -> reset the playing index and reprioritise
                if (warmChanged) {
                    pl.setCurrentPlayingIndex(0)
                    pl.invalidate()
                }
    }
}
