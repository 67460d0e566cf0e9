package au.melnerix.tv

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * Fade the playback volume from the player's own level down to silence over ~320 ms.
 * Suspends for the ramp. No-op when not fading.
 */
internal suspend fun fadeOutVolume(fadingOut: Boolean, exoPlayer: ExoPlayer) {
    if (!fadingOut) return
    val from = exoPlayer.volume
    for (step in 9 downTo 0) {
        // Steps 9 down to 0 scale the starting level: from 1.0 this sets 0.9 to 0.0 in ten 32 ms
        // steps.
        exoPlayer.volume = step * from / 10f
        delay(32)
    }
}
