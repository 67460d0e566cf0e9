package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.Tv2PlayerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Reacts to the end of an episode: with a next episode, autoplay on and the up-next card not
 * dismissed, it tries to advance to the next episode; with no next episode it waits briefly and
 * goes back if playback is still ended.
 */
internal suspend fun CoroutineScope.autoAdvanceEffect(
    hasNext: Boolean,
    settings: Tv2PlayerSettings,
    exoPlayer: ExoPlayer,
    onBack: () -> Unit,
    episodeEnded: MutableState<Boolean>,
    upNextDismissed: MutableState<Boolean>,
    cardUp: Boolean,
    upNextFired: MutableState<Boolean>,
    sleepState: MutableState<OdSleepState>,
    autoCount: MutableState<Int>,
    userInteracted: MutableState<Boolean>,
    lastKeyAtMs: MutableState<Long>,
    onNext: () -> Unit,
    context: Context,
    currentPlaying: State<OdPlaying>,
    userId: String,
    stillCard: MutableState<Boolean>,
    mode: MutableState<OdMode>,
    stopping: BooleanArray,
    isPlaying: MutableState<Boolean>,
    playingNow: MutableState<Boolean>,
    sleepCard: MutableState<Boolean>,
    stillFocus: MutableState<Int>,
) {
    // A dismissed up-next card blocks advancing even with autoplay on. With autoplay off, this
    // branch does nothing.
    if (episodeEnded.value && hasNext && !upNextDismissed.value) {
        if (settings.autoplayNext) {
            tryAutoAdvance(
                cardUp, settings, upNextFired, sleepState, autoCount, userInteracted, lastKeyAtMs,
                onNext, exoPlayer, context, currentPlaying, userId, stillCard,
                mode, sleepCard, stillFocus,
            )
        }
        // autoplay off: nothing to do here.
    } else if (episodeEnded.value && !hasNext) {
        // Series finished: nothing to advance to, so idle briefly on the ended frame then return.
        delay(4000L)
        // The state is checked again after the wait. If the player left STATE_ENDED meanwhile, the
        // screen stays.
        if (exoPlayer.playbackState == Player.STATE_ENDED) onBack()
    }
}
