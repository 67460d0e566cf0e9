package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hours of guide asked of the server: the grid's window (215 minutes) and as much again to scroll into. */
private const val GUIDE_HOURS = 8

/** The guide draws this many channel rows. */
private const val GUIDE_ROWS = 8

private const val HALF_HOUR = 30 * 60_000L

/**
 * The whole Retro TV screen: the Star4000-style guide (header, info panel beside the picture,
 * channel grid) or the picture full screen with its bars; [onBack] leaves it.
 */
@OptIn(UnstableApi::class)
@Composable
fun RetroTvScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("retrotv", Context.MODE_PRIVATE) }
    // The player is built by the preload manager's builder, so the neighbours' preloaded sources
    // play on it; a preloaded source is prepared up to its selected tracks.
    val builder = remember {
        DefaultPreloadManager.Builder(ctx, TargetPreloadStatusControl<Int, DefaultPreloadManager.PreloadStatus> {
            DefaultPreloadManager.PreloadStatus.PRELOAD_STATUS_TRACKS_SELECTED
        })
    }
    val preloader = remember { builder.build() }
    val player = remember { builder.buildExoPlayer() }

    val channels = remember { mutableStateOf<List<RetroChannel>>(emptyList()) }
    val loadedTo = remember { mutableLongStateOf(0L) }
    val loadError = remember { mutableStateOf(false) }
    // The server's clock (ms), ticked below.
    val now = remember { mutableLongStateOf(System.currentTimeMillis() + RetroTvClient.clockOffsetMs) }
    val tuned = remember { mutableIntStateOf(-1) }
    val lastTuneAt = remember { mutableLongStateOf(0L) }
    val lastTuned = remember { mutableIntStateOf(-1) }
    val tuneGen = remember { mutableIntStateOf(0) }
    val failures = remember { mutableIntStateOf(0) }
    val playing = remember { mutableStateOf<RetroNow?>(null) }
    val snow = remember { mutableStateOf(false) }
    val tuningCard = remember { mutableStateOf(false) }
    val noSignal = remember { mutableStateOf<String?>(null) }
    val paused = remember { mutableStateOf(false) }
    val behindMs = remember { mutableLongStateOf(0L) }
    val numberUntil = remember { mutableLongStateOf(0L) }
    val tunedAt = remember { mutableLongStateOf(0L) }
    val selRow = remember { mutableIntStateOf(0) }
    val anchor = remember { mutableLongStateOf(now.longValue) }
    val viewStart = remember { mutableLongStateOf(now.longValue / HALF_HOUR * HALF_HOUR) }
    val topRow = remember { mutableIntStateOf(0) }
    val watching = remember { mutableStateOf(false) }
    val barsUntil = remember { mutableLongStateOf(0L) }
    val playJob = remember { mutableStateOf<Job?>(null) }
    val ready = remember { HashMap<String, RetroTvScreenReady>() }
    // A plain holder, so changing the current item causes no recomposition.
    val playingItem = remember { arrayOfNulls<MediaItem>(1) }
    val preloaded = remember { HashSet<MediaItem>() }
    val preloadJob = remember { mutableStateOf<Job?>(null) }
    val digits = remember { mutableStateOf("") }
    val digitsGen = remember { mutableIntStateOf(0) }
    val notFoundUntil = remember { mutableLongStateOf(0L) }
    val details = remember { mutableStateOf(false) }
    val barFocus = remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }

    // The player's listener for as long as the screen shows; player and preloader go with it.
    DisposableEffect(
        player,
        RetroTvScreenDisposableEffect(
            preloadJob, channels, snow, tuningCard, playJob, playing, noSignal, paused, failures, tuned,
            lastTuned, tuneGen, tunedAt, behindMs, player, preloader, ready, preloaded, scope, playingItem,
        ),
    )
    LaunchedEffect(Unit) {
        retroTvScreenLoop(
            prefs, player, scope, channels, loadedTo, loadError, now, tuned, lastTuneAt, lastTuned, tuneGen,
            failures, playing, snow, tuningCard, noSignal, paused, behindMs, numberUntil, tunedAt, selRow,
            anchor, viewStart, topRow, watching, barsUntil, playJob, ready, playingItem, preloaded, preloader,
            preloadJob,
        )
    }
    LaunchedEffect(Unit) {
        focus.requestFocus()
        while (true) {
            now.longValue = System.currentTimeMillis() + RetroTvClient.clockOffsetMs
            // How far the picture is behind the schedule: where the programme is now, less where it
            // plays (a pause or a rewind puts it behind).
            val p = playing.value
            if (p != null && !p.bump && player.playbackState == Player.STATE_READY) {
                behindMs.longValue = (now.longValue - p.startsAt - player.currentPosition).coerceAtLeast(0L)
            }
            delay(500)
        }
    }
    // Every digit restarts the dial's wait.
    LaunchedEffect(digitsGen.intValue) {
        retroTvDial(
            digits, channels, player, prefs, scope, lastTuneAt, tuned, lastTuned, tuneGen, failures, playing,
            snow, tuningCard, noSignal, paused, behindMs, numberUntil, tunedAt, selRow, now, anchor, viewStart,
            loadedTo, topRow, watching, barsUntil, playJob, ready, playingItem, preloaded, preloader, notFoundUntil,
        )
    }
    BackHandler(
        onBack = RetroTvBackHandler(
            onBack, digits, details, watching, tuned, selRow, now, anchor, viewStart, loadedTo, topRow, channels,
        ),
    )

    val list = channels.value
    val selCh = retroTvScreenCh(channels, selRow.intValue)
    // The selected programme is the one on air at the anchor time.
    val selProg = selCh?.programmes?.firstOrNull { it.isOn(anchor.longValue) }
    val upNext = selCh?.programmes?.filter { it.startsAt >= (selProg?.endsAt ?: anchor.longValue) } ?: emptyList()
    val tunedCh = retroTvScreenCh(channels, tuned.intValue)
    val p = playing.value
    val wallNow = System.currentTimeMillis()
    // The corner text over the picture: the digits typed, NOT FOUND, or the channel just tuned.
    val osd = when {
        digits.value.isNotEmpty() -> digits.value
        wallNow < notFoundUntil.longValue -> "NOT FOUND"
        tunedCh != null && wallNow < numberUntil.longValue -> "CH ${tunedCh.number}"
        else -> null
    }
    val keys = RetroTvKeyHandler(
        selProg, selCh, digits, channels, player, prefs, scope, lastTuneAt, tuned, lastTuned, tuneGen, failures,
        playing, snow, tuningCard, noSignal, paused, behindMs, numberUntil, tunedAt, selRow, now, anchor,
        viewStart, loadedTo, topRow, watching, barsUntil, playJob, ready, playingItem, preloaded, preloader,
        notFoundUntil, digitsGen, details, barFocus,
    )

    Box(Modifier.fillMaxSize().background(Color.Black).onKeyEvent(keys).focusRequester(focus).focusable()) {
        if (!watching.value) {
            Column(Modifier.fillMaxSize().background(RetroColors.Sky)) {
                RetroHeader(now.longValue)
                Row(Modifier.fillMaxWidth().height(234.dp)) {
                    InfoPanel(
                        selCh, selProg, upNext, now.longValue, selRow.intValue != tuned.intValue,
                        Modifier.weight(1f).fillMaxHeight().background(RetroColors.Panel),
                    )
                    Column(Modifier.width(280.dp)) {
                        // The picture is drawn over this space, below.
                        Spacer(Modifier.height(210.dp))
                        PreviewStrip(tunedCh, Modifier.fillMaxWidth().height(24.dp).background(RetroColors.Footer))
                    }
                }
                if (loadError.value) {
                    RText("NO GUIDE FROM THE STATION \u00b7 TRYING AGAIN", 9.sp, RetroColors.Cyan, modifier = Modifier.padding(6.dp))
                }
                GuideGrid(
                    list, topRow.intValue, selRow.intValue, selProg, tuned.intValue, viewStart.longValue,
                    loadedTo.longValue, Modifier.fillMaxWidth().weight(1f).background(RetroColors.Grid),
                )
            }
        }
        // One picture for both looks: full screen while watching, the guide's 4:3 window otherwise.
        Box(
            if (watching.value) Modifier.fillMaxSize()
            else Modifier.align(Alignment.TopEnd).padding(top = 24.dp).size(280.dp, 210.dp),
        ) {
            AndroidView(
                factory = { PlayerView(it).apply { useController = false; this.player = player } },
                modifier = Modifier.fillMaxSize(),
            )
            if (p != null && p.bump) BumperCard(tunedCh, p.next.firstOrNull()?.title, p.startsAt, watching.value)
            PictureCover(
                tunedCh, snow.value, tuningCard.value, noSignal.value, watching.value, osd,
                tunedCh?.programmes?.firstOrNull { it.isOn(now.longValue) }?.desc?.ifBlank { null },
            )
        }
        if (watching.value && wallNow < barsUntil.longValue) {
            WatchTopBar(
                tunedCh, p?.title ?: "", now.longValue, behindMs.longValue,
                Modifier.align(Alignment.TopCenter).fillMaxWidth().height(30.dp),
            )
            val duration = p?.durationMs ?: 0L
            WatchBottomBar(
                p?.title ?: "", p?.year,
                (now.longValue - (p?.startsAt ?: now.longValue) - behindMs.longValue).coerceIn(0L, duration.coerceAtLeast(0L)),
                duration, paused.value, behindMs.longValue > 0, barFocus.intValue,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            )
        }
        if (details.value && selCh != null) {
            DetailsCard(selCh, selProg, now.longValue, Modifier.align(Alignment.Center).size(420.dp, 300.dp))
        }
    }
}

