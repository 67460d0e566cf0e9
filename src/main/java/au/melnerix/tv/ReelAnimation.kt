package au.melnerix.tv

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.delay

/**
 * Plays the forecast reel from 0 to [spanS] on the frame clock, holding once at [nowS], then waits
 * and starts over. When the reel isn't ready, [playS] just rests at [nowS] (or -1 if there is none).
 */
internal suspend fun animateReel(
    state: RadarState,
    reel: List<*>,
    nowS: Float,
    spanS: Float,
    playS: MutableFloatState,
) {
    // Without a finished state or at least two frames, no loop runs; playS is set once and the
    // function returns.
    if (!state.done || reel.size < 2) {
        playS.floatValue = if (reel.isEmpty()) -1f else if (nowS > spanS) spanS else nowS
        return
    }
    // Never returns on its own; it ends only when the coroutine is cancelled during a delay or
    // frame wait.
    while (true) {
        playS.floatValue = 0f
        var held = false
        var last = withFrameNanos { it }
        while (playS.floatValue < spanS) {
            val frame = withFrameNanos { it }
            val before = playS.floatValue
            // Advances 1500 forecast seconds per real second, for example a 16.7 ms frame moves 25
            // s.
            var next = (frame - last) / 1E9f * 1500.0f + playS.floatValue
            if (next > spanS) {
                next = spanS
            }
            playS.floatValue = next
            if (!held && before < nowS && playS.floatValue >= nowS && nowS < spanS) {
                // Pause briefly on the current time the first time it is crossed.
                playS.floatValue = nowS
                held = true
                delay(1200L)
                // Re-reading the frame clock after the pause keeps the 1.2 s hold from turning
                // into a jump.
                last = withFrameNanos { it }
            } else {
                last = frame
            }
        }
        delay(2000L)
    }
}
