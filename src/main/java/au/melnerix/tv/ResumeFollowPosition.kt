package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Resume playback, first pulling the playhead to the followed position when that
 * position is more than 400 ms ahead and already buffered with 500 ms to spare.
 * Skipped during the intro, after the sleep timer fired, while a sleep or still
 * card shows, or while stopping.
 */
internal fun resumeFollowPosition(
    introActive: Boolean,
    stopping: BooleanArray,
    followPosition: (() -> Long?)?,
    exoPlayer: ExoPlayer,
    sleepState: MutableState<OdSleepState>,
    sleepCard: MutableState<Boolean>,
    stillCard: MutableState<Boolean>,
) {
    val endOfSleep = sleepState.value.fired || sleepCard.value || stillCard.value
    if (introActive || stopping[0] || endOfSleep) return
    val l = followPosition?.invoke()
    if (l != null) {
        val playheadMs = exoPlayer.currentPosition
        val gap = l - playheadMs
        // Seek only forward by more than 400 ms, and only into buffered media with 500 ms to
        // spare: buffered to 10 000 allows targets up to 9 500.
        if (gap > 400 && l <= exoPlayer.bufferedPosition - 500) {
            exoPlayer.seekTo(l)
        }
    }
    // Playback resumes whether or not a seek happened.
    exoPlayer.playWhenReady = true
}
