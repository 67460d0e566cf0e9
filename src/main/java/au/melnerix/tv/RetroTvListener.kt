/*
 * These are the player callbacks for the set. Only three callbacks do anything: end of playback
 * hands off to carryOn, an error counts the failure and launches playerErrorRecovery, and the
 * first rendered frame resets the failure count, refreshes preloads and clears the snow. All other
 * callbacks are empty overrides. The state holders are passed in from outside, so changes here
 * reach whatever else holds the same states. Before any coroutine is launched, tuneGen is read so
 * the launched work gets the generation current at the moment of the event.
 */
package au.melnerix.tv

import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Player listener for the set: carries on when a clip ends, recovers from errors, clears the snow once a picture shows. */
class RetroTvListener(
    private val preloadJob: MutableState<Job?>,
    private val channels: MutableState<List<RetroChannel>>,
    private val snow: MutableState<Boolean>,
    private val tuningCard: MutableState<Boolean>,
    private val playJob: MutableState<Job?>,
    private val playing: MutableState<RetroNow?>,
    private val noSignal: MutableState<String?>,
    private val paused: MutableState<Boolean>,
    private val failures: MutableIntState,
    private val tuned: MutableIntState,
    private val lastTuned: MutableIntState,
    private val tuneGen: MutableIntState,
    private val tunedAt: MutableLongState,
    private val behindMs: MutableLongState,
    private val player: ExoPlayer,
    private val preloader: DefaultPreloadManager,
    private val ready: HashMap<String, RetroTvScreenReady>,
    private val preloaded: HashSet<MediaItem>,
    private val scope: CoroutineScope,
    private val playingItem: Array<MediaItem?>,
) : Player.Listener {
    /**
     * The overrides from here to onCues are deliberately empty.
     */
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
    }

    override fun onEvents(player: Player, events: Player.Events) {
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    override fun onMetadata(metadata: Metadata) {
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int,
    ) {
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {
    }

    override fun onSurfaceSizeChanged(
        width: Int,
        height: Int,
    ) {
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
    }

    override fun onTracksChanged(tracks: Tracks) {
    }

    override fun onVideoSizeChanged(size: VideoSize) {
    }

    override fun onVolumeChanged(volume: Float) {
    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
    }

    override fun onCues(cueGroup: CueGroup) {
    }

    override fun onCues(cues: List<Cue>) {
    }

    /**
     * Only STATE_ENDED triggers anything. Idle, buffering and ready are ignored, so carryOn runs
     * once per clip that plays to its end.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED) return
        carryOn(
            tuneGen,
            tuned,
            channels,
            scope,
            playJob,
            ready,
            player,
            playingItem,
            preloaded,
            preloader,
            playing,
            noSignal,
            paused,
            behindMs,
            snow,
            tuningCard,
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // The failure count only grows here and only goes back to zero in onRenderedFirstFrame. So
        // it counts errors in a row since the last picture showed, whichever tune they happened
        // on.
        failures.intValue++
        // Shelved source: snow through the whole retry spell and label it plainly at give-up.
        snow.value = failures.intValue < 3
        // With 1 or 2 errors the snow stays on and no message is set. At the third error the snow
        // is turned off and this message appears. Nothing in this class clears noSignal.
        if (failures.intValue >= 3) noSignal.value = "This tape won't play right now"
        // The generation is read before the launch so recovery gets the value from the time of the
        // error. If a tune bumps tuneGen before the coroutine starts, recovery still holds the
        // older number.
        val gen = tuneGen.intValue
        scope.launch {
            playerErrorRecovery(
                gen,
                failures,
                tuneGen,
                tuned,
                channels,
                scope,
                playJob,
                ready,
                player,
                playingItem,
                preloaded,
                preloader,
                playing,
                noSignal,
                paused,
                behindMs,
                snow,
                tuningCard,
            )
        }
    }

    override fun onRenderedFirstFrame() {
        failures.intValue = 0 // it genuinely plays; the error spell is over
        // The delay is measured with elapsedRealtime against tunedAt, so tunedAt must be set on
        // that same clock. The flag is true whenever slot 0 of playingItem is non-null.
        Log.i("RetroTv", "picture ${SystemClock.elapsedRealtime() - tunedAt.longValue}ms after tuning (preloaded=${playingItem[0] != null})")
        // Refresh the preloads now that the picture is up.
        scope.launch { preloadAround(scope, preloadJob, ready, preloaded, preloader, tuned, channels, lastTuned, playingItem) }
        // The generation is read now so the delayed check gets the tune this frame belongs to.
        val gen = tuneGen.intValue
        // Keep the snow up for at least a second after tuning.
        val hold = tunedAt.longValue + 1000L - SystemClock.elapsedRealtime()
        if (hold <= 0) {
            snow.value = false
            tuningCard.value = false
        } else {
            scope.launch {
                // The remaining hold and the generation read above are both passed on.
                renderedFirstFrameCheck(hold, gen, tuneGen, snow, tuningCard)
            }
        }
    }
}
