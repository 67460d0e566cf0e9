/*
 * Forwards audio-track setup from a media3 player to an owning IptvStream: when the player sets up
 * its audio track, the classId 0 listener records whether the output is linear PCM and then tells
 * the stream the encoding. Every other callback here, and every callback for any other classId,
 * returns without acting. So ownerHost is read only on that one path, and it must be an IptvStream
 * when classId is 0.
 */
package au.melnerix.tv

import android.media.AudioFormat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

// classId 0 listens for an IptvStream; other ids (a library frame extractor) do nothing.
class IptvStreamAnalytics(private val classId: Int, private val ownerHost: Any) :
    AnalyticsListener {
    /**
     * Only the frame-extractor variant reacted here.
     */
    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: @Player.State Int) {
        when (classId) {
            0 -> {}
            else -> {}
        }
    }

    override fun onAudioTrackInitialized(eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig) {
        when (classId) {
            0 -> {
                // The cast throws ClassCastException if a classId 0 listener was built with any
                // other owner.
                val it = ownerHost as IptvStream
                // Only these five linear PCM encodings count; a compressed or passthrough encoding
                // such as AudioFormat.ENCODING_AC3 gives false, so audioPcm becomes null.
                val pcm =
                    audioTrackConfig.encoding == AudioFormat.ENCODING_PCM_16BIT ||
                            audioTrackConfig.encoding == AudioFormat.ENCODING_PCM_FLOAT ||
                            audioTrackConfig.encoding == AudioFormat.ENCODING_PCM_8BIT ||
                            audioTrackConfig.encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ||
                            audioTrackConfig.encoding == AudioFormat.ENCODING_PCM_32BIT
                // Assigned before the callback below, so onAudioEncoding already sees the new
                // audioPcm; for example, ENCODING_PCM_16BIT is stored as is and ENCODING_AC3
                // clears it to null.
                it.audioPcm = if (pcm) audioTrackConfig.encoding else null
                // The raw encoding is passed even when it is not PCM, with the stream itself as
                // the first argument.
                it.onAudioEncoding(it, audioTrackConfig.encoding)
            }
            else -> {}
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        when (classId) {
            0 -> {}
            else -> {}
        }
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        when (classId) {
            0 -> {}
            else -> {}
        }

    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        when (classId) {
            0 -> {}
            else -> {}
        }

    }

    /**
     * onEvents receives the player and the batch of events together; neither branch reads them.
     */
    override fun onEvents(
        player: Player,
        events: AnalyticsListener.Events
    ) {
        when (classId) {
            0 -> {}
            else -> {}
        }

    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        when (classId) {
            0 -> {}
            else -> {}
        }

    }

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        when (classId) {
            0 -> {}
            else -> {}
        }

    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        when (classId) {
            0 -> {}
            else -> {}
        }

    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        when (classId) {
            0 -> {}
            else -> {}
        }

    }
}
