package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * While [upgradeTo] still names the same source, preload that source 40 s ahead of
 * the playhead and, once the preload is ready and the playhead reaches the preloaded
 * position, hand it over for adoption and switch [sourceIndex] to it.
 *
 * Waits until at least 30 s were watched and the player is playing. Gives up near the
 * end of the media, when the source is gone, or when the preload fails; otherwise a
 * missed hand-over is retried after 10 s. A preload that is not adopted is released.
 */
internal suspend fun CoroutineScope.upgradeStream(
    exoPlayer: ExoPlayer,
    preloadFactory: Pair<OdUpgradeLoad, PreloadMediaSource.Factory>,
    sources: List<OdSourceCandidate>,
    loadedSubs: Array<List<OdSubtitle>?>,
    playing: OdPlaying,
    keepSubtitle: Array<Any?>,
    upgradeCheck: Array<Pair<Int, Long>?>,
    adoptPreloaded: Array<Pair<PreloadMediaSource, Long>?>,
    carryPositionMs: Array<Long?>,
    upgradeTo: MutableState<Int?>,
    sourceIndex: MutableState<Int>,
    watchedMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    textTracks: MutableState<List<OdTextTrack>>,
) {
    val target = upgradeTo.value ?: return
    val fromIndex = sourceIndex.value
    // Setting a different target, or clearing it, ends this loop at the next check.
    while (isActive && upgradeTo.value == target) {
        while (watchedMs.value < 30_000L || !exoPlayer.isPlaying) {
            delay(1_000)
        }
        val startMs = exoPlayer.currentPosition + 40_000L
        // Too close to the end: with a 600 000 ms duration, a start past 480 000 ms gives up.
        if (durationMs.value > 0L && startMs > durationMs.value - 120_000L) {
            upgradeTo.value = null
            return
        }
        val (load, factory) = preloadFactory
        // Preload positions are in microseconds, so 40 000 ms becomes 40 000 000.
        val startUs = 1000L * startMs
        // Reset before each preload so a result from an earlier round cannot end the wait below.
        load.targetUs = startUs
        load.ready = false
        load.failed = false
        val candidate = sources.getOrNull(target)
        if (candidate == null) {
            upgradeTo.value = null
            return
        }
        val item = OdFocus.odMediaItem(candidate.url, loadedSubs[0] ?: playing.source.subtitles)
        val source = factory.createMediaSource(item)
        source.preload(startUs)
        var adopted = false
        try {
            // Stop waiting 2 s before the start so the hand-over loop still has time to run.
            while (!load.ready && !load.failed && exoPlayer.currentPosition < startMs - 2_000L) {
                delay(250)
            }
            if (load.failed) {
                upgradeTo.value = null
                return
            }
            if (!load.ready) {
                // The playhead got close before the preload was ready: try again later.
                delay(10_000)
                continue
            }
            // Let the playhead run up to the preloaded position while it is near it.
            while (true) {
                val position = exoPlayer.currentPosition
                if (position >= startMs - 30L) break
                val again = exoPlayer.currentPosition
                // A jump back by more than 60 s or past the start window means the playhead moved
                // elsewhere.
                if (again < startMs - 60_000L || again > startMs + 2_000L) break
                delay(15)
            }
            val position = exoPlayer.currentPosition
            // Adopt only from 30 ms before to 2 s after the preload start; otherwise retry after
            // 10 s.
            if (position >= startMs - 30L && position <= startMs + 2_000L) {
                keepSubtitle[0] = true
                keepSubtitle[1] = textTracks.value.firstOrNull { it.selected }
                upgradeCheck[0] = Pair(fromIndex, durationMs.value)
                adoptPreloaded[0] = Pair(source, startMs)
                carryPositionMs[0] = startMs
                adopted = true
                upgradeTo.value = null
                sourceIndex.value = target
                return
            }
            delay(10_000)
        } finally {
            // Runs on return, retry and cancellation alike, so a preload that was not adopted is
            // always released.
            if (!adopted) source.releasePreloadMediaSource()
        }
    }
}
