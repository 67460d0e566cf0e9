/*
 * Turns ExoPlayer state changes and errors into Compose state that the screen reads, and into
 * recovery steps. Every state change sets the buffering flag, and reaching READY clears the error
 * and resets the attempt counter. On an ended stream or an error, the listener tries cheaper
 * recoveries in a fixed order before it schedules a delayed retry through retryLater. It writes a
 * user-facing message only once the attempt counter reaches its limit. The forceHls, useAlt and
 * attempt values are shared with the caller, and this listener never clears forceHls or useAlt
 * itself.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * All constructor state is held by reference, so each write here is seen by every composable that
 * reads the same state object.
 */
internal class IptvPlayerListener(
    private val buffering: MutableState<Boolean>,
    private val playError: MutableState<String?>,
    private val current: MutableState<IptvChannel?>,
    private val started: MutableState<Boolean>,
    private val startLatest: MutableState<(IptvChannel) -> Unit>,
    private val forceHls: MutableState<Boolean>,
    private val useAlt: MutableState<Boolean>,
    private val attempt: MutableIntState,
    private val playGen: MutableIntState,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    // The hosting screen's delayed-retry routine.
    private val retryLater: (
        CoroutineScope,
        MutableIntState,
        MutableIntState,
        MutableState<Boolean>,
        MutableState<IptvChannel?>,
        MutableState<(IptvChannel) -> Unit>,
        IptvChannel,
    ) -> Unit,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // This is true only while BUFFERING and goes false on every other state, including ENDED
        // and IDLE.
        buffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            playError.value = null
            // Resetting here gives any later failure the full retry budget again.
            attempt.intValue = 0
        }
        if (state == Player.STATE_ENDED) {
            val ch = current.value
            if (ch != null) {
                // The counter is passed to retryLater rather than changed here. Values 0, 1 and 2
                // retry, and 3 or more shows the message.
                if (attempt.intValue < 3) {
                    retryLater(scope, playGen, attempt, started, current, startLatest, ch)
                } else {
                    playError.value = "This channel stopped sending video."
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors that arrive with no current channel are ignored.
        val ch = current.value ?: return
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Fell behind the live window — jump to the default position and carry on.
            player.seekToDefaultPosition()
            // After an error the player sits idle, so it has to be prepared again before it
            // resumes.
            player.prepare()
            return
        }
        // An unsupported container on a non-HLS URL: replay the same channel once
        // with HLS forced.
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED &&
            forceHls.value.not() && ch.hls.not()
        ) {
            // The flag is set before the restart, so a second unsupported-container error skips
            // this branch and falls through to the alternate URL or a retry.
            forceHls.value = true
            startLatest.value(ch)     // same channel, HLS-forced
            return
        }
        // Switch to the channel's alternate URL once before we retry or give up.
        if (ch.altUrl != null && useAlt.value.not()) {
            // The flag is set first, so a failure on the alternate URL moves on to the retry
            // branch instead of switching again.
            useAlt.value = true
            startLatest.value(ch)
            return
        }
        // Errors get a smaller budget than ended streams: attempt 0 or 1 retries, and 2 or more
        // shows a message.
        if (attempt.intValue < 2) {
            retryLater(scope, playGen, attempt, started, current, startLatest, ch)
        } else {
            playError.value = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                    -> "Couldn't reach this channel's server."
                // For example, a cause message "Response code: 403" gives "403". If that prefix is
                // missing, substringAfter returns the whole message and its first three characters
                // are shown. A null cause or message gives "HTTP error".
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                    // The cause's message carries "Response code: <status>"; show the status.
                    val status = error.cause?.message
                        ?.substringAfter("Response code: ")
                        ?.take(3)
                        ?: "HTTP error"
                    "The provider refused this channel ($status). " +
                        "It may be offline, or you're at your connection limit."
                }
                else -> "This channel won't play right now (${error.errorCodeName})."
            }
        }
    }

    /**
     * This and every override below it are empty, so those events change nothing.
     */
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}

    override fun onAvailableCommandsChanged(availableCommands: androidx.media3.common.Player.Commands) {}

    override fun onCues(cues: List<androidx.media3.common.text.Cue>) {}

    override fun onCues(cueGroup: androidx.media3.common.text.CueGroup) {}

    override fun onEvents(player: androidx.media3.common.Player, events: androidx.media3.common.Player.Events) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {}

    override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) {}

    override fun onMediaMetadataChanged(mediaMetadata: androidx.media3.common.MediaMetadata) {}

    override fun onMetadata(metadata: androidx.media3.common.Metadata) {}

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}

    override fun onPlaybackParametersChanged(playbackParameters: androidx.media3.common.PlaybackParameters) {}

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    override fun onPositionDiscontinuity(
        oldPosition: androidx.media3.common.Player.PositionInfo,
        newPosition: androidx.media3.common.Player.PositionInfo,
        reason: Int,
    ) {}

    override fun onRenderedFirstFrame() {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {}

    override fun onTrackSelectionParametersChanged(parameters: androidx.media3.common.TrackSelectionParameters) {}

    override fun onTracksChanged(tracks: androidx.media3.common.Tracks) {}

    override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {}

    override fun onVolumeChanged(volume: Float) {}
}