/** The channel at [index], or null when the index is outside the list. */
internal fun retroTvScreenCh(channels: MutableState<List<RetroChannel>>, index: Int): RetroChannel? =
    channels.value.getOrNull(index)

/**
 * Loads the guide: its channels and how far ahead it reaches ([loadedTo]); [loadError] tells
 * whether this load failed. [now] is set to the server's clock afterwards.
 */
internal suspend fun refreshGuide(
    channels: MutableState<List<RetroChannel>>,
    loadedTo: MutableLongState,
    loadError: MutableState<Boolean>,
    now: MutableLongState,
) {
    try {
        val guide = RetroTvClient.guide(GUIDE_HOURS)
        channels.value = guide.channels
        loadedTo.longValue = guide.to
        loadError.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The channels already loaded stay; the loop asks again.
        loadError.value = true
    }
    now.longValue = System.currentTimeMillis() + RetroTvClient.clockOffsetMs
}

/**
 * Tunes to the channel at [index]: the channel left becomes the last channel, the choice is saved
 * as `last_channel`, snow and the hiss come up (the tuning card after a second), the guide's
 * selection follows, the screen goes to watching, and a new play job fetches and plays what is on.
 */
internal fun tune(
    player: ExoPlayer,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    channelsState: MutableState<List<RetroChannel>>,
    lastTuneAt: MutableLongState,
    tunedState: MutableIntState,
    lastTunedState: MutableIntState,
    tuneGenState: MutableIntState,
    failuresState: MutableIntState,
    playingState: MutableState<RetroNow?>,
    snowActiveState: MutableState<Boolean>,
    tuningCardActiveState: MutableState<Boolean>,
    noSignalState: MutableState<String?>,
    pausedState: MutableState<Boolean>,
    behindMsState: MutableLongState,
    numberUntilState: MutableLongState,
    tunedAtState: MutableLongState,
    selectedState: MutableIntState,
    now: MutableLongState,
    dialAnchorState: MutableLongState,
    viewStartState: MutableLongState,
    loadedTo: MutableLongState,
    topIndexState: MutableIntState,
    watchingState: MutableState<Boolean>,
    barsUntilState: MutableLongState,
    playJob: MutableState<Job?>,
    readyState: HashMap<String, RetroTvScreenReady>,
    playingItemState: Array<MediaItem?>,
    preloadedState: HashSet<MediaItem>,
    preloader: DefaultPreloadManager,
    index: Int,
) {
    val ch = retroTvScreenCh(channelsState, index) ?: return
    // Tuning the same channel again keeps the last channel as it was.
    if (tunedState.intValue != index) lastTunedState.intValue = tunedState.intValue
    tunedState.intValue = index
    prefs.edit().putString("last_channel", ch.id).apply()
    lastTuneAt.longValue = System.currentTimeMillis()
    tunedAtState.longValue = SystemClock.elapsedRealtime()
    // A fresh error spell, snow until the picture comes, nothing from the channel left.
    failuresState.intValue = 0
    snowActiveState.value = true
    tuningCardActiveState.value = false
    noSignalState.value = null
    pausedState.value = false
    behindMsState.longValue = 0L
    playingState.value = null
    numberUntilState.longValue = System.currentTimeMillis() + 3000
    selectedState.intValue = index
    dialAnchorState.longValue = now.longValue
    keepSelectionInView(dialAnchorState, now, viewStartState, loadedTo, selectedState, topIndexState, channelsState)
    watchingState.value = true
    barsUntilState.longValue = System.currentTimeMillis() + 4000
    val gen = ++tuneGenState.intValue
    scope.launch { RetroTvTune1().invoke(this) }
    scope.launch { RetroTvTune2(gen, tuneGenState, snowActiveState, noSignalState, tuningCardActiveState).invoke(this) }
    // The channel left stops under the snow; the new one starts when its programme is fetched.
    playJob.value?.cancel()
    player.stop()
    playJob.value = retroPlay(
        ch.id, gen, scope, tuneGenState, readyState, preloadedState, playingItemState, player, preloader,
        playingState, noSignalState, pausedState, behindMsState, snowActiveState, tuningCardActiveState,
    )
}

