package au.melnerix.tv

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Dead-stream watchdog.
 *
 * When the player drops to Ended while its duration is known and the last
 * recorded position is still well short of the end, the stream is restarted
 * at that position. The guard only acts once [started] is set, and gives up
 * after [MAX_RESTARTS] recoveries.
 */
internal class OdPlaybackGuard(
    val player: ExoPlayer,
) : Player.Listener {

    var healthySinceMs = 0L
    // Position recorded when playback last landed after a seek; the restart
    // target when the stream ends early.
    var lastPlayingPositionMs = 0L
    // Every restart is capped so a host re-serving the same false end can
    // never turn the guard itself into a loop.
    var recoveries = 0
    var stalledSinceMs = 0L
    var started = false

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // Only seeks update this, so without any seek it stays 0 and a restart goes back to
            // the start.
            lastPlayingPositionMs = newPosition.positionMs
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED || !started ||
            recoveries >= MAX_RESTARTS
        ) {
            return
        }
        val duration = player.duration
        // Checked first because subtracting the gap from TIME_UNSET would overflow to a huge value
        // and force a restart.
        if (duration == C.TIME_UNSET) {
            return
        }
        val last = lastPlayingPositionMs
        // Example: a 3_600_000 duration gives a threshold of 3_480_000, so 3_000_000 restarts and
        // 3_500_000 counts as a real end. Durations under 120 s never restart.
        if (last < duration - DEAD_TAIL_GAP_MS) {
            restartAt(last)
        }
    }

    fun restartAt(positionMs: Long) {
        // Counted before seeking, so even a failed attempt uses up one of MAX_RESTARTS.
        recoveries++
        stalledSinceMs = 0L
        (player as Player).seekTo(positionMs)
        player.prepare()
        player.playWhenReady = true
    }

    private companion object {
        const val MAX_RESTARTS = 5

        // Ending this close to the known duration counts as a genuine
        // ending, not a silent connection close.
        const val DEAD_TAIL_GAP_MS = 120_000L
    }
}
