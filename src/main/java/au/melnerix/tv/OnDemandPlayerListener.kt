package au.melnerix.tv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.Tv2PlayerSettings

/**
 * Mirrors player events into the Compose states the screen reads; the array parameters are shared
 * one-element slots read and written at index 0.
 */
internal class OnDemandPlayerListener(
    private val stopping: BooleanArray,
    private val isPlayingState: MutableState<Boolean>,
    private val playingNowState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val currentPlayingState: MutableState<PlayingProgress?>,
    private val userId: String,
    private val firstFrameState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
    private val watchedMsState: MutableState<Long>,
    private val sourceFailedState: MutableState<Boolean>,
    private val episodeEndedState: MutableState<Boolean>,
    private val guard: OdPlaybackGuard,
    private val autoTriedState: MutableState<Int>,
    private val sourceCountState: MutableState<Int>,
    private val errorMessageState: MutableState<String?>,
    private val pendingReselect: Array<OdTextTrack?>,
    private val settings: Tv2PlayerSettings,
    private val keepSubtitle: Array<Any?>,
    private val textTracksState: MutableState<List<OdTextTrack>>,
    intState: ParcelableSnapshotMutableIntState,
    private val subDefaultAppliedState: MutableState<Boolean>,
    private val preferredAudioLanguageState: MutableState<String?>,
    private val infoNowState: MutableState<Long>,
    private val preferredSubLanguageState: MutableState<String?>,
    private val reportedTracksState: MutableState<Set<String>>,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        playingNowState.value = isPlaying
        // Progress is saved on every pause or stall unless a stop is already under way, so
        // stopping does not save twice.
        if (!isPlaying && !stopping[0]) saveNow(exoPlayer, context, currentPlayingState, userId)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        bufferingState.value = playbackState == Player.STATE_BUFFERING
        // Natural end of the episode: advance to the next one.
        if (playbackState == Player.STATE_ENDED) {
            val ePlayer = exoPlayer as ExoPlayer
            val dur = ePlayer.duration
            val cur = ePlayer.currentPosition
            // The duration is unknown, or less than two minutes remain; e.g. a 2,700,000 ms
            // duration at 2,650,000 ms leaves 50,000 ms, so it counts as the end. An end after 30s
            // that is not near the duration sets neither flag.
            val atEnd = dur == C.TIME_UNSET || dur - cur < 120_000
            // An end after 30s watched and near the duration advances to the next
            // episode; an early end (before 30s) falls through to a different source.
            if (watchedMsState.value < 30_000L) sourceFailedState.value = true
            else if (atEnd) episodeEndedState.value = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Self-heal: on an IO error while recoveries remain, re-prepare in place
        // at the current position instead of failing.
        if (guard.started && guard.recoveries < 5 &&
            error.errorCode in 2000..2999 && error.errorCode != 2004 /* not a bad HTTP status */
        ) { guard.restartAt((guard.player as ExoPlayer).currentPosition); return }
        // A source that failed before 30s of playback is dropped for the next one
        // while untried sources remain; otherwise the error is shown.
        val played = watchedMsState.value
        // The last source is never abandoned this way; with 3 sources, only tries 0 and 1 move on,
        // and at 2 the error is shown.
        if (played < 30_000L && autoTriedState.value < sourceCountState.value - 1) {
            sourceFailedState.value = true
            return
        }
        // A null message still sets a non-null error, so the error state always shows.
        errorMessageState.value = error.message ?: "Playback failed"
    }

    override fun onRenderedFirstFrame() {
        firstFrameState.value = true
    }

    override fun onTracksChanged(tracks: Tracks) {
        // A track-select failure must never propagate and kill playback.
        try {
            applyTracks(
                pendingReselect,
                settings,
                keepSubtitle,
                textTracksState,
                exoPlayer,
                subDefaultAppliedState,
                preferredAudioLanguageState,
                infoNowState,
                currentPlayingState,
                preferredSubLanguageState,
                reportedTracksState,
                tracks
            )
        } catch (e: Exception) {
            // Swallowed after logging, so the previously applied tracks stay in effect.
            Log.w("OdPlayer", "tracks: $e")
        }
    }
}
