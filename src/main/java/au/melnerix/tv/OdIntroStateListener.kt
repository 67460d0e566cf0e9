package au.melnerix.tv

import androidx.media3.common.Player
import androidx.media3.common.PlaybackException

// Marks the intro clip as done when it ends or fails to play.
class OdIntroStateListener(private val state: OdIntroState) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_ENDED) state.clipDone = true }
    /**
     * an error also sets clipDone, so a failing intro ends like a finished one
     */
    override fun onPlayerError(error: PlaybackException) { state.clipDone = true }
}
