package au.melnerix.tv

import android.graphics.Matrix
import android.graphics.Rect
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer

/** When true, no inline preview may play. */
val LocalPreviewsPaused = compositionLocalOf { false }

/** Request headers of the stream that is currently previewing. */
val previewHeaders = HashMap<String, String>()

/**
 * The preview playing now, shared by the preview's effects: its [player], the [key] it plays, the
 * stream [url] and its [label]; and the player another screen has [taken] over from a preview.
 */
internal object PreviewNowPlaying {
    var taken: ExoPlayer? = null
    var player: ExoPlayer? = null
    var key: Any? = null
    var url: String? = null
    var label: String? = null
}

// Stops the current preview, unless another screen has taken the player over.
internal fun stopCurrent(p: ExoPlayer, streams: Array<PreviewStream?>) {
    // Another screen owns the player and this stream now, so only the reference is dropped,
    // without stopping or teardown.
    if (PreviewNowPlaying.taken === p) {
        streams[0] = null
        return
    }
    // Clears the shared state only when it describes this player, leaving another preview's
    // state intact.
    if (PreviewNowPlaying.player === p) {
        PreviewNowPlaying.key = null
        PreviewNowPlaying.url = null
        PreviewNowPlaying.label = null
        PreviewNowPlaying.player = null
    }
    p.stop()
    p.clearMediaItems()
    val stream = streams[0]
    if (stream != null) {
        // Release the stream off the main thread.
        Thread { stream.teardown() }.start()
    }
    streams[0] = null
}

/**
 * Plays a short inline preview of [file] on a player taken from [PreviewPlayerPool]
 * (or built fresh when the pool is empty), drawn into a TextureView that is cropped
 * to the bounds of [modifier].
 */
@Composable
internal fun <T> PreviewVideo(
    file: T,
    resolve: (T) -> PreviewStream?,
    enabled: Boolean,
    onShowing: (Boolean) -> Unit,
    modifier: Modifier,
    timeoutMs: Long,
    onDone: (key: Any?, positionMs: Long?) -> Unit = { _, _ -> },
    onEnded: () -> Unit = {},
    startTimeMs: Long,
) {
    val context = LocalContext.current
    // Reuse an idle pooled player when there is one, else build a new one.
    val player = remember {
        // Cancels a pending drain before an idle player is taken from the pool.
        PreviewPlayerPool.main.removeCallbacks(PreviewPlayerPool.drain)
        PreviewPlayerPool.idle.removeLastOrNull() as ExoPlayer? ?: run {
            val appContext = context.applicationContext
            val httpFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000)
                .setAllowCrossProtocolRedirects(true)
            buildPlayer(
                appContext,
                mediaSourceFactory(appContext) {
                    // Headers are copied under the lock for each new data source, so a later
                    // headersFor call affects only later requests.
                    synchronized(previewHeaders) {
                        httpFactory.setDefaultRequestProperties(HashMap(previewHeaders))
                    }
                    httpFactory.createDataSource()
                },
                true,
            ).apply {
                // Playback ends at the end of the clip instead of looping.
                repeatMode = Player.REPEAT_MODE_OFF
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .setPreferredAudioLanguage("en")
                    .build()
            }
        }
    }

    // Single-slot arrays are mutable holders shared by the listeners and runPreviewBuild without
    // causing recomposition.
    val textureViews = remember { arrayOfNulls<TextureView>(1) }
    val firstFrameRendered = remember { booleanArrayOf(false) }
    val pendingFlag = remember { booleanArrayOf(false) }
    val pendingText = remember { arrayOfNulls<String>(1) }
    val streams = remember { arrayOfNulls<PreviewStream>(1) }
    // Long-lived listeners and effects read these, so they always call the latest lambdas.
    val currentOnShowing = rememberUpdatedState(onShowing)
    val currentOnDone = rememberUpdatedState(onDone)
    val currentOnEnded = rememberUpdatedState(onEnded)
    val currentResolve = rememberUpdatedState(resolve)
    val lifecycleOwner = LocalLifecycleOwner.current
    val whiteNoiseOn = LocalPreviewsPaused.current
    val currentWhiteNoiseOn = rememberUpdatedState(whiteNoiseOn)

    // False while the host is stopped; a preview only starts while this is true.
    val showing = remember { mutableStateOf(lifecycleOwner.lifecycle.currentState >= Lifecycle.State.STARTED) }

    // Runs again whenever the paused flag changes; nothing happens while it stays false.
    LaunchedEffect(whiteNoiseOn) {
        if (whiteNoiseOn) {
            stopCurrent(player, streams)
            currentOnDone.value(null, null)
        }
    }

    DisposableEffect(player, lifecycleOwner) {
        val playerListener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                firstFrameRendered[0] = true
                currentOnShowing.value(true)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                textureViews[0]?.let { cropToFill(it, videoSize) }
            }

            override fun onPlayerError(error: PlaybackException) {
                // As PreviewPlayerListener words it: "ERROR_CODE_IO_UNSPECIFIED - IOException: timeout".
                pendingText[0] = listOfNotNull(error.errorCodeName, error.cause?.let { "${it::class.java.simpleName}: ${it.message}" }).joinToString(" - ")
                pendingFlag[0] = true
            }
        }
        player.addListener(playerListener)
        val listener = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Setting showing first restarts the build effect with showing false before
                    // the player is stopped.
                    showing.value = false
                    stopCurrent(player, streams)
                    currentOnShowing.value(false)
                    currentOnDone.value(null, null)
                }
                Lifecycle.Event.ON_START -> { showing.value = true }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(listener)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(listener)
            player.removeListener(playerListener)
            stopCurrent(player, streams)
            // Back to the pool (as PreviewDisposeResult does), released once keys are quiet.
            if (PreviewNowPlaying.taken !== player) {
                PreviewPlayerPool.idle.addLast(player)
                PreviewPlayerPool.main.postDelayed(PreviewPlayerPool.drain, 3000L)
            }
        }
    }

    // A change of file or of showing cancels the running build and starts a new one.
    LaunchedEffect(file, showing.value) {
        runPreviewVideo(player, currentOnShowing, currentOnDone, file, showing, timeoutMs,
            streams, enabled, pendingFlag, pendingText, firstFrameRendered, currentWhiteNoiseOn,
            startTimeMs, currentOnEnded, currentResolve)
    }

    // A TextureView rather than a SurfaceView, so other views and popups can draw over it.
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).also { view ->
                textureViews[0] = view
                player.setVideoTextureView(view)
            }
        },
        modifier = modifier.clipToBounds(),
    )
}

