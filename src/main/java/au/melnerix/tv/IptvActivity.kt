/*
 * Hosts a live-TV screen whose state lives in an IptvModel that is rebuilt whenever the dev mode
 * changes. IptvLookScreen wires that model to the lifecycle, the back key, root key focus and the
 * voice-search launcher. Effects runs the model's loading, polling and catalog-rebuild coroutines,
 * each keyed on model fields so it restarts when they change. IptvLayers draws the player view and
 * picks overlays from the model's phase and surface, and an open multiview replaces all of it. On
 * disposal, IptvModel.dispose releases the multiview slots, then the queued streams, then the main
 * player.
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import au.melnerix.tv.OdFocus.IptvMultiviewLayers
import au.melnerix.tv.OdFocus.IptvSports
import au.melnerix.tv.OdFocus.MvEntryLayer
import au.melnerix.tv.OdFocus.SportsEffects
import au.melnerix.tv.OdFocus.iptvNow
import au.melnerix.tv.OdFocus.reconcileVisibleGroup
import org.json.JSONObject
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IptvActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, onCreate stops here, before the screen-on flag, the watchers or
        // any content are set up.
        if (guard(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TileGuard.watch(this, "iptv", "Kestrel Live")
        TvHiss.play(this, "live")
        // A sport event may be handed over in the intent; it is only read on a fresh start, not when the activity is recreated.
        val sportLink: FollowedSport? = if (savedInstanceState == null) {
            // The extra is a JSON string; a blob that fails to parse becomes null through
            // runCatching, so the screen opens without a sport instead of throwing.
            intent?.getStringExtra("iptv_sport_event")?.let { blob ->
                runCatching { TrayLogic.followFromJson(JSONObject(blob)) }.getOrNull()
            }
        } else {
            null
        }
        setContent {
            OdFocus.IptvCanvas {
                // finish() is the exit callback handed on to the model, so the model can close the
                // activity.
                IptvLookScreen({ finish() }, sportLink)
            }
        }
    }
}

@Composable
internal fun IptvLookScreen(onExit: () -> Unit, sport: FollowedSport?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stored account session; null unless every field is present.
    val account = remember {
        val sp = ctx.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        run {
            val serverUrl = sp.getString("server_url", null) ?: return@run null
            val accessToken = sp.getString("token", null) ?: return@run null
            val userId = sp.getString("user_id", null) ?: return@run null
            val name = sp.getString("name", null) ?: return@run null
            MelnerixSession(serverUrl, accessToken, userId, name)
        }
    }
    // Without a stored session this is null; the guide and live-event loops in Effects then run
    // only in dev mode.
    val token = account?.accessToken
    // Changing the dev mode builds fresh prefs and a fresh model, so every
    // dependent effect restarts.
    val devMode = remember { mutableStateOf(IptvDevMode.OFF) }
    val prefs = remember(devMode.value) {
        IptvPrefs(ctx, account?.userId, fixture = devMode.value.on)
    }
    val model = remember(devMode.value) {
        // The trailing lambda always throws UnsupportedOperationException whenever the model
        // invokes it.
        IptvModel(ctx, scope, token, prefs, onExit, devMode.value) {
            throw UnsupportedOperationException("Test streams are debug only")
        }
    }
    val rootFocus = remember { FocusRequester() }
    // Assigned on every composition, so a model rebuilt for a new dev mode also gets the same
    // remembered requester.
    model.rootFocus = rootFocus
    // Voice search: the model hands an intent to the launcher and gets the
    // activity result back.
    val launch = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        IptvModelLambda1(model, 1)(result)
    }

    // Reassigned on each composition for the same reason, so whichever model is current can start
    // the launcher.
    model.voiceLauncher = { launch.launch(it) }

    // Keyed on the model, so a dev-mode change runs the old model's dispose, releasing its
    // players, before the new model's effects start.
    DisposableEffect(model) {
        onDispose { model.dispose() }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, model) {
        // ON_STOP stops the players, ON_START restarts them, ON_RESUME focuses the root.
        val observer = DashboardLifecycleObserver(2, model)

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // System back goes to the model; what it does there is left to handleBack.
    BackHandler(onBack = model::handleBack)

    // key(model) gives Effects a fresh composition per model, so its LaunchedEffect(Unit) blocks,
    // such as model.start(), run once for each model rather than once for the screen.
    key(model) {
        Effects(model)
    }

    LaunchedEffect(model) {
        // Focus goes to the root box for each new model, so onKeyEvent receives remote keys
        // straight away.
        model.focusRoot()
    }

    // The sport is held in state remembered outside the model, so it survives model rebuilds;
    // resolveSportEntry receives the MutableState itself, and the effect reruns when that state,
    // the model or catalogReady changes.
    val sportState = remember { mutableStateOf(sport) }
    LaunchedEffect(model, model.catalogReady, sportState.value) {
        model.resolveSportEntry(sportState) {
            model.surface = IptvSurface.Sports
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(IptvColors.player)
            // The root takes key focus so remote keys always reach the model.
            .focusRequester(rootFocus)
            .focusable()
            .onKeyEvent { model.onKey(it) }
    ) {
        IptvLayers(model)
    }
}

@Composable
private fun Effects(model: IptvModel) {
    LaunchedEffect(Unit) {
        // Runs once per model, because of the key(model) wrapper in IptvLookScreen.
        model.start()
    }

    // A new reloadToken cancels any load in progress and starts another.
    LaunchedEffect(model.reloadToken) {
        // (Re)loads the lineup into model.phase.
        IptvStreamBeginTask(3, 0, model)()
    }

    val lineup = model.lineup
    // Runs again on a new lineup or when wantedGen is bumped.
    LaunchedEffect(lineup, model.wantedGen) {
        model.syncWanted(lineup)
    }

    // Rebuild the catalog off the main thread whenever its inputs change.
    LaunchedEffect(model.index, model.liveEvents, model.rule, model.sportsLangs) {
        // With no index yet nothing is built; the effect reruns when the index arrives.
        val index = model.index ?: return@LaunchedEffect
        val liveEvents = model.liveEvents
        val rule = model.rule
        val sportsLangs = model.sportsLangs
        // If any key changes while this runs, the coroutine is cancelled, so a catalog built from
        // stale inputs is never assigned.
        val catalog = withContext(Dispatchers.Default) {
            buildIptvCatalog(index, liveEvents, rule, sportsLangs)
        }
        model.catalog = catalog
        // catalogFor records which index this catalog came from; the Live TV pick below keys on
        // it.
        model.catalogFor = index
        // Both the zap group and the guide group are checked against the new catalog; the guide is
        // only reapplied when its group actually changed.
        model.zapGroup = reconcileVisibleGroup(model.zapGroup, catalog)
        val guideGroup = reconcileVisibleGroup(model.gGroup, catalog)
        if (guideGroup != model.gGroup) {
            applyGuideGroup(model, guideGroup)
        }
    }

    LaunchedEffect(model.catalogFor) {
        val index = model.catalogFor
        // index.liveTv caches the picks, so a later catalog rebuild for the same index skips
        // pickLiveTv.
        if (index == null || index.liveTv != null) return@LaunchedEffect
        val picks = withContext(Dispatchers.Default) {
            pickLiveTv(index)
        }
        index.liveTv = picks
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Guide polling: only while started; a guide with listings waits 20 min,
    // failures back off.
    LaunchedEffect(lineup) {
        if (lineup == null) return@LaunchedEffect
        if (model.token == null && !model.devMode.on) return@LaunchedEffect
        var fails = 0
        while (true) {
            // While the screen is not started, the loop just checks again every five seconds
            // without fetching.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                delay(5000L)
                continue
            }
            val now = iptvNow()
            // The store's generation is read before the fetch and handed to mergeGuide along with
            // the result.
            val generation = model.guideStore.generation
            val guide = runCatching {
                // The window runs from 3600 before iptvNow() to 43200 after it.
                model.fetchGuide(now - 3600, now + 43200L)
            }.getOrNull()
            if (guide != null) {
                model.mergeGuide(guide, generation)
                // Only a guide with at least one non-empty listing resets the failure count and
                // waits twenty minutes; a failed fetch or an all-empty guide falls through to the
                // back-off.
                if (guide.values.any { it.isNotEmpty() }) {
                    fails = 0
                    delay(1200000L)
                    continue
                }
            }
            // Back-off grows 30 s, then 60 s, then 5 min for every later failure; for example, the
            // third failure in a row waits 300000 ms.
            val wait = when (fails) {
                0 -> 30000L
                1 -> 60000L
                else -> 300000L
            }
            fails++
            delay(wait)
        }
    }

    LaunchedEffect(lineup) {
        model.pollLineup(lineup, lifecycle)
    }

    // Live events (the Live Sports group, the sports matches): fetched with each lineup, then every two minutes, as the
    // old looks do; a failed fetch keeps the list and sets liveError (retryLive tries again).
    LaunchedEffect(lineup) {
        // Same gate as guide polling: a lineup, and either a token or dev mode.
        if (lineup == null || (model.token == null && !model.devMode.on)) return@LaunchedEffect
        while (true) {
            try {
                model.liveEvents = model.fetchLiveSports()
                model.liveError = false
                model.liveUpdatedAt = System.currentTimeMillis()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                model.liveError = true
            }
            delay(120_000L)
        }
    }

    // First catalog: restore the last channel or group. Later catalogs:
    // swap refreshed channels into whatever is playing.
    val catalogNow = model.catalog
    // Keyed on the catalog instance, so this reruns for every rebuilt catalog.
    LaunchedEffect(catalogNow) {
        val catalog = model.catalog ?: return@LaunchedEffect
        val index = model.index ?: return@LaunchedEffect
        val byId = index.byId
        val prefs = model.prefs

        // entered makes the restore below run only for this model's first catalog.
        if (!model.entered) {
            model.entered = true
            val last = prefs.p.getString("last", null)
            val channel = last?.let { byId[it] }?.takeIf { model.eligible(it) }
            val justLinked = model.justLinked
            // justLinked is read and cleared at once; while it is set, both the last channel and
            // the saved group are ignored.
            model.justLinked = false

            if (channel != null && !justLinked) {
                val saved = prefs.p.getString("group", null)
                // Group order: a saved "Live TV" while its picks are pending, then the saved group
                // if its list holds the channel, then the channel's own group, else "All
                // channels".
                val zap = when {
                    saved == "Live TV" && model.liveTvPending -> saved
                    saved != null
                            && model.listFor(saved, false)?.any { it.id == channel.id } == true -> saved
                    catalog.byGroup[channel.group]?.any { it.id == channel.id } == true -> channel.group
                    else -> "All channels"
                }
                model.zapGroup = zap
                model.surface = IptvSurface.Watching
                model.tune(channel)
                return@LaunchedEffect
            }

            val saved = prefs.p.getString("group", null)
            // The saved group is reused only if it still exists; otherwise "Favourites" when there
            // are favourites and no fresh link, else "All channels".
            val restored = if (saved != null && !justLinked && model.groupExists(saved)) saved else null
            val zap = restored
                ?: if (!justLinked && model.favList.isNotEmpty()) "Favourites" else "All channels"
            model.zapGroup = zap
            model.surface = IptvSurface.Browser
            var row = model.groupRows.indexOfFirst { it.key == zap }
            if (row < 0) {
                // A group missing from groupRows is revealed first; if that still yields no row,
                // row 0 is used.
                row = revealGroup(model, zap)
            }
            setGroup(model, if (row >= 0) row else 0, true)
            enterChannels(model)
            return@LaunchedEffect
        }

        val mv = model.mv
        if (mv != null) {
            // For each multiview slot, removed records whether its channel left the lineup; a slot
            // with a running replace job is left alone.
            for (stream in mv.st.slots) {
                val old = stream.channel ?: continue
                val fresh = byId[old.id]
                mv.removed[stream] = fresh == null
                if (fresh != null && fresh != old) {
                    if (mv.replaceJobs[stream]?.isActive == true) continue
                    // Unchanged URLs, or a closed stream, only swap in the refreshed channel
                    // object; any other change retunes the slot in its own group, or the zap group
                    // when it has none.
                    if (fresh.url == old.url && fresh.altUrl == old.altUrl || !stream.open) {
                        stream.channel = fresh
                        continue
                    }
                    mv.retune(stream, fresh.id, mv.groups[stream] ?: mv.m.zapGroup, MvStartReason.Refresh)
                }
            }
        }

        // Single view follows the same rule: the stream is retuned only when url or altUrl
        // changed.
        if (model.mv == null) {
            val current = model.current
            if (current != null) {
                val fresh = byId[current.id]
                model.removedFromPlaylist = fresh == null
                if (fresh != null && fresh != current) {
                    model.current = fresh
                    if (fresh.url != current.url || fresh.altUrl != current.altUrl) {
                        model.tune(fresh, group = null)
                    }
                }
            }
        }

        // Only later catalogs reach this point; the first-entry paths return earlier.
        reconcileBrowser(model)
    }

    LaunchedEffect(model.bannerTick, model.previewChannel) {
        model.runBannerTimer()
    }

    LaunchedEffect(model.hintUntil) {
        model.expireHint()
    }

    LaunchedEffect(model.toastId) {
        model.expireToast()
    }

    LaunchedEffect(model.numBuf) {
        model.commitNumBuf()
    }

    LaunchedEffect(model.main.playGen) {
        model.onPlayGen()
    }

    LaunchedEffect(model.current?.id, model.main.playerReady, model.mv == null) {
        model.watchPlayback()
    }

    // Freeze the recent list while it is being browsed or zapped through.
    LaunchedEffect(model.settledGroup, model.zapGroup, model.surfaceState) {
        // The snapshot is taken only when none exists, so it stays fixed until neither condition
        // holds.
        if (model.settledGroup == "Recent" && model.surfaceState == IptvSurface.Browser
            || model.zapGroup == "Recent"
        ) {
            if (model.recentSnapshot == null) {
                model.recentSnapshot = model.recentIds
            }
        } else {
            model.recentSnapshot = null
        }
    }

    LaunchedEffect(model.bGroupIdx, model.groupRows) {
        model.settleGroup()
    }

    LaunchedEffect(model.groupRows) {
        reconcileBrowser(model)
    }

    GuideEffects(model)
    SearchEffects(model)
    SportsEffects(model)
    SettingsEffects(model)
    DescriptionEffects(model)
}

@Composable
private fun IptvLayers(model: IptvModel) {
    // Multiview takes over the whole screen.
    val mv = model.mv

    // Multiview returns early, so the player view, modal, numeric-entry and multiview-entry layers
    // are not composed; only the toast layer stays.
    if (mv != null) {
        IptvMultiviewLayers(model, mv)
        IptvToastLayer(model)

        return
    }

    // The split layout needs both the Guide surface and a Ready phase; the sideways shift applies
    // only when gSide is also set.
    val guideSplit = model.surfaceState == IptvSurface.Guide
            && model.phase is IptvPhase.Ready
    val guideSplitShift = iptvGuideShift(shown = guideSplit && model.gSide)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Player surface: full screen, or the guide's preview slot
        val main = model.main
        // The factory runs once per view and sets the player only there, so key(main) rebuilds the
        // PlayerView whenever the main stream object changes.
        key(main) {
            AndroidView(
                factory = { c ->
                    PlayerView(c).apply {
                        useController = false
                        isFocusable = false
                        isFocusableInTouchMode = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                        // With this false, the last video frame is cleared when the player resets
                        // instead of staying on screen.
                        setKeepContentOnPlayerReset(false)
                        player = main.player
                    }
                },
                modifier = if (guideSplit) {
                    Modifier
                        .align(Alignment.TopStart)
                        .offset(guideSplitShift)
                        .padding(top = IPTV_PREVIEW_Y, start = IPTV_PREVIEW_X)
                        .size(IPTV_PREVIEW_W, IPTV_PREVIEW_H)
                        .clip(RoundedCornerShape(IptvRadius.panel))
                } else {
                    Modifier.fillMaxSize()
                }
            )
        }
    }

    if (model.phase is IptvPhase.Ready) {
        IptvReadyLayers(model)
    } else {
        IptvPhaseLayers(model)
    }

    // Settings and link screens are reachable before the playlist is ready
    if (model.phase !is IptvPhase.Ready && model.surfaceState == IptvSurface.Settings) {
        IptvSettings(model)
    }

    if (model.phase !is IptvPhase.Ready && model.surfaceState == IptvSurface.Link) {
        IptvLinkScreen(model)
    }

    // Later calls draw over earlier ones in the enclosing Box, so the modal, multiview entry,
    // numeric entry and toast sit above every surface.
    IptvModalLayer(model)

    val mvEntry = model.mvEntry
    if (mvEntry != null) MvEntryLayer(model, mvEntry)

    IptvNumericEntry(model)
    IptvToastLayer(model)
}

@Composable
private fun IptvReadyLayers(model: IptvModel) {
    when (model.surfaceState) {
        IptvSurface.Browser -> IptvChannelOverlay(model)
        IptvSurface.Guide -> IptvGuide(model)
        IptvSurface.Search -> IptvSearch(model)
        IptvSurface.Settings -> IptvSettings(model)
        IptvSurface.Categories -> IptvCategories(model)
        IptvSurface.Languages -> IptvLanguages(model)
        IptvSurface.Link -> IptvLinkScreen(model)
        IptvSurface.Sports -> IptvSports(model)
        IptvSurface.Watching -> IptvWatchingLayer(model)
    }
}

/** Number key → digit, covering both the number row and the numpad. */
internal fun iptvDigitOf(key: Key): Char? {
    // Any key that is not a digit gives null.
    return when (key) {
        Key.Zero, Key.NumPad0 -> '0'
        Key.One, Key.NumPad1 -> '1'
        Key.Two, Key.NumPad2 -> '2'
        Key.Three, Key.NumPad3 -> '3'
        Key.Four, Key.NumPad4 -> '4'
        Key.Five, Key.NumPad5 -> '5'
        Key.Six, Key.NumPad6 -> '6'
        Key.Seven, Key.NumPad7 -> '7'
        Key.Eight, Key.NumPad8 -> '8'
        Key.Nine, Key.NumPad9 -> '9'
        else -> null
    }
}

