package au.melnerix.tv

import android.content.Context
import android.media.MediaCodec
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource

// Player events for an IptvStream: tracks readiness and picks a recovery path on playback errors.
class IptvStreamListener(private val stream: IptvStream) : Player.Listener {

    /**
     * both flags are recomputed on every state change, so leaving BUFFERING or READY clears them
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        stream.buffering = playbackState == Player.STATE_BUFFERING
        stream.playerReady = playbackState == Player.STATE_READY
        // remember when the player became ready; reset once it no longer is
        if (stream.playerReady) { if (stream.readySince == 0L) stream.readySince = System.currentTimeMillis() }
        else stream.readySince = 0L
        if (playbackState == Player.STATE_READY) {
            stream.everReady = true
            stream.playError = null
            stream.failKind = null
            // a successful start resets the retry budget, so attempt counts only failures since
            // the last READY
            stream.attempt = 0
            stream.openingShown = false
            stream.onReady.invoke(stream)
        }
        if (playbackState == Player.STATE_ENDED && stream.channel != null) {
            // a live channel that ends gets up to 3 scheduled retries; the error path allows only
            // 2
            if (stream.attempt < 3) stream.retryLater(stream.channel!!)
            else stream.fail(IptvFailKind.Generic)
        }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // playback has started, so drop the opening indicator
        if (isPlaying) stream.openingShown = false
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        stream.videoHeight = videoSize.height
        stream.quality = videoSize.height.takeIf { it > 0 }?.let { "${it}p" }
    }

    override fun onRenderedFirstFrame() {
        stream.firstFrame = true
        stream.openingShown = false
    }
    override fun onPlayerError(error: PlaybackException) {
        val errorCode = error.errorCode
        val player = stream.player
        // with no channel there is nothing to reopen, so the error is dropped
        val channel = stream.channel ?: return
        stream.playerReady = false
        stream.readySince = 0L
        // walk the cause chain (at most 8 levels) for the HTTP status and codec resource failures
        var http: Int? = null
        var codecOutOfResources = false
        var cause: Throwable? = error
        var depth = 0
        // the limit also stops a cyclic cause chain; the error itself counts as one of the 8
        while (cause != null && depth++ < 8) {
            val current = cause
            if (current is HttpDataSource.InvalidResponseCodeException) http = current.responseCode
            if (current is MediaCodec.CodecException &&
                runCatching { current.errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE }.getOrDefault(false)
            ) codecOutOfResources = true
            cause = current.cause
        }
        // connection errors count as offline when the active network has no internet capability
        val offline =
            if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            ) {
                val manager = stream.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                // with no ConnectivityManager, connection errors count as Network, not Offline
                if (manager == null) false
                else {
                    val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
                    capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            } else false
        // order matters: a codec resource failure counts as DeviceCant even when the error code is
        // an HTTP or network one
        val failureKind = when {
            errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ||
                codecOutOfResources -> IptvFailKind.DeviceCant
            errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                if (http != null && http !in IptvStreamKt.IPTV_RISKY_STATUSES) IptvFailKind.Generic else IptvFailKind.ProviderRefused
            // only connection failures and timeouts can reach Offline or Network
            errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED &&
                errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> IptvFailKind.Generic
            offline -> IptvFailKind.Offline
            else -> IptvFailKind.Network
        }
        // fell behind the live window: seek to the default position in place,
        // or reopen when retryStart is set
        if (errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // the empty block reopens without changing forceHls or useAlt
            if (stream.retryStart != null) stream.reopen(channel, failureKind) {}
            else { player.seekToDefaultPosition(); player.prepare() }
            return
        }
        // under mvPolicy, provider refusals and device failures drop at once
        if (stream.mvPolicy && (failureKind == IptvFailKind.ProviderRefused || failureKind == IptvFailKind.DeviceCant)) {
            stream.dropAt = System.currentTimeMillis()
            stream.fail(failureKind)
            return
        }

        // unsupported container: reopen forcing HLS
        if (errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED && !stream.forceHls && !channel.hls)
            // the forceHls check stops this path from repeating once HLS is already forced
            stream.reopen(channel, failureKind) { stream.forceHls = true }
        // otherwise switch to the alternate URL once
        else if (channel.altUrl != null && !stream.useAlt)
            stream.reopen(channel, failureKind) { stream.useAlt = true }
        else if (stream.attempt < 2) stream.retryLater(channel)
        else stream.fail(failureKind)
    }
}