/** Makes [stream]'s request headers the ones sent for preview requests. */
internal fun headersFor(stream: PreviewStream) {
    synchronized(previewHeaders) {
        previewHeaders.clear()
        previewHeaders.putAll(stream.headers)
    }
}

/** True for Dolby Vision, PQ or HLG video. */
internal fun looksHdr(format: Format?): Boolean {
    if (format == null) return false
    if (format.sampleMimeType == "video/dolby-vision") return true
    // Dolby Vision codec strings begin with "dv", such as "dvh1" or "dvhe".
    if (format.codecs?.startsWith("dv") == true) return true
    val transfer = format.colorInfo?.colorTransfer
    return transfer == C.COLOR_TRANSFER_ST2084 || transfer == C.COLOR_TRANSFER_HLG
}

/** Scale a playing TextureView's transform so the video covers its full bounds,
 *  cropping overflow symmetrically (= scaleType "centerCrop"). */
fun cropToFill(view: TextureView, size: VideoSize) {
    val viewW = view.width.toFloat()
    val viewH = view.height.toFloat()
    // Skips until the view is laid out and the video size is known, avoiding division by zero.
    if (viewW <= 0f || viewH <= 0f || size.width <= 0 || size.height <= 0) return
    // Pixel aspect ratio corrects anamorphic video. Example: 1920x1080 with square pixels in a
    // 1000x1000 view gives videoAspect 1.778 over viewAspect 1, so scaleX = 1.778 and scaleY = 1,
    // and the sides are cropped.
    val videoAspect = size.width.toFloat() * size.pixelWidthHeightRatio / size.height
    val viewAspect = viewW / viewH
    // The TextureView stretches each frame to its bounds, so only the overflowing axis is scaled
    // up, about the view's centre.
    val (scaleX, scaleY) = if (videoAspect > viewAspect) videoAspect / viewAspect to 1f
    else 1f to viewAspect / videoAspect
    view.setTransform(Matrix().apply {
        setScale(scaleX, scaleY, viewW / 2f, viewH / 2f)
    })
    view.setClipBounds(Rect(0, 0, view.width, view.height))
}
