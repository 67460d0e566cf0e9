package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * While playback is paused on the plain screen (no card up, not buffering, not scrubbing) and
 * holding is allowed, waits three minutes and then holds the player.
 */
internal suspend fun CoroutineScope.holdEffect(
    plainScreen: Boolean,
    cardUp: Boolean,
    canHold: Boolean,
    scrubbing: Boolean,
    isPlaying: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    onHold: (UserId, Long) -> Unit,
    stopping: BooleanArray,
    context: Context,
    currentPlaying: MutableState<Episode?>,
    userId: String,
    playingNow: MutableState<Boolean>,
    durationMs: MutableState<Long>,
    mode: MutableState<PlayerMode>,
) {
    // Every condition is read once before the wait. None is checked again after the three minutes.
    if (!isPlaying.value && plainScreen && !cardUp && canHold && !buffering.value && !scrubbing) {
        // If the coroutine is cancelled during this wait, delay throws and hold never runs.
        delay(180000L)
        val state = mode
        hold(canHold, exoPlayer, onHold, currentPlaying, durationMs, state, false)
    }
}