/** The programme ended (or failed): plays what the tuned channel has on now, within the same tune. */
internal fun carryOn(
    tuneGen: MutableIntState,
    tuned: MutableIntState,
    channels: MutableState<List<RetroChannel>>,
    scope: CoroutineScope,
    playJob: MutableState<Job?>,
    ready: HashMap<String, RetroTvScreenReady>,
    player: ExoPlayer,
    playingItem: Array<MediaItem?>,
    preloaded: HashSet<MediaItem>,
    preloader: DefaultPreloadManager,
    playing: MutableState<RetroNow?>,
    noSignal: MutableState<String?>,
    paused: MutableState<Boolean>,
    behindMs: MutableLongState,
    snow: MutableState<Boolean>,
    tuningCard: MutableState<Boolean>,
) {
    val ch = retroTvScreenCh(channels, tuned.intValue) ?: return
    playJob.value?.cancel()
    playJob.value = retroPlay(
        ch.id, tuneGen.intValue, scope, tuneGen, ready, preloaded, playingItem, player, preloader,
        playing, noSignal, paused, behindMs, snow, tuningCard,
    )
}

/**
 * After a player error: waits as the fetch retries do (4 s, or 15 s once the spell has given up),
 * then, unless a newer tune ([gen]) has started, plays what the channel has on now.
 */
