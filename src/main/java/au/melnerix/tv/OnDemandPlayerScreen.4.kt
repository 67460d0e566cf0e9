package au.melnerix.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import au.melnerix.tv.OdFocus.loadLook
import au.melnerix.tv.OdFocus.odDefaultTextTrack
import au.melnerix.tv.OdFocus.odPanelSubtitles
import au.melnerix.tv.OdFocus.odSleepChip
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.Tv2SubtitleMode
import au.melnerix.tv.tv2.tv2TwoLetterLanguage
import coil.util._Bitmaps
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Legible on-video text: a dark shadow behind light text. */
val OpLegible = TextStyle(shadow = Shadow(color = Color(0xF2000000), blurRadius = 8f))

@Composable
fun OnDemandPlayerScreen(
    playing: OdPlaying,
    loadingNext: Boolean,
    onBack: () -> Unit,
    onNext: () -> Unit,
    nextNotice: String?,
    onNoticeShown: () -> Unit,
    profileId: String,
    autoStarted: Boolean,
    onStarted: () -> Unit,
    onAutoStartHandled: () -> Unit,
    suspended: Boolean,
    detail: OdDetail?,
    onEpisodes: () -> Unit,
    onExit: (Long, Long) -> Unit,
    covered: Boolean,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings: Tv2PlayerSettings = remember {
        // Reads the signed-in account; the result is not used here.
        val account = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        if (account.getString("server_url", null) != null &&
            account.getString("token", null) != null &&
            account.getString("user_id", null) != null
        ) {
            account.getString("name", null)
        }
        _Bitmaps.load(context, profileId)
    }
    val sources = playing.source.sources
    val title = playing.source.title

    // The index resets whenever the title, episode or source list changes. The upper bound is held
    // at least 0 because coerceIn throws when max < min. With an empty list the range becomes
    // 0..0.
    var sourceIndex by remember(playing.tmdbId, playing.season, playing.episode, playing.source) {
        mutableStateOf(
            playing.startSourceIndex.coerceIn(0, (playing.source.sources.size - 1).coerceAtLeast(0))
        )
    }
    // An upgrade is kept only if it differs from the start index and lies inside the list.
    // Otherwise it stays null and nothing is preloaded.
    var upgradeIndex by remember(playing.tmdbId, playing.season, playing.episode, playing.source) {
        mutableStateOf(
            playing.upgradeSourceIndex?.takeIf {
                it != playing.startSourceIndex && it >= 0 && it < playing.source.sources.size
            }
        )
    }
    val primaryEntry = remember { arrayOfNulls<Pair<Any?, Any?>>(1) }
    val upgradeEntry = remember { arrayOfNulls<Pair<Any?, Any?>>(1) }
    val candidateLists = remember { arrayOfNulls<List<Any?>>(1) }
    val trackSlots = remember { arrayOfNulls<Any>(2) }

    // An out-of-range index wraps with the modulo, so 3 sources and index 4 give index 1. An empty
    // list gives "", and the load effect then returns without touching the player.
    val url = sources.getOrNull(sourceIndex % sources.size.coerceAtLeast(1))?.url ?: ""

    val renderersFactory = remember {
        DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
    }
    val loadControl = remember {
        // These are min and max buffer 50 s, 1 s buffered before playback starts and 2.5 s after a
        // rebuffer. The byte target is a quarter of the heap clamped to 64 to 160 MiB. A 512 MiB
        // heap gives 128 MiB and a 1 GiB heap gives 160 MiB. The upper clamp keeps toInt exact.
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(50_000, 50_000, 1_000, 2_500)
            .setTargetBufferBytes(
                (Runtime.getRuntime().maxMemory() / 4)
                    .coerceIn(64L * 1024 * 1024, 160L * 1024 * 1024)
                    .toInt()
            )
            .setBackBuffer(60_000, true)
            .build()
    }
    val mediaSourceFactory = remember {
        val http = playerHttp(
            context,
            OdHttpConfig().apply {
                connectTimeoutMs = 15_000
                readTimeoutMs = 20_000
                followRedirects = true
            },
        )
        DefaultMediaSourceFactory(context)
            .setDataSourceFactory(DefaultDataSource.Factory(context, http))
            .setLoadErrorHandlingPolicy(OdPlayback.PatientLoadErrorPolicy)
    }
    val adopted: ExoPlayer? = remember { playing.adopt }
    // This is a one-shot flag. The first load of an adopted player skips setMediaItem and prepare
    // and keeps the media it already holds. Every later reload sets the item again.
    val adoptedFlag = remember { booleanArrayOf(adopted != null) }
    // The player is captured once on first composition, and a later playing.adopt is not picked
    // up.
    val player: ExoPlayer = remember {
        if (adopted != null) {
            // An adopted player keeps its video off until this screen takes over.
            adopted.trackSelectionParameters = adopted.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .build()
            adopted
        } else {
            buildPlayer(context, mediaSourceFactory)
        }
    }
    if (adopted != null) {
        // This runs once after the first composition and switches the video track back on that the
        // remember block above turned off.
        LaunchedEffect(Unit) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                .build()
        }
    }
    val guard = remember { OdPlaybackGuard(player) }
    remember<Any?> { null }

    var playingNow by remember { mutableStateOf(true) }
    var ended by remember { mutableStateOf(false) }
    var positionMs by remember { mutableStateOf(0L) }
    var durationMs by remember { mutableStateOf(0L) }
    var buffering by remember { mutableStateOf(true) }
    var started by remember { mutableStateOf(false) }
    var canFetchSubs by remember { mutableStateOf(false) }
    var reloadTick by remember { mutableIntStateOf(0) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var completed by remember { mutableStateOf(false) }
    var watchedMs by remember { mutableStateOf(0L) }
    var failover by remember { mutableStateOf(false) }
    var attempt by remember { mutableStateOf(0) }
    val sourceCount by rememberUpdatedState(sources.size)
    // The failover budget restarts at 0 for every new title, episode or source list.
    LaunchedEffect(playing.tmdbId, playing.season, playing.episode, playing.source) {
        attempt = 0
    }
    var toast by remember { mutableStateOf<String?>(null) }
    // Detail feeds the audio choice only when it is for this title and media type.
    var preferredAudio by remember {
        val matching = detail?.takeIf {
            it.tmdbId == playing.tmdbId && it.mediaType == playing.mediaType
        }
        mutableStateOf(
            odPreferredAudioLanguage(
                settings.audioLanguage,
                playing.source.audioLanguage,
                matching?.originalLanguage,
            )
        )
    }
    var tracks by remember { mutableStateOf(Tracks.EMPTY) }
    // An auto-started play opens clean, and a chosen play opens with the controls.
    var mode by remember { mutableStateOf(if (autoStarted) OdMode.Clean else OdMode.Controls) }
    var segments by remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf<OdSegments?>(null)
    }
    var textTracks by remember { mutableStateOf<List<OdTextTrack>>(emptyList()) }
    var subtitleLanguage by remember {
        mutableStateOf(
            if (settings.subtitleMode == Tv2SubtitleMode.ALWAYS) {
                tv2TwoLetterLanguage(settings.subtitleLanguage)
            } else {
                null
            }
        )
    }
    var textPending by remember { mutableStateOf(false) }
    val look by remember { mutableStateOf(loadLook(context, profileId)) }
    var subOffset by remember { mutableStateOf(OdSubtitleOffsets.get(playing.tmdbId)) }
    val lastSeek = remember { longArrayOf(0L) }
    val pendingText = remember { arrayOfNulls<OdTextTrack>(1) }
    val textSlot = remember { arrayOfNulls<Any>(1) }
    var subsLoading by remember { mutableStateOf(false) }
    var cues by remember { mutableStateOf<List<OdCue>?>(null) }
    var cuesLoading by remember { mutableStateOf(false) }
    val subtitleViews = remember { arrayOfNulls<SubtitleView>(1) }
    var cuePickAt by remember { mutableStateOf<Long?>(null) }
    val currentAutoStarted by rememberUpdatedState(autoStarted)
    var notice by remember { mutableStateOf<String?>(null) }
    var sleep by remember { mutableStateOf(OdSleepState()) }
    var clock by remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    var sleepPaused by remember { mutableStateOf(false) }
    var stillWatching by remember { mutableStateOf(false) }
    var stillWatchingFocus by remember { mutableStateOf(0) }
    var promptCount by remember { mutableStateOf(0) }
    val keepAwakeToken = remember { Any() }

    // Keep the screen awake while something is actually playing.
    val view = LocalView.current
    val keepOn = playingNow && !sleepPaused && !stillWatching
    // The key is keepOn, so the old onDispose runs before each new value is applied. The token
    // check clears the flag and tag only while this screen's token is still on the view.
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        view.tag = if (keepOn) keepAwakeToken else null
        onDispose {
            // A tag set by anything else is left alone.
            if (view.tag === keepAwakeToken) {
                view.keepScreenOn = false
                view.tag = null
            }
        }
    }
    var lastInput by remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    val promptShown = sleepPaused || stillWatching
    val currentPlaying by rememberUpdatedState(playing)
    val currentOnClose by rememberUpdatedState(onClose)
    val released = remember { booleanArrayOf(false) }
    // This is reset per episode. It holds a position for reloads, and null means use
    // playing.resumeMs.
    val resumeAt = remember(playing.tmdbId, playing.season, playing.episode) { arrayOfNulls<Long>(1) }
    var tracksTick by remember { mutableIntStateOf(0) }
    var detailState by remember(playing.tmdbId, playing.mediaType) {
        mutableStateOf(
            if (detail != null && detail.tmdbId == playing.tmdbId && detail.mediaType == playing.mediaType) {
                detail
            } else {
                null
            }
        )
    }
    LaunchedEffect(playing.tmdbId, playing.mediaType) {
        if (detailState != null && detailState?.tmdbId != playing.tmdbId) detailState = null
    }
    val currentDetail by rememberUpdatedState(detailState)
    LaunchedEffect(tracksTick) {
        tracks = player.currentTracks
        // A preferred audio language still unset is filled in once matching detail arrives.
        if (currentDetail != null && preferredAudio == null) {
            preferredAudio = odPreferredAudioLanguage(
                settings.audioLanguage,
                currentPlaying.source.audioLanguage,
                currentDetail?.originalLanguage,
            )
        }
        pendingText[0]?.let { textPending = false }
    }

    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playingNow = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                buffering = playbackState == Player.STATE_BUFFERING
                ended = playbackState == Player.STATE_ENDED
                // Duration is copied only when positive, because an unknown duration is reported
                // as a negative constant.
                if (playbackState == Player.STATE_READY) {
                    started = true
                    if (player.duration > 0L) durationMs = player.duration
                }
                if (playbackState == Player.STATE_ENDED) completed = true
            }

            override fun onTracksChanged(tracks: Tracks) {
                tracksTick++
            }

            override fun onPlayerError(error: PlaybackException) {
                errorText = error.errorCodeName
                // An error both shows its code and triggers the failover effect below.
                failover = true
            }
        }
        player.addListener(listener)
        // The order is detach the listener, mark released so the lifecycle observer stops touching
        // the player, notify onClose with its latest lambda, then release.
        onDispose {
            player.removeListener(listener)
            released[0] = true
            currentOnClose()
            player.release()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !released[0]) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The effect restarts when the url or reloadTick changes. Each restart loads again from
    // resumeAt when it is set, else from playing.resumeMs.
    LaunchedEffect(url, reloadTick) {
        if (url.isBlank()) return@LaunchedEffect
        errorText = null
        buffering = true
        if (adoptedFlag[0]) {
            adoptedFlag[0] = false
        } else {
            player.setMediaItem(MediaItem.fromUri(url), resumeAt[0] ?: playing.resumeMs)
            player.prepare()
        }
        player.playWhenReady = true
        // This polls every 500 ms. watchedMs grows 500 per tick only while playing, so the 30_000
        // threshold below is 60 playing ticks.
        while (isActive) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            if (player.duration > 0L) durationMs = player.duration
            if (player.isPlaying) watchedMs += 500L
            delay(500L)
        }
    }
    LaunchedEffect(mode) {
        // If the player went idle with subtitles still fetchable, opening the controls reloads it
        // at the current position.
        if (mode == OdMode.Controls && canFetchSubs && player.playbackState == Player.STATE_IDLE) {
            resumeAt[0] = player.currentPosition
            reloadTick++
        }
    }
    LaunchedEffect(canFetchSubs, textTracks) {
        if (canFetchSubs && textTracks.any { it.selected && it.online }) canFetchSubs = false
    }
    LaunchedEffect(suspended) {
        player.playWhenReady = !suspended
    }
    LaunchedEffect(autoStarted) {
        if (autoStarted && !released[0]) onAutoStartHandled()
    }
    val currentOnStarted by rememberUpdatedState(onStarted)
    LaunchedEffect(buffering) {
        if (!buffering && player.playWhenReady) player.play()
    }
    // This fires on every key change while all four conditions hold, and the latest onStarted is
    // used through rememberUpdatedState.
    LaunchedEffect(buffering, durationMs, started, errorText) {
        if (!buffering && durationMs > 0L && started && errorText == null) currentOnStarted()
    }

    // Preloads an upgraded version of the stream next to the one playing.
    val upgradePreload = remember {
        // Renderers are built here only to read their capabilities for the preload factory, and
        // they are released straight away.
        val renderers = renderersFactory.createRenderers(
            Handler(Looper.getMainLooper()),
            object : VideoRendererEventListener {},
            object : AudioRendererEventListener {},
            { },
            { },
        )
        val capabilities = renderers.map { it.capabilities }.toTypedArray()
        for (renderer in renderers) {
            renderer.release()
        }
        // The preload shares the player's track selector, playback looper and the load control's
        // allocator.
        OdUpgradeLoad to PreloadMediaSource.Factory(
            mediaSourceFactory,
            OdUpgradeLoad,
            player.trackSelector!!,
            DefaultBandwidthMeter.getSingletonInstance(context),
            capabilities,
            loadControl.allocator,
            player.playbackLooper,
        )
    }
    LaunchedEffect(sourceIndex, upgradeIndex) {
        // This returns early when there is no upgrade index or the index is outside the list.
        val target = upgradeIndex ?: return@LaunchedEffect
        val candidate = sources.getOrNull(target) ?: return@LaunchedEffect
        val source = upgradePreload.second.createMediaSource(MediaItem.fromUri(candidate.url))
        // Preloading starts at position 0, and the source is stored with its index so it can be
        // matched later.
        source.preload(0L)
        upgradeEntry[0] = target to source
    }
    // The flag is cleared first because a Boolean key only restarts this effect when it changes,
    // so the next error must be able to set it true again. The source moves on at most
    // sources.size - 1 times per title. With 3 sources that is 2 switches, and a further error
    // leaves errorText on screen.
    LaunchedEffect(failover) {
        if (!failover) return@LaunchedEffect
        failover = false
        if (attempt < sources.size - 1) {
            attempt++
            resumeAt[0] = player.currentPosition
            // A preloaded upgrade belongs to the old source, so it is dropped before switching.
            upgradeIndex = null
            // The modulo wraps the index back to 0 after the last source. The divisor is held at
            // least 1 so an empty list does not divide by zero.
            sourceIndex = (sourceIndex + 1) % sources.size.coerceAtLeast(1)
            errorText = null
        }
    }
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(3_000L)
            toast = null
        }
    }
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(3_000L)
            notice = null
        }
    }

    val currentUrl by rememberUpdatedState(url)
    val playbackKey = listOf(playing.tmdbId, playing.season, playing.episode, playing.source, url)
    val onlineLabel = textTracks.firstOrNull { it.selected && it.online }?.label
    // Any change of online track or stream drops the loaded cues and any open line pick.
    LaunchedEffect(onlineLabel, playbackKey) {
        cues = null
        cuePickAt = null
        cuesLoading = onlineLabel != null
    }
    // The built-in subtitle view hides while cues are loaded and shows again when they are
    // cleared.
    LaunchedEffect(cues) {
        subtitleViews[0]?.visibility = if (cues == null) View.VISIBLE else View.INVISIBLE
    }
    LaunchedEffect(subOffset, playbackKey, onlineLabel) {
        if (onlineLabel == null || currentUrl != url) return@LaunchedEffect
        lastSeek[0] = player.currentPosition
        textSlot[0] = pendingText[0]
    }
    // The clock ticks once a second for the sleep chip and restarts when the sleep option or fired
    // state changes.
    LaunchedEffect(sleep.option, sleep.fired) {
        while (isActive) {
            clock = SystemClock.elapsedRealtime()
            delay(1_000L)
        }
    }
    LaunchedEffect(playing.tmdbId, playing.season, playing.episode, durationMs > 0L) {
        // Segments are cleared while the duration is unknown.
        if (durationMs <= 0L) segments = null
    }

    val onlineSelected = if (!subsLoading) {
        val selected = textTracks.firstOrNull { it.selected }
        selected != null && selected.online
    } else {
        false
    }
    val sourceLabel = sources.getOrNull(sourceIndex % sources.size.coerceAtLeast(1))?.label ?: ""
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    val seekStepMs = settings.seekStepSec * 1000L
    val quickSeekMs = settings.quickSeekSec * 1000L
    val nextEp = remember(playing) { nextEpisode(playing) }
    val hasNext = nextEp != null
    val isEpisode = playing.season != null && playing.episode != null
    var upNextDismissed by remember(playing.tmdbId, playing.season, playing.episode, sourceIndex) {
        mutableStateOf(false)
    }
    var nextRequested by remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf(false)
    }
    // An unknown duration gives Long.MAX_VALUE, so the up-next window below can never match.
    val remainingMs = if (durationMs > 0L) {
        (durationMs - positionMs).coerceAtLeast(0L)
    } else {
        Long.MAX_VALUE
    }
    val upNextWindowMs = settings.upNextSeconds * 1000L
    val chromeMode = mode == OdMode.Clean || mode == OdMode.Controls
    // Up next needs 30 s watched and between 1 ms and the window left. With upNextSeconds 20 it
    // shows over the last 20 s. 0 is excluded, so an ended stream does not show it.
    val showUpNext = hasNext && !upNextDismissed && !nextRequested && !loadingNext &&
        errorText == null && !promptShown && chromeMode &&
        watchedMs >= 30_000L && durationMs > 0L &&
        remainingMs in 1L..upNextWindowMs
    var upNextStarted by remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf(false)
    }
    var status by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(nextNotice) {
        if (nextNotice != null) {
            status = nextNotice
            nextRequested = false
            upNextDismissed = true
            onNoticeShown()
        }
    }
    LaunchedEffect(showUpNext, remainingMs) {
        // The effect reruns on each position poll, so autoplay fires once under 1 s remains.
        if (showUpNext && !promptShown && settings.autoplayNext && remainingMs <= 1_000L) {
            upNextStarted = true
            nextRequested = true
            lastInput = SystemClock.elapsedRealtime()
            onNext()
        }
    }
    LaunchedEffect(remainingMs, sleep.option, sleep.fired) {
        // Once sleepPaused is set, promptShown turns true and this pause is not repeated.
        if (!promptShown && sleep.fired && errorText == null) {
            player.pause()
            sleepPaused = true
        }
    }

    // Returns where to jump to when the position is inside [range].
    fun inside(range: Pair<Long, Long>?): Long? {
        if (range == null || durationMs <= 0L) return null
        val (start, end) = range
        return if (positionMs in start until end) end else null
    }

    val currentSegments = segments
    // The recap is checked first, so it wins when both ranges contain the position.
    val skip: Pair<String, Long>? = inside(currentSegments?.recap)?.let { "Skip Recap" to it }
        ?: inside(currentSegments?.intro)?.let { "Skip Intro" to it }
    var skipDone by remember(playing.tmdbId, playing.season, playing.episode, sourceIndex) {
        mutableStateOf<String?>(null)
    }
    // A credits start is accepted only in the second half and at least 5 s before the end. For a
    // 2_400_000 ms duration that is 1_200_000 to 2_395_000.
    val creditsStartMs = currentSegments?.creditsStartMs?.takeIf {
        durationMs > 0L && it <= durationMs - 5000 && durationMs / 2 <= it
    }
    var creditsDismissed by remember(playing.tmdbId, playing.season, playing.episode, sourceIndex) {
        mutableStateOf(false)
    }
    val showCredits = creditsStartMs != null && hasNext && !creditsDismissed && !nextRequested &&
        !showUpNext && !promptShown && watchedMs >= 30_000L &&
        positionMs >= creditsStartMs && errorText == null
    // The credits button reuses the skip slot and focus zone.
    val showSkip = !promptShown && chromeMode &&
        (skip != null && skipDone != skip.first && errorText == null || showCredits)
    var countdown by remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf<Int?>(null)
    }
    val skipLabel = when {
        showCredits -> "Next Episode"
        // "Skip Intro" with 2 left reads "Skipping Intro in 2s".
        countdown != null ->
            (skip?.first ?: "").replace("Skip", "Skipping") + " in " + countdown + "s"
        else -> skip?.first ?: ""
    }
    val autoSkip = skip?.takeIf {
        settings.autoSkipIntro && !promptShown && errorText == null && skipDone != it.first && !showCredits
    }
    // Pausing relaunches the effect and stops the count. Resuming starts it again from 3.
    LaunchedEffect(autoSkip?.first, playingNow) {
        val target = autoSkip
        if (target == null) {
            countdown = null
            return@LaunchedEffect
        }
        if (!playingNow) return@LaunchedEffect
        for (left in 3 downTo 1) {
            countdown = left
            delay(1_000L)
        }
        countdown = null
        skipDone = target.first
        // skipDone is set before the seek, so the same range is not offered or auto-skipped again.
        player.seekTo(target.second)
    }

    var zone by remember { mutableStateOf(OdZone.Play) }
    var topIndex by remember { mutableStateOf(0) }
    var chipIndex by remember { mutableStateOf(0) }
    var panelIndex by remember { mutableStateOf(0) }
    var panelReturn by remember { mutableStateOf(OdMode.Controls) }
    var lookIndex by remember { mutableStateOf(0) }
    var titleVisible by remember { mutableStateOf(true) }

    fun playerPosition(player: ExoPlayer): Long = player.currentPosition

    val scrubKey = sources.getOrNull(sourceIndex % sources.size.coerceAtLeast(1))?.scrubKey
    // A new thumbnail source is made per stream url and resumes from the live position when it is
    // past 0.
    val thumbs: OdScrubThumbs? = remember(url) {
        val resumeFrom = playerPosition(player).takeIf { it > 0L } ?: playing.resumeMs
        if (url.isBlank()) {
            null
        } else {
            OdScrubThumbs(context, url, scope, scrubKey, resumeFrom) { player.currentPosition }
        }
    }
    // Each thumbnail source is closed when replaced or when the screen leaves, and also when
    // playback ends.
    DisposableEffect(thumbs) {
        onDispose { thumbs?.close() }
    }
    LaunchedEffect(thumbs, ended) {
        if (ended) thumbs?.close()
    }
    var scrubMs by remember { mutableStateOf(0L) }
    var scrubHeld by remember { mutableStateOf(false) }
    var seekTarget by remember { mutableStateOf<Long?>(null) }
    var scrubPosition by remember { mutableStateOf(0L) }
    var resumeAfterScrub by remember { mutableStateOf(false) }
    val scrubbing = seekTarget != null
    // Left and right presses add into scrubMs, and each press restarts the 700 ms wait. Three 10 s
    // presses give one seek of +30 s from the current position, held at 0 or more.
    LaunchedEffect(scrubMs, scrubbing) {
        if (scrubbing || scrubMs == 0L) return@LaunchedEffect
        delay(700L)
        player.seekTo((player.currentPosition + scrubMs).coerceAtLeast(0L))
        scrubMs = 0L
    }
    var lastKeyAt by remember { mutableStateOf(System.currentTimeMillis()) }
    val seekStepNow = if (mode == OdMode.Controls) seekStepMs else quickSeekMs
    val shownPosition = if (scrubbing) scrubPosition else positionMs
    // Dividing by 10_000 makes the prefetch rerun at most once per 10 s of shown position.
    LaunchedEffect(scrubMs, shownPosition / 10000L, thumbs) {
        thumbs?.prefetch((shownPosition + scrubMs).coerceIn(0L, durationMs.coerceAtLeast(0L)), seekStepNow)
    }
    LaunchedEffect(thumbs, ended) {
        if (!ended) thumbs?.prefetch(player.currentPosition, quickSeekMs)
    }
    LaunchedEffect(thumbs, mode) {
        if (mode == OdMode.Controls && durationMs > 0L) thumbs?.prefetch(player.currentPosition, seekStepMs)
    }
    // Read so that newly decoded thumbnails recompose the strip.
    thumbs?.version?.intValue
    // The strip shows only while a scrub is pending or held and the thumbnails can be shown.
    val showStrip = !(scrubMs == 0L && !scrubbing) && thumbs != null && thumbs.showable

    var episodes by remember(playing.tmdbId, playing.season) {
        mutableStateOf<List<OdEpisode>>(emptyList())
    }
    LaunchedEffect(playing.tmdbId, playing.season) {
        if (playing.season == null) episodes = emptyList()
    }
    val currentEpisode = episodes.firstOrNull { episode ->
        val number = playing.episode
        number != null && episode.episodeNumber == number
    }
    val displayTitle = detailState?.title?.takeIf { it.isNotBlank() } ?: title
    val episodeLine = if (isEpisode) {
        val episodeName = currentEpisode?.name?.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: ""
        "S" + playing.season + ":E" + playing.episode + episodeName
    } else {
        null
    }
    val isFilm = !isEpisode

    val audioOptions = remember(tracks, detailState?.originalLanguage) {
        odAudioOptions(tracks, playing.source.audioLanguage, detailState?.originalLanguage)
    }
    val supportedAudio = audioOptions.filter { it.supported }
    val audio = supportedAudio.firstOrNull { it.selected }
    // Next Episode is listed only for an episode that has a next one.
    val topIcons = remember(isEpisode, hasNext) {
        buildList {
            add(OdTopIcon.Back)
            add(OdTopIcon.Restart)
            if (isEpisode) add(OdTopIcon.Episodes)
            if (isEpisode && hasNext) add(OdTopIcon.NextEpisode)
        }
    }
    // The focus index is clamped when the icon list shrinks.
    LaunchedEffect(topIcons) {
        topIndex = topIndex.coerceIn(0, (topIcons.size - 1).coerceAtLeast(0))
    }
    val subtitle = textTracks.firstOrNull { it.selected }?.takeIf { !it.forced }
    val audioName = audio?.name ?: audioOptions.firstOrNull { it.selected }?.name
    val audioLanguage = audio?.language
    // Names that already say "original" are not tagged again. Otherwise the first two letters of
    // the languages are compared, so "en-US" matches "en".
    val isOriginal = if (audio != null && !audio.name.contains("original", ignoreCase = true)) {
        val sourceAudio = playing.source.audioLanguage
        sourceAudio != null && audioLanguage?.take(2) == sourceAudio.take(2) ||
            audio.label.contains("original", ignoreCase = true)
    } else {
        false
    }
    val preferredSub = tv2TwoLetterLanguage(settings.subtitleLanguage)
    // A default is looked up only when no non-forced subtitle is selected. Forced tracks count as
    // none.
    val defaultSub = if (subtitle != null) {
        null
    } else {
        odDefaultTextTrack(preferredSub, textTracks.filter { !it.forced })
    }
    val currentLabel = odComboLabel(
        audioName?.let { if (isOriginal) "$it [Original]" else it },
        audioLanguage,
        subtitle?.language,
        subtitle?.let { odSubtitleName(it) },
    )
    // The alternative flips the current state. With subtitles it offers none, and without it
    // offers the default track or the preferred language still to fetch.
    val altLabel = when {
        subtitle != null -> odComboLabel(audioName, audioLanguage, null, null)
        defaultSub != null -> odComboLabel(audioName, audioLanguage, defaultSub.language, odSubtitleName(defaultSub))
        canFetchSubs -> odComboLabel(audioName, audioLanguage, preferredSub, odLanguageName(preferredSub))
        else -> null
    }
    // The alternative chip appears only when there is an alternative label.
    val chips = listOfNotNull(
        OdChip.Current,
        if (altLabel == null) null else OdChip.Alternative,
        OdChip.Other,
        OdChip.Look,
    )
    LaunchedEffect(chips) {
        chipIndex = chipIndex.coerceIn(0, (chips.size - 1).coerceAtLeast(0))
    }

    val cuePick = cuePickAt?.let { at -> cues?.let { odCuesNear(at, subOffset, it) } }
    val rows: List<OdPanelRow> = if (cuePick != null) {
        buildList {
            add(OdPanelRow.Header("Which line was just said?"))
            add(OdPanelRow.Note("Pick it and the subtitles are lined up to it. Back to leave them as they are."))
            for (cue in cuePick.first) {
                add(OdPanelRow.Line(cue))
            }
        }
    } else {
        buildList {
            add(OdPanelRow.Header("Subtitles"))
            add(OdPanelRow.Sub(null))
            for (track in odPanelSubtitles(preferredSub, textTracks)) {
                add(OdPanelRow.Sub(track))
            }
            add(OdPanelRow.Header("Audio"))
            if (supportedAudio.isEmpty()) {
                add(OdPanelRow.Note("None found for this version."))
            }
            for (option in supportedAudio) {
                add(OdPanelRow.Audio(option))
            }
            add(OdPanelRow.Header("Subtitle timing", odFormatSubOffset(subOffset)))
            if (onlineSelected) {
                add(OdPanelRow.Earlier)
                add(OdPanelRow.Later)
                if (cues != null) add(OdPanelRow.SyncToLine)
                if (subOffset != 0L) add(OdPanelRow.ResetTiming)
            } else {
                add(OdPanelRow.Note("For downloaded subtitles only - pick one above."))
            }
            add(OdPanelRow.Header("Stream"))
            add(
                if (sources.size > 1) {
                    OdPanelRow.NextVersion
                } else {
                    OdPanelRow.Note(odQualityLine(sourceLabel) ?: "The only version found")
                }
            )
            add(OdPanelRow.Header("Sleep timer"))
            add(OdPanelRow.SleepTimer)
        }
    }
    // panelIndex counts focusable rows only, and it is mapped back to a row index when drawn.
    val focusables = rows.indices.filter { rows[it].focusable }
    var panelAnchor by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(rows) {
        // When rows change, focus returns to the anchored row if it still exists, else it is
        // clamped.
        val anchored = panelAnchor?.let { focusables.indexOf(it) }?.takeIf { it >= 0 }
        panelIndex = anchored ?: panelIndex.coerceIn(0, (focusables.size - 1).coerceAtLeast(0))
    }
    LaunchedEffect(cuePickAt) {
        // Opening the line picker saves the focused row and jumps to the top. Closing it restores
        // that row.
        if (cuePick != null) {
            panelAnchor = focusables.getOrNull(panelIndex)
            panelIndex = 0
        } else if (cuePickAt == null && panelAnchor != null) {
            panelIndex = focusables.indexOf(panelAnchor).coerceAtLeast(0)
            panelAnchor = null
        }
    }

    // Saving on exit is off while covered, before a duration is known, after an error, or on an
    // auto-started play.
    val canSave = !covered && durationMs > 0L && errorText == null && !autoStarted
    LaunchedEffect(showSkip) {
        if (showSkip && mode == OdMode.Clean) {
            zone = OdZone.Skip
        } else if (!showSkip && zone == OdZone.Skip) {
            zone = OdZone.Play
        }
    }

    // Compose hands Back to the most recently added enabled handler, so these handlers run in
    // reverse order. Scrub cancel wins first, then Look, Panel, up next, skip, hide controls, save
    // and exit, and this plain onBack runs last.
    BackHandler(enabled = !covered) {
        onBack()
    }
    BackHandler(enabled = chromeMode && !promptShown && canSave) {
        // The released flag is set first, so the stop that follows leaving does not pause again.
        released[0] = true
        if (playingNow) player.pause()
        onExit(player.currentPosition, durationMs)
    }
    val hideControlsOnBack = !covered && settings.backHidesControls && mode == OdMode.Controls &&
        playingNow && !showUpNext && zone != OdZone.Skip && !promptShown
    BackHandler(enabled = hideControlsOnBack) {
        mode = OdMode.Clean
    }
    BackHandler(enabled = !covered && showSkip && zone == OdZone.Skip && !showUpNext) {
        if (showCredits) {
            creditsDismissed = true
        } else {
            skipDone = skip?.first
        }
        zone = OdZone.Play
    }
    BackHandler(enabled = !covered && showUpNext) {
        upNextDismissed = true
    }
    BackHandler(enabled = !covered && mode == OdMode.Panel) {
        if (cuePickAt != null) {
            cuePickAt = null
        } else {
            mode = panelReturn
            zone = OdZone.Chips
        }
    }
    BackHandler(enabled = !covered && mode == OdMode.Look) {
        mode = OdMode.Controls
        zone = OdZone.Chips
    }
    BackHandler(enabled = !covered && scrubbing) {
        seekTarget = null
        scrubMs = 0L
        scrubPosition = positionMs
        if (resumeAfterScrub && !ended) player.play()
        resumeAfterScrub = false
    }

    LaunchedEffect(completed) {
        if (!completed) return@LaunchedEffect
        // The flag is cleared so a later end can fire this again.
        completed = false
        // With autoplay on and up next not dismissed, the next episode is requested. Otherwise the
        // screen leaves unless a prompt is showing.
        if (hasNext && settings.autoplayNext && !promptShown && !upNextDismissed) {
            nextRequested = true
            upNextStarted = true
            onNext()
        } else if (!promptShown) {
            onBack()
        }
    }
    // The title fades 4 s after the last key while playing in Controls. Any key or pause brings it
    // back.
    LaunchedEffect(lastKeyAt, playingNow, errorText, mode) {
        titleVisible = true
        if (playingNow && errorText == null && mode == OdMode.Controls) {
            delay(4_000L)
            titleVisible = false
        }
    }
    LaunchedEffect(lastKeyAt, playingNow, mode, promptShown, canSave, buffering, scrubbing) {
        // The controls go back to Clean after 6 s with no key while playing, not buffering and not
        // scrubbing.
        if (chromeMode && !promptShown && !scrubbing && playingNow && !buffering && mode == OdMode.Controls) {
            delay(6_000L)
            mode = OdMode.Clean
        }
    }
    val coverPaused = remember { booleanArrayOf(false) }
    // Uncovering also counts as input and takes key focus back.
    LaunchedEffect(covered) {
        if (covered) {
            // Whether it was playing is recorded, so uncovering resumes only what covering paused
            // and never an ended stream.
            coverPaused[0] = player.isPlaying
            player.pause()
        } else {
            if (coverPaused[0] && !ended) player.play()
            coverPaused[0] = false
            lastKeyAt = System.currentTimeMillis()
            focusRequester.requestFocus()
        }
    }

    val titleAlpha by animateFloatAsState(
        if (mode == OdMode.Controls && (!playingNow || titleVisible)) 1f else 0f,
        tween(400),
        label = "odTitleBlock",
    )

    val rootModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(focusRequester)
        .focusable()
        .onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
            lastKeyAt = System.currentTimeMillis()
            lastInput = SystemClock.elapsedRealtime()
            val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter
            when {
                // The still-watching prompt takes every key. Left and right toggle between 0
                // (continue) and 1 (leave).
                stillWatching -> {
                    when {
                        event.key == Key.DirectionLeft || event.key == Key.DirectionRight ->
                            stillWatchingFocus = 1 - stillWatchingFocus
                        isOk -> {
                            stillWatching = false
                            if (stillWatchingFocus == 0) player.play() else onBack()
                        }
                    }
                    true
                }
                // The sleep prompt takes only OK, and OK also resets the sleep timer.
                sleepPaused -> {
                    if (isOk) {
                        sleepPaused = false
                        sleep = OdSleepState()
                        player.play()
                        true
                    } else {
                        false
                    }
                }
                // While up next shows, OK starts the next episode in any mode.
                showUpNext && isOk -> {
                    nextRequested = true
                    onNext()
                    true
                }
                mode == OdMode.Look -> when (event.key) {
                    Key.DirectionUp -> {
                        lookIndex = (lookIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionDown -> {
                        lookIndex++
                        true
                    }
                    else -> false
                }
                mode == OdMode.Panel -> when (event.key) {
                    Key.DirectionUp -> {
                        panelIndex = (panelIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionDown -> {
                        panelIndex = (panelIndex + 1).coerceAtMost((focusables.size - 1).coerceAtLeast(0))
                        true
                    }
                    else -> false
                }
                // In Clean mode left and right scrub without opening the controls. Any other key
                // uses the skip button when it holds focus, else opens the controls on Play.
                mode == OdMode.Clean -> when (event.key) {
                    Key.DirectionLeft -> {
                        scrubMs -= seekStepNow
                        true
                    }
                    Key.DirectionRight -> {
                        scrubMs += seekStepNow
                        true
                    }
                    else -> {
                        if (isOk && zone == OdZone.Skip && showSkip) {
                            if (showCredits) {
                                nextRequested = true
                                onNext()
                            } else if (skip != null) {
                                skipDone = skip.first
                                player.seekTo(skip.second)
                            }
                        } else {
                            mode = OdMode.Controls
                            zone = OdZone.Play
                        }
                        true
                    }
                }
                else -> when (event.key) {
                    Key.DirectionUp -> {
                        zone = when (zone) {
                            OdZone.Chips -> OdZone.Play
                            OdZone.Play -> OdZone.Top
                            else -> zone
                        }
                        true
                    }
                    Key.DirectionDown -> {
                        zone = when (zone) {
                            OdZone.Top -> OdZone.Play
                            // Down from Play stops on the skip button only while it is shown.
                            OdZone.Play -> if (showSkip) OdZone.Skip else OdZone.Chips
                            OdZone.Skip -> OdZone.Chips
                            else -> zone
                        }
                        true
                    }
                    Key.DirectionLeft -> {
                        when (zone) {
                            OdZone.Top -> topIndex = (topIndex - 1).coerceAtLeast(0)
                            OdZone.Chips -> chipIndex = (chipIndex - 1).coerceAtLeast(0)
                            else -> scrubMs -= seekStepNow
                        }
                        true
                    }
                    Key.DirectionRight -> {
                        when (zone) {
                            OdZone.Top -> topIndex = (topIndex + 1).coerceAtMost(topIcons.size - 1)
                            OdZone.Chips -> chipIndex = (chipIndex + 1).coerceAtMost(chips.size - 1)
                            else -> scrubMs += seekStepNow
                        }
                        true
                    }
                    Key.DirectionCenter, Key.Enter -> {
                        when (zone) {
                            OdZone.Play -> if (player.isPlaying) player.pause() else player.play()
                            OdZone.Skip -> if (showCredits) {
                                nextRequested = true
                                onNext()
                            } else if (skip != null) {
                                skipDone = skip.first
                                player.seekTo(skip.second)
                            }
                            OdZone.Top -> when (topIcons.getOrNull(topIndex)) {
                                OdTopIcon.Back -> onBack()
                                OdTopIcon.Restart -> player.seekTo(0L)
                                OdTopIcon.Episodes -> onEpisodes()
                                OdTopIcon.NextEpisode -> {
                                    nextRequested = true
                                    onNext()
                                }
                                else -> Unit
                            }
                            OdZone.Chips -> when (chips.getOrNull(chipIndex)) {
                                OdChip.Other -> {
                                    // The mode is remembered so Back from the panel returns to it.
                                    panelReturn = mode
                                    mode = OdMode.Panel
                                }
                                OdChip.Look -> mode = OdMode.Look
                                else -> Unit
                            }
                            else -> Unit
                        }
                        true
                    }
                    else -> false
                }
            }
        }

    Box(rootModifier) {
        AndroidView(
            factory = {
                PlayerView(context).apply {
                    useController = false
                    // An adopted player keeps its last frame through a reset, so the switch shows
                    // no black gap.
                    setKeepContentOnPlayerReset(adopted != null)
                    this.player = player
                    // The subtitle view is kept so the cue effects can hide it while cues are
                    // loaded.
                    subtitleViews[0] = subtitleView
                }
            },
            modifier = Modifier.fillMaxHeight().fillMaxWidth(1f).align(Alignment.CenterStart),
            update = {
                subtitleViews[0]?.visibility = if (cues == null) View.VISIBLE else View.INVISIBLE
            },
        )

        if ((buffering || loadingNext) && !ended && errorText == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
            )
        }

        // A status message wins. Otherwise the fetching text shows only once the next episode is
        // requested and this one has ended.
        val message = status
            ?: if (loadingNext && nextRequested && ended) "Getting the next episode\u2026" else null
        if (message != null) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 190.dp)
                    .zIndex(20f)
                    .background(Color(0xFF1E1E1E).copy(alpha = 0.94f), RoundedCornerShape(14.dp))
                    .border(
                        1.dp,
                        (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                            .copy(alpha = 0.5f),
                        RoundedCornerShape(14.dp),
                    )
                    .padding(horizontal = 28.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (status == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 16.dp).size(26.dp),
                        color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
                        strokeWidth = 3.dp,
                    )
                }
                Text(message, color = Color.White, fontSize = 22.sp, maxLines = 2)
            }
        }

        val error = errorText
        if (error != null) {
            Column(Modifier.align(Alignment.Center).padding(32.dp)) {
                Text(
                    "Couldn't play this stream",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontFamily = PremiumType.display,
                )
                Text(
                    error,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFFBBBBBB),
                    fontSize = 14.sp,
                    fontFamily = PremiumType.mono,
                )
                if (sources.size > 1) {
                    Text(
                        "\u25b2 TRY NEXT SOURCE",
                        modifier = Modifier.padding(top = 20.dp),
                        color = if (PremiumLook.accentThemed) PremiumLook.themeAccent200 else Color(0xFFE5CE95),
                        fontSize = 14.sp,
                        fontFamily = PremiumType.mono,
                        letterSpacing = 2.sp,
                    )
                }
            }
        }

        // Progress is held to 0..1 and stays 0 while the duration is unknown.
        val progress = if (durationMs > 0L) {
            (shownPosition.toFloat() / durationMs).coerceIn(0f, 1f)
        } else {
            0f
        }

        if (mode == OdMode.Clean && (scrubMs != 0L || scrubbing)) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.85f),
                        )
                    )
            )
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 96.dp, end = 96.dp, bottom = 84.dp)
            ) {
                if (showStrip && thumbs != null) {
                    OdScrubStrip(thumbs, shownPosition, seekStepNow, durationMs)
                }
                OdProgressRow(shownPosition, durationMs, progress, !showStrip)
            }
        }

        if (mode == OdMode.Controls) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.88f),
                            0.55f to Color.Black.copy(alpha = 0.5f),
                            1f to Color.Transparent,
                        )
                    )
            )
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(480.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.35f to Color.Black.copy(alpha = 0.7f),
                            1f to Color.Black.copy(alpha = 0.94f),
                        )
                    )
            )
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(900.dp)
                    .alpha(titleAlpha)
                    .background(
                        Brush.horizontalGradient(
                            0f to Color.Black.copy(alpha = 0.6f),
                            1f to Color.Transparent,
                        )
                    )
            )

            Column(Modifier.align(Alignment.TopStart).padding(start = 80.dp, top = 52.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    topIcons.forEachIndexed { index, icon ->
                        OdRoundIcon(icon.icon, zone == OdZone.Top && topIndex == index)
                    }
                }
                val topLabel = if (zone == OdZone.Top) {
                    topIcons.getOrNull(topIndex)?.label ?: ""
                } else {
                    ""
                }
                Text(
                    topLabel,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .offset(x = (76f * topIndex).dp)
                        .width(62.dp)
                        .wrapContentWidth(Alignment.CenterHorizontally),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PremiumType.body,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = OpLegible,
                )
            }

            Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 56.dp, end = 96.dp)
                    .width(820.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    displayTitle,
                    color = CreamBright,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = PremiumType.body,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = OpLegible,
                )
                if (episodeLine != null) {
                    Text(
                        episodeLine,
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color.White.copy(alpha = 0.88f),
                        fontSize = 22.sp,
                        fontFamily = PremiumType.body,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = OpLegible,
                    )
                }
                val sleepChip = odSleepChip(sleep, clock)
                if (sleepChip != null) {
                    Text(
                        sleepChip.uppercase(Locale.ROOT),
                        modifier = Modifier.padding(top = 10.dp),
                        color = Meta,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = PremiumType.mono,
                        letterSpacing = 2.sp,
                        style = OpLegible,
                    )
                }
            }

            Column(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 96.dp, bottom = 120.dp)
                    .width(1000.dp)
                    .alpha(titleAlpha)
            ) {
                Text(
                    displayTitle,
                    color = CreamBright,
                    fontSize = 64.sp,
                    fontFamily = PremiumType.display,
                    lineHeight = 68.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = OpLegible,
                )
                val kind = if (isEpisode) "Series" else "Film"
                Text(
                    listOfNotNull(kind, detailState?.year, episodeLine).joinToString("  \u00b7  "),
                    modifier = Modifier.padding(top = 10.dp),
                    color = Meta,
                    fontSize = 24.sp,
                    fontWeight = MetaWeight,
                    fontFamily = PremiumType.body,
                    style = OpLegible,
                )
            }

            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 80.dp, end = 96.dp, bottom = 48.dp)
            ) {
                if (showStrip && thumbs != null) {
                    OdScrubStrip(thumbs, shownPosition, seekStepNow, durationMs)
                }
                val badges = odDolbyBadges(sourceLabel, audio?.label)
                val endsAt = rememberEndsAtLabel(
                    (durationMs - positionMs).coerceAtLeast(0L),
                    durationMs > 0L && settings.showEndsAt,
                )
                if (badges.isNotEmpty() || endsAt != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        for (badge in badges) {
                            OdDolbyBadge(badge)
                        }
                        if (endsAt != null) {
                            Text(
                                endsAt,
                                modifier = Modifier.padding(start = 8.dp),
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 20.sp,
                                fontFamily = PremiumType.body,
                                style = OpLegible,
                            )
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val playFocused = zone == OdZone.Play
                    Box(
                        Modifier
                            .size(84.dp)
                            .clip(CircleShape)
                            .background(if (playFocused) Color.White else Color.White.copy(alpha = 0.14f))
                            .border(
                                2.dp,
                                if (playFocused) Color.White else Color.White.copy(alpha = 0.5f),
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (playingNow) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            if (playingNow) "Pause" else "Play",
                            Modifier.size(46.dp),
                            tint = if (playFocused) Color.Black else Color.White,
                        )
                    }
                    OdProgressRow(
                        shownPosition,
                        durationMs,
                        progress,
                        scrubMs != 0L && !showStrip,
                        Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(30.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    chips.forEachIndexed { index, chip ->
                        val focused = zone == OdZone.Chips && chipIndex == index
                        when (chip) {
                            OdChip.Current -> OdChipView(currentLabel, focused, true)
                            OdChip.Alternative -> OdChipView(altLabel ?: "", focused)
                            OdChip.Other -> OdChipView("Other\u2026", focused)
                            OdChip.Look -> OdChipView(null, focused, false, Icons.Filled.Settings)
                        }
                    }
                }
            }
        }

        if (mode == OdMode.Panel) {
            val focusedRow = focusables.getOrNull(panelIndex) ?: -1
            OdAudioSubtitlesPanel(
                rows,
                focusedRow,
                sleep.option.label(isFilm),
                odSleepChip(sleep, clock),
                "Version " + (sourceIndex % sources.size.coerceAtLeast(1) + 1) + " of " + sources.size,
                odQualityLine(sourceLabel),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.38f),
            )
        }

        if (mode == OdMode.Look) {
            OdSubtitleLookPage(look, lookIndex, Modifier.fillMaxSize())
        }

        if (showSkip && !showUpNext) {
            val skipFocused = zone == OdZone.Skip
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 96.dp, bottom = if (mode == OdMode.Controls) 300.dp else 72.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (skipFocused) Color.White else Color(0xE6141414))
                    .border(
                        2.dp,
                        if (skipFocused) Color.White else Color.White.copy(alpha = 0.6f),
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 30.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "$skipLabel  \u203a",
                    color = if (skipFocused) Color.Black else Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = PremiumType.body,
                )
            }
        }

        val toastText = toast
        if (toastText != null) {
            Text(
                toastText,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 150.dp)
                    .background(Color(0xE6120F0C))
                    .border(
                        1.dp,
                        (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                            .copy(alpha = 0.6f),
                    )
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                fontSize = 15.sp,
                fontFamily = PremiumType.mono,
                letterSpacing = 1.sp,
            )
        }

        if (showUpNext) {
            val upNextProgress = if (settings.autoplayNext) {
                // This is the share of the window used up. With a 20 s window and 5 s left it is
                // 0.75.
                1f - (remainingMs.toFloat() / (settings.upNextSeconds * 1000L)).coerceIn(0f, 1f)
            } else {
                0f
            }
            Column(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 96.dp, bottom = 72.dp)
                    .width(420.dp)
                    .background(Color(0xE6120F0C))
                    .border(2.dp, Gold)
                    .padding(horizontal = 28.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "UP NEXT  \u00b7  " + (remainingMs / 1000 + 1L) + "s",
                    color = Gold,
                    fontSize = 13.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 2.5.sp,
                )
                Text(
                    "Season " + (nextEp?.first ?: 1) + "  \u00b7  Episode " + (nextEp?.second ?: 1),
                    color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                    fontSize = 26.sp,
                    fontFamily = PremiumType.display,
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Gold.copy(alpha = 0.25f))
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(upNextProgress)
                            .fillMaxHeight()
                            .background(GoldBright)
                    )
                }
                Text(
                    "OK  PLAY NOW     BACK  KEEP WATCHING",
                    color = Cream.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 1.5.sp,
                )
            }
        }

        val noticeText = notice
        if (noticeText != null) {
            Text(
                noticeText,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 150.dp)
                    .background(Color(0xE6120F0C))
                    .border(
                        1.dp,
                        (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                            .copy(alpha = 0.6f),
                    )
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                fontSize = 15.sp,
                fontFamily = PremiumType.mono,
                letterSpacing = 1.sp,
            )
        }

        if (sleepPaused) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .width(560.dp)
                    .background(Color(0xF0120F0C))
                    .border(2.dp, Gold)
                    .padding(horizontal = 36.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "SLEEP TIMER",
                    color = Gold,
                    fontSize = 13.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 2.5.sp,
                )
                Text(
                    "Paused.",
                    color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                    fontSize = 30.sp,
                    fontFamily = PremiumType.display,
                )
                Text(
                    "Press OK to keep watching",
                    color = Cream.copy(alpha = 0.8f),
                    fontSize = 20.sp,
                    fontFamily = PremiumType.body,
                )
                Text(
                    "OK  KEEP WATCHING     BACK  LEAVE",
                    color = Cream.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 1.5.sp,
                )
            }
        }

        if (stillWatching) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .width(620.dp)
                    .background(Color(0xF0120F0C))
                    .border(2.dp, if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                    .padding(horizontal = 36.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "STILL WATCHING?",
                    color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
                    fontSize = 13.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 2.5.sp,
                )
                Text(
                    "Still watching $displayTitle?",
                    color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                    fontSize = 30.sp,
                    fontFamily = PremiumType.display,
                    maxLines = 2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    listOf("Continue", "Back to browse").forEachIndexed { index, label ->
                        val focused = stillWatchingFocus == index
                        Text(
                            label.uppercase(Locale.ROOT),
                            modifier = Modifier
                                .background(
                                    if (focused) {
                                        if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B)
                                    } else {
                                        Color.Transparent
                                    }
                                )
                                .border(
                                    2.dp,
                                    if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
                                )
                                .padding(horizontal = 26.dp, vertical = 14.dp),
                            color = if (focused) Color(0xFF120F0C) else PremiumLook.accentPale(Color(0xFFF3E3BD)),
                            fontSize = 16.sp,
                            fontFamily = PremiumType.mono,
                            letterSpacing = 2.5.sp,
                        )
                    }
                }
            }
        }
    }
}
