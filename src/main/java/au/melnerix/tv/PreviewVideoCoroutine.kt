package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.min

/** Milliseconds as seconds with one decimal. */
private fun secs(ms: Long): String = "%.1f".format(ms / 1000.0)

/**
 * Body of a preview slot's effect: resolves the stream, tries its copies in turn and
 * plays the first one that starts for [lengthMs], noting the timings in [PreviewDiagnostics].
 */
@Suppress("LongParameterList")
internal suspend fun <T> runPreviewVideo(
    player: ExoPlayer,
    showing: State<(Boolean) -> Unit>,
    position: State<(Any?, Long?) -> Unit>,
    key: T,
    onScreen: MutableState<Boolean>,
    delayMs: Long,
    current: Array<PreviewStream?>,
    sound: Boolean,
    failed: BooleanArray,
    lastError: Array<String?>,
    holdFirstFrame: BooleanArray,
    pausedNow: State<Boolean>,
    lengthMs: Long,
    finished: State<() -> Unit>,
    resolver: State<(T) -> PreviewStream?>,
) {
    try {
    if (PreviewNowPlaying.taken === player) return // player is taken elsewhere: never touch it
    showing.value(false)
    position.value(null, null)
    stopCurrent(player, current)
    // Nothing to preview, or the slot is off screen.
    if (key == null || !onScreen.value) return
    val holdUntil = System.currentTimeMillis() + delayMs
    delay(min(350L, delayMs))
    val resolveStart = System.currentTimeMillis()
    val st = runCatching { resolver.value(key) }.getOrNull() ?: return
    val resolveMs = System.currentTimeMillis() - resolveStart
    current[0] = st
    // Full sound when this row is the audible one, silence otherwise.
    player.volume = if (sound) 1f else 0f
    headersFor(st)
    // Where this preview starts; picked from the length once known when there is none.
    var seekMs: Long? = st.startMs
    val urls = listOf(st.url) + st.alternates
    // The copies already tried, so the diagnostics can name every one.
    val tried = ArrayList<String>()
    val landedAt = System.currentTimeMillis()
    var played = false
    var copy = -1
    var hdrFallback: Int? = null
    var lastResort = false
    while (true) {
        copy++
        val copyStart = System.currentTimeMillis()
        if (copy > urls.lastIndex) {
            // Every copy tried: fall back to the first HDR one, if there was one.
            copy = hdrFallback ?: break
            lastResort = true
            hdrFallback = null
        }
        val candidate = urls[copy]
        failed[0] = false
        lastError[0] = null
        player.stop()
        player.setMediaItem(MediaItem.fromUri(candidate))
        val seekAfterPrepare = seekMs == null
        holdFirstFrame[0] = true // re-armed per copy: prepare only happens here
        if (seekMs != null) player.seekTo(seekMs)
        player.prepare()
        if (seekMs == null) {
            // Wait for the length, then start a little way in, but within the first third.
            var durationWait = 0L
            while (player.duration == C.TIME_UNSET && !failed[0] && durationWait < 10_000L) {
                delay(100)
                durationWait += 100
            }
            val duration = player.duration
            if (!failed[0] && duration != C.TIME_UNSET && duration > 0L) {
                val start = runCatching { max(90_000L, (duration * 0f).toLong()) }.getOrDefault(0L)
                seekMs = start.coerceIn(0L, duration / 3)
            }
        }
        if (failed[0]) {
            if (lastResort) break
            continue
        }
        if (!lastResort) {
            // Wait for the first video format to tell whether this copy is HDR.
            var formatWait = 0L
            while (player.videoFormat == null && !failed[0] && formatWait < 4_000L) {
                delay(100)
                formatWait += 100
            }
            if (failed[0]) continue
            if (looksHdr(player.videoFormat)) {
                tried += "copy ${copy + 1}: HDR / Dolby Vision (colours go wrong in a preview)"
                hdrFallback = hdrFallback ?: copy
                continue
            }
        }
        if (seekAfterPrepare && seekMs != null) player.seekTo(seekMs)
        holdFirstFrame[0] = false
        val holdMs = (holdUntil - System.currentTimeMillis()).coerceAtLeast(0L)
        delay(holdMs)
        if (!onScreen.value) {
            stopCurrent(player, current)
            return
        }
        player.playWhenReady = !pausedNow.value
        var startWait = 0L
        while (!player.isPlaying && !failed[0] && !pausedNow.value && startWait < 12_000L) {
            delay(100)
            startWait += 100
        }
        if (!player.isPlaying) {
            tried += "copy ${copy + 1}: " + (lastError[0] ?: if (failed[0]) "error" else "didn't start within 12s")
            if (lastResort) break
            if (pausedNow.value) return
            continue
        }
        // Remember what is playing now.
        PreviewNowPlaying.key = st.playKey
        PreviewNowPlaying.url = candidate
        PreviewNowPlaying.label = (listOf(st.label) + st.alternateLabels).getOrNull(copy)
        PreviewNowPlaying.player = player
        val now = System.currentTimeMillis()
        val openMs = now - copyStart - holdMs
        val wastedMs = copyStart - landedAt
        val prefix = st.title?.let { "$it: " } ?: ""
        PreviewDiagnostics.note(
            prefix + "Played copy ${copy + 1} of ${urls.size}, ${secs(now - holdUntil + delayMs)}s after landing: " +
                "finding the stream ${secs(resolveMs)}s, opening it to the first picture ${secs(openMs)}s" +
                (if (wastedMs > 0L) ", copies that didn't play ${secs(wastedMs)}s" else "") +
                (if (tried.isEmpty()) "" else " - before it: " + tried.joinToString("; "))
        )
        played = true
        break
    }
    if (!played) {
        PreviewDiagnostics.note(
            (st.title?.let { "$it: " } ?: "") + "No copy would play (" + urls.size + " tried) - " +
                tried.joinToString("; ")
        )
        showing.value(false)
        stopCurrent(player, current)
        return
    }
    showing.value(true)
    // Hold for the budget, surfacing the position; paused time doesn't use it up.
    var stopAt = System.currentTimeMillis() + lengthMs
    try {
        while (System.currentTimeMillis() < stopAt) {
            if (player.isPlaying) position.value(st.playKey, player.currentPosition)
            if (pausedNow.value) {
                delay(250)
                stopAt += 250
            } else {
                delay(500)
            }
        }
    } finally {
        position.value(null, null)
    }
    showing.value(false)
    stopCurrent(player, current)
    finished.value()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Report and tear down instead of crashing.
        PreviewDiagnostics.note("Preview stopped: ${e.javaClass.simpleName}: ${(e.message ?: "").take(120)}")
        runCatching { showing.value(false) }
        runCatching { position.value(null, null) }
        runCatching { stopCurrent(player, current) }
    }
}