internal suspend fun playerErrorRecovery(
    gen: Int,
    failures: MutableIntState,
    tuneGen: MutableIntState,
    tuned: MutableIntState,
    channels: MutableState<List<RetroChannel>>,
    scope: CoroutineScope,
    playJob: MutableState<Job?>,
    ready: HashMap<String, RetroTvScreenReady>,
    player: ExoPlayer,
    playingItem: Array<MediaItem?>,
    preloaded: HashSet<MediaItem>,
    preloader: DefaultPreloadManager,
    playing: MutableState<RetroNow?>,
    noSignal: MutableState<String?>,
    paused: MutableState<Boolean>,
    behindMs: MutableLongState,
    snow: MutableState<Boolean>,
    tuningCard: MutableState<Boolean>,
) {
    delay(if (failures.intValue < 3) 4000L else 15000L)
    if (gen != tuneGen.intValue) return
    carryOn(
        tuneGen, tuned, channels, scope, playJob, ready, player, playingItem, preloaded, preloader,
        playing, noSignal, paused, behindMs, snow, tuningCard,
    )
}

/** Warms the channels around the tuned one ([RetroTvPreloadAround]); a newer run replaces one still going. */
internal fun preloadAround(
    scope: CoroutineScope,
    preloadJobState: MutableState<Job?>,
    readyState: HashMap<String, RetroTvScreenReady>,
    preloadedState: HashSet<MediaItem>,
    preloader: DefaultPreloadManager,
    tunedState: MutableIntState,
    channelsState: MutableState<List<RetroChannel>>,
    lastTunedState: MutableIntState,
    playingItemState: Array<MediaItem?>,
) {
    preloadJobState.value?.cancel()
    preloadJobState.value = scope.launch {
        RetroTvPreloadAround(
            readyState, preloadedState, preloader, tunedState, channelsState, lastTunedState, playingItemState,
        ).invoke(this)
    }
}

