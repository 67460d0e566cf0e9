package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One live-stream slot: an ExoPlayer plus its own failover state. The main screen and the small
 * picture-in-picture pane are each just an IptvStream.
 * Fail handling is data-driven: [fail] picks the message from [IptvFailKind]; callers never write
 * their own.
 */
class IptvStream(
    val context: Context,
    private val scope: CoroutineScope,
    /** true = the small PiP window: capped buffer and video size. */
    val pane: Boolean,
    private val defaultUserAgent: () -> String?,
) {

    // ---- per-channel UI / failover state; each stream owns its own copy. ----
    var channel by mutableStateOf<IptvChannel?>(null)
    var playError by mutableStateOf<IptvPlayError?>(null)
    var failKind by mutableStateOf<IptvFailKind?>(null)
    var buffering by mutableStateOf(false)
    var playerReady by mutableStateOf(false)
    var attempt by mutableIntStateOf(0)
    var reopening by mutableStateOf(false)
    /** Bumped whenever the current attempt is abandoned, so stale coroutines can tell they are outdated. */
    var playGen by mutableIntStateOf(0)
    var openingShown by mutableStateOf(false)
    var quality by mutableStateOf<String?>(null)
    var firstFrame by mutableStateOf(false)
    var videoHeight by mutableIntStateOf(0)
    /** PCM encoding of the current audio input, if known. */
    var audioPcm by mutableStateOf<Int?>(null)
    /**
     * Each of these is set at most once per channel and is cleared only by begin.
     */
    var useAlt = false
    var forceHls = false
    var mvPolicy = false
    /** Host hook awaited before a reopen; without it the stream reopens at once. */
    var retryStart: (suspend () -> Boolean)? = null
    /** When the stream became ready; 0 while it is not. */
    var readySince = 0L
    /** First-failure timestamp for the current incident. */
    var dropAt = 0L
    /** Set when the first frame renders; lets a real drop be retried. */
    var everReady = false
    private var released = false
    /** False after [onStop] or [stopAndClear] until the next [begin]. */
    var started = true
    /** True once a URL is loaded and managed. */
    var open by mutableStateOf(false)

    /** Fires from onPlaybackStateChanged on first READY. */
    var onReady: (IptvStream) -> Unit = {}
    /** Fires AFTER [fail] set [failKind]/[playError]. */
    var onFailed: (IptvStream, IptvFailKind) -> Unit = { _, _ -> }

    /** Receives the audio input's PCM encoding. */
    val onAudioEncoding: (IptvStream, Int) -> Unit = { stream, encoding -> stream.audioPcm = encoding }

    val player: ExoPlayer = if (pane) {
        val renderers = PaneRenderersFactory(context).apply {
            // The pane never falls back to another decoder; the main player, configured below,
            // does.
            setEnableDecoderFallback(false)
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        }
        ExoPlayer.Builder(context, renderers).apply {
            // Buffers 4–15 s of media, needs 1 s to start and 2 s after a rebuffer, and caps
            // memory at 6 MiB. With time not prioritised, the byte cap can end buffering first.
            setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(4_000, 15_000, 1_000, 2_000)
                    .setTargetBufferBytes(6 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build()
            )
        }.build().apply {
            playWhenReady = true
            // The cast relies on the builder's default DefaultTrackSelector, whose parameters have
            // this type.
            trackSelectionParameters = (trackSelectionParameters as DefaultTrackSelector.Parameters).buildUpon()
                .setMaxVideoSize(1920, 1080)  // the pane never decodes above 1080p
                .build()
        }
    } else {
        val renderers = DefaultRenderersFactory(context).apply {
            setEnableDecoderFallback(true)
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        }
        ExoPlayer.Builder(context, renderers).apply {
            // Main screen buffers 8–30 s of media, needing 1 s to start and 2.5 s after a
            // rebuffer.
            setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(8_000, 30_000, 1_000, 2_500)
                    .build()
            )
        }.build().apply {
            playWhenReady = true
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            buffering = playbackState == Player.STATE_BUFFERING
            // playerReady is reset only in begin, so onReady fires once per channel and not again
            // after a reconnect.
            if (playbackState == Player.STATE_READY && !playerReady) {
                playerReady = true
                reopening = false
                attempt = 0
                // Keeps the earlier timestamp if one is already set; halt, onStop and stopAndClear
                // clear it.
                if (readySince == 0L) readySince = System.currentTimeMillis()
                onReady(this@IptvStream)
            }
            if (playbackState == Player.STATE_READY) {
                reopening = false
                dropAt = 0L
            }
            if (playbackState != Player.STATE_ENDED) return
            // Stopping the player must not be mistaken for a live drop and trigger a reconnect.
            if (released || !started) return
            // A live stream that ends is treated as a drop and reconnected.
            channel?.let { retryLater(it) }
        }

        override fun onRenderedFirstFrame() {
            firstFrame = true
            everReady = true
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Zero-height reports are ignored, so the last known height is kept.
            if (videoSize.height > 0) videoHeight = videoSize.height
        }

        override fun onPlayerError(error: PlaybackException) {
            if (released || !started) return
            val ch = channel ?: return
            // Try the alternate URL, then HLS, before plain retries or giving up.
            when {
                // Fallbacks run in a fixed order: the alternate URL once, then forced HLS once.
                // Both flags stay set until begin, so neither repeats for the same channel.
                !useAlt && ch.altUrl != null -> reopen(ch, IptvFailKind.Network) { useAlt = true }
                !forceHls && !ch.hls -> reopen(ch, IptvFailKind.Network) { forceHls = true }
                // Only a channel that has rendered a frame gets open-ended retries. One that never
                // played fails as soon as the fallbacks run out.
                everReady -> retryLater(ch)
                else -> fail(IptvFailKind.Network)
            }
        }
    }
    private val analytics = object : AnalyticsListener {
        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) = onAudioEncoding(this@IptvStream, format.pcmEncoding)
    }

    init {
        player.addListener(listener)
        player.addAnalyticsListener(analytics)
    }

    /** Reopens [ch] after [beforeReopen]; waits for [retryStart] first when the host set one. */
    fun reopen(ch: IptvChannel, kind: IptvFailKind, beforeReopen: () -> Unit) {
        val start = retryStart
        // Without a hook the reopen happens synchronously, and neither reopening nor dropAt is
        // touched.
        if (start == null) {
            beforeReopen()
            startStream(ch)
            return
        }
        val gen = playGen
        // The incident starts here, unless an earlier retry started it, so the host can measure the
        // outage while the hook is pending.
        if (dropAt == 0L) dropAt = System.currentTimeMillis()
        reopening = true
        scope.launch {
            val ok = start()
            // Every exit path (begin, halt, onStop, stopAndClear, giveUp, release) bumps playGen,
            // so a hook that returns after the user moved on drops its result instead of reopening
            // an old channel.
            if (released || playGen != gen) return@launch
            if (ok) {
                beforeReopen()
                startStream(ch)
            } else {
                fail(kind)
            }
        }
    }

    /** Counts another attempt and reopens [ch] after a pause, unless the attempt was abandoned meanwhile. */
    fun retryLater(ch: IptvChannel) {
        val gen = playGen
        attempt++
        if (dropAt == 0L) dropAt = System.currentTimeMillis()
        scope.launch {
            // attempt was just incremented, so the wait grows linearly: the first retry waits 1 s
            // and the third 3 s. It is reset to 0 on the first READY and in begin.
            delay(attempt * 1_000L)
            if (released || !started || playGen != gen) return@launch
            startStream(ch)
        }
    }

    /** Start (or switch to) a channel: reset per-channel state, roll a fresh generation, load. */
    fun begin(ch: IptvChannel) {
        channel = ch
        // The bump comes first so that retries or reopens queued for the previous channel are
        // voided before any state is reset.
        playGen++
        playError = null
        failKind = null
        playerReady = false
        firstFrame = false
        quality = null
        videoHeight = 0
        attempt = 0
        reopening = false
        useAlt = false
        forceHls = false
        everReady = false
        readySince = 0L
        dropAt = 0L
        started = true
        startStream(ch)
        if (pane) {
            // A pane that has rendered no frame within OPEN_TIMEOUT_MS, and is still on the same
            // attempt, is recorded as an open timeout.
            val gen = playGen
            scope.launch {
                delay(IptvModel.OPEN_TIMEOUT_MS)
                if (playGen == gen && !everReady) IptvModel.recordOpenTimeout(context)
            }
        }
    }

    /** Single failure exit: records the kind and shows its message. */
    fun fail(kind: IptvFailKind) {
        // Keeps the time of the first failure, so a fail after retries still reports when the
        // incident began.
        if (dropAt == 0L) {
            dropAt = System.currentTimeMillis()
        }
        failKind = kind
        reopening = false
        // Ordinals follow IptvFailKind's declaration order.
        playError = when (kind.ordinal) {
            1 -> IptvPlayError(
                "You're offline.",
                "Check your connection, then try again.",
            )
            2 -> IptvPlayError(
                "The provider couldn't open this channel.",
                "Check that another device isn't using your playlist.",
            )
            else -> IptvPlayError(
                "This channel isn't playing.",
                "Try again or choose another channel.",
            )
        }
        open = false
        onFailed(this, kind)
    }

    /** Abandons the current attempt and fails with a network error. */
    fun giveUp() {
        // Bumped before stop so a pending retry cannot restart the stream after it has been given
        // up.
        playGen++
        player.stop()
        fail(IptvFailKind.Network)
    }

    // ---- lifecycle ----

    /** Sets this stream's audio volume. */
    fun setVolume(value: Float) {
        if (!released) player.volume = value
    }

    /** Loads the channel's URL (or its alternate) into the player and starts playback. */
    fun startStream(ch: IptvChannel) {
        if (released) return
        // Falls back to the primary URL when useAlt is set but the channel has no alternate.
        val url: String = (if (useAlt) ch.altUrl else null) ?: ch.url
        liveTitle = ch.name
        // The alternate URL is always loaded as HLS, whatever ch.hls says.
        val hls = forceHls || (useAlt && ch.altUrl != null) || ch.hls
        val dsf = DefaultHttpDataSource.Factory()
            .setUserAgent(ch.userAgent ?: defaultUserAgent() ?: "VLC/3.0.20 LibVLC/3.0.20")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(20_000)
        // Without a referer, no default request properties are set.
        ch.referer?.let { dsf.setDefaultRequestProperties(mapOf("Referer" to it)) }
        val item = MediaItem.Builder()
            .setUri(url)
            .setMimeType(if (hls) MimeTypes.APPLICATION_M3U8 else null)
            .build()
        // The previous source is stopped and cleared before the new one is set.
        player.stop()
        player.clearMediaItems()
        val src = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(dsf)
            .createMediaSource(item)
        player.setMediaSource(src)
        player.prepare()
        player.play()
        open = true
        System.currentTimeMillis()
    }

    /** Stops playback when the host stops; bumping playGen voids pending retries. */
    fun onStop() {
        // With started false, ENDED and error callbacks are ignored until the next begin.
        started = false
        playGen++
        reopening = false
        open = false
        readySince = 0L
        player.stop()
    }

    /** Stops the stream without releasing the player; call [begin] to open it again. */
    fun halt() {
        // Unlike onStop, started stays true.
        playGen++
        reopening = false
        open = false
        readySince = 0L
        player.stop()
    }

    /** Like [onStop], and also drops the loaded media items. */
    fun stopAndClear() {
        started = false
        playGen++
        reopening = false
        open = false
        readySince = 0L
        player.stop()
        player.clearMediaItems()
    }

    /** Idempotent: detaches the listeners and releases the player. */
    fun release() {
        if (released) return
        // Set before release so that any listener callback still arriving sees the stream as
        // released.
        released = true
        playGen++
        open = false
        player.removeListener(listener)
        player.removeAnalyticsListener(analytics)
        player.release()
    }
}
