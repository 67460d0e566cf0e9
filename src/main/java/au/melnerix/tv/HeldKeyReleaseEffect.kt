/*
 * Effect body that tracks a held flag across runs through the shared one-slot wasHeld array; only
 * the first non-held run after a held one resets the mode, the interaction time, the focus and
 * playback.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/** Key-release effect: drops back to Clean and resumes playback once held input clears. */
private class HeldKeyReleaseEffect(
    private val held: Boolean,
    private val wasHeld: BooleanArray,
    private val rootFocus: FocusRequester,
    private val modeState: MutableState<OdMode>,
    private val lastInteractionAt: MutableState<Long>,
    private val exoPlayer: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val playingNow: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (held) {
      wasHeld[0] = true
      return
    }
    // If there was no earlier held run, nothing changes, so repeated non-held runs leave the mode
    // and focus alone.
    if (!wasHeld[0]) {
      return
    }
    wasHeld[0] = false
    modeState.value = OdMode.Clean
    lastInteractionAt.value = System.currentTimeMillis()
    rootFocus.requestFocus()
    exoPlayer.playerPlay()
  }
}