/** Leaves watching for the guide, its selection on the tuned channel at the current time. */
internal fun backToGuide(
    watching: MutableState<Boolean>,
    tuned: MutableIntState,
    selRow: MutableIntState,
    now: MutableLongState,
    anchor: MutableLongState,
    viewStart: MutableLongState,
    loadedTo: MutableLongState,
    topRow: MutableIntState,
    channels: MutableState<List<RetroChannel>>,
) {
    watching.value = false
    selRow.intValue = tuned.intValue
    anchor.longValue = now.longValue
    keepSelectionInView(anchor, now, viewStart, loadedTo, selRow, topRow, channels)
}

/**
 * Scrolls the guide so the selection shows: its row among the rows drawn from [topRow], and the
 * [anchor] time inside the window. The window starts on a half hour (where the time labels sit),
 * never before the current half hour nor so late that it runs past what is loaded.
 */
internal fun keepSelectionInView(
    anchor: MutableLongState,
    now: MutableLongState,
    viewStart: MutableLongState,
    loadedTo: MutableLongState,
    selRow: MutableIntState,
    topRow: MutableIntState,
    channels: MutableState<List<RetroChannel>>,
) {
    val row = selRow.intValue
    if (row < topRow.intValue) topRow.intValue = row
    else if (row >= topRow.intValue + GUIDE_ROWS) topRow.intValue = row - GUIDE_ROWS + 1
    topRow.intValue = topRow.intValue.coerceIn(0, (channels.value.size - GUIDE_ROWS).coerceAtLeast(0))
    val a = anchor.longValue
    var start = viewStart.longValue
    if (a < start || a >= start + GRID_WINDOW_MS - HALF_HOUR) start = a / HALF_HOUR * HALF_HOUR
    start = start.coerceAtMost((loadedTo.longValue - GRID_WINDOW_MS) / HALF_HOUR * HALF_HOUR)
    viewStart.longValue = start.coerceAtLeast(now.longValue / HALF_HOUR * HALF_HOUR)
}

/** Pauses or resumes the programme; nothing happens during a bump or before a programme plays. */
internal fun togglePause(player: ExoPlayer, playing: MutableState<RetroNow?>, paused: MutableState<Boolean>) {
    val p = playing.value ?: return
    if (p.bump) return
    paused.value = !paused.value
    if (paused.value) player.pause() else player.play()
}

/**
 * Moves the programme by [deltaMs]: back down to its start, forward no further than live (as far
 * as the picture is behind, [behindMs]).
 */
internal fun skip(player: ExoPlayer, playing: MutableState<RetroNow?>, behindMs: MutableLongState, deltaMs: Long) {
    val p = playing.value ?: return
    if (p.bump) return
    val pos = player.currentPosition
    val target = (pos + deltaMs.coerceAtMost(behindMs.longValue)).coerceAtLeast(0L)
    behindMs.longValue += pos - target
    player.seekTo(target)
}