// Formats epoch seconds as HH:mm.
internal fun iptvHm(ts: Long): String {
    // Seconds are turned into milliseconds; for example, 3600 is one hour past the epoch, shown in
    // the device's time zone.
    return iptvTimeFmt.format(Date(ts * 1000))
}

// True for the remote's OK and Enter keys.
internal fun iptvIsOk(key: Key): Boolean {
    return key == Key.DirectionCenter || key == Key.Enter
            || key == Key.NumPadEnter
}

/**
 * The pattern uses the default locale and time zone that are current when this is first
 * initialised.
 */
private val iptvTimeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

/**
 * Releases the model's players when the screen leaves composition or the model is replaced: the
 * pending guide tune is dropped, multiview (if open) is ended and its slots and queue released,
 * then the queued streams, and the main stream last.
 */
fun IptvModel.dispose() {
    val model = this
    val releaseQueue = model.releaseQueue
    // The pending guide tune is dropped first, so nothing tunes onto a player that is about to be
    // released.
    model.guideTunes.pending = null
    val mv = model.mv
    if (mv != null) {
        val m = mv.m
        val mvReleaseQueue = m.releaseQueue
        // Marking multiview over and cancelling its jobs comes before the callbacks are detached
        // and the slots released.
        mv.over = true
        mv.cancelJobs()
        // Detach the slots' callbacks before releasing them
        for (stream in mv.st.slots) {
            stream.onReady = {}
            stream.onFailed = { _, _ -> }
            stream.retryStart = null
        }
        for (stream in mv.st.slots) {
            // The main stream is skipped here because it is released once, at the very end.
            if (stream != m.main) {
                stream.release()
            }
        }
        // Each queue is walked over a copy and cleared only afterwards.
        for (stream in mvReleaseQueue.toList()) {
            stream.release()
        }
        mvReleaseQueue.clear()
    }
    for (stream in releaseQueue.toList()) {
        stream.release()
    }
    releaseQueue.clear()
    // The main player goes last, after every other stream has been released.
    model.main.release()
}
