/*
 * Runs the classic Live TV screen as one composable that owns all of its state as remembered
 * holders and hands those holders to helper effects and handlers. On each recomposition it derives
 * the visible channels, the group row, the list, zap and guide channel lists and the settings rows
 * from the Ready lineup and the category preferences. Launched effects keyed on the lineup, the
 * source generation, the number buffer, the overlay and the query run loading, guide, live-event,
 * zapping and search work. The key handler and BackHandler receive the same holders and change
 * them. A single remembered ExoPlayer draws into a PlayerView, is stopped on ON_STOP and is
 * released when the screen leaves composition.
 */
package au.melnerix.tv

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale

/**
 * The old looks' Live TV screen (Classic and Aurum): full-screen playback of the lineup's channels with the
 * banner, number entry and the list, guide, search, settings, categories and link overlays over it. The keys
 * go to [IptvScreenKeyHandler], Back to [IptvAurumOverlayAction]; [onExit] leaves the screen.
 */
@Composable
fun IptvScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // the stored account session gives the token and the per-account preferences
    val account = remember { context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE) }
    // The token and user_id are read once and remembered, so a change to the stored account is not
    // seen while this composition lives.
    val token = remember { account.getString("token", null) }
    val prefs = remember { IptvPrefs(context, account.getString("user_id", null)) }
    // The player is remembered for the life of the composition; the DisposableEffect keyed on it
    // releases it when the screen is disposed.
    val player = remember { ExoPlayer.Builder(context).build() }
    val rootFocus = remember { FocusRequester() }

    // Only Ready carries a lineup; while Loading or Error the channel lists derived below are
    // empty and the phase's message is drawn over the black player.
    val phase = remember { mutableStateOf<IptvPhaseAurum>(IptvPhaseAurum.Loading) }
    val overlay = remember { mutableStateOf(OverlayAurum.None) }
    val switching = remember { mutableStateOf(false) }
    // Bumping reloadToken restarts the load effect. Bumping sourceGen restarts the guide and
    // live-event loops and is handed to the guide detail fetch.
    val reloadToken = remember { mutableIntStateOf(0) }
    val sourceGen = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf<IptvStatus?>(null) }
    val link = remember { mutableStateOf<IptvLink?>(null) }
    val linkError = remember { mutableStateOf<String?>(null) }
    // linkAttempt keys the key() block around IptvAurumScreenLoop, so changing it recreates that
    // loop from scratch.
    val linkAttempt = remember { mutableIntStateOf(0) }

    val current = remember { mutableStateOf<IptvChannel?>(null) }
    val previous = remember { mutableStateOf<IptvChannel?>(null) }
    // ON_STOP bumps playGen, and a scheduled retry is given the value it had when it was queued
    // together with the live holder.
    val playGen = remember { mutableIntStateOf(0) }
    val playError = remember { mutableStateOf<String?>(null) }
    val attempt = remember { mutableIntStateOf(0) }
    val useAlt = remember { mutableStateOf(false) }
    val forceHls = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(false) }
    // Wall-clock milliseconds; the banner is drawn only while this lies in the future.
    val bannerUntil = remember { mutableLongStateOf(0L) }
    // Passed as "now" to the banner, list and search, which compare it with programme start and
    // end times in seconds.
    val clock = remember { mutableLongStateOf(OdFocus.iptvNow()) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Typed channel digits: shown top-right while non-empty, and each change restarts the number
    // effect.
    val numBuf = remember { mutableStateOf("") }
    val okDownAt = remember { mutableLongStateOf(0L) }
    val leaveAsk = remember { mutableStateOf(false) }
    // 0 is Stay and 1 is Leave in the leave dialog.
    val leaveSel = remember { mutableIntStateOf(0) }

    val guide = remember { mutableStateOf<Map<String, List<IptvProgram>>>(emptyMap()) }
    val guideDetail = remember { mutableStateOf<Pair<String, List<IptvProgram>>?>(null) }
    val liveEvents = remember { mutableStateOf<List<IptvLiveEvent>>(emptyList()) }
    val favourites = remember { mutableStateOf(prefs.getFavourites()) }
    // The saved zap group, or "All Channels" when none is stored.
    val zapGroup = remember { mutableStateOf(prefs.p.getString("group", null) ?: "All Channels") }
    val categoriesOptIn = remember { mutableStateOf(prefs.p.getBoolean("categories_opt_in", false)) }
    // toSet copies the stored set, because the set that getStringSet returns must not be changed.
    val explicitCategories = remember { mutableStateOf(prefs.p.getStringSet("shown_categories", emptySet())?.toSet() ?: emptySet()) }
    val hiddenCategories = remember { mutableStateOf(prefs.p.getStringSet("hidden_categories", emptySet())?.toSet() ?: emptySet()) }

    val sportsOpen = remember { mutableStateOf(false) }
    val listGroupIdx = remember { mutableIntStateOf(0) }
    val settledGroup = remember { mutableStateOf<String?>(null) }
    val listChanIdx = remember { mutableIntStateOf(0) }
    val listInChannels = remember { mutableStateOf(false) }
    // A plain map, not snapshot state, so writing to it never triggers a recomposition.
    val groupPos = remember { mutableMapOf<String, Int>() }
    val guideRow = remember { mutableIntStateOf(0) }
    val guideFocusT = remember { mutableLongStateOf(0L) }
    // The guide shows the window from guideStart to guideStart + GUIDE_SPAN, and guideFocusT is
    // the focused moment inside it.
    val guideStart = remember { mutableLongStateOf(0L) }
    val settingsIdx = remember { mutableIntStateOf(0) }
    val categoriesIdx = remember { mutableIntStateOf(0) }
    val removeArmed = remember { mutableStateOf(false) }
    val searchFrom = remember { mutableStateOf(false) }
    val searchInResults = remember { mutableStateOf(false) }
    val resIdx = remember { mutableIntStateOf(0) }
    // Keyboard focus starts on row 1, unit 0. kbUnit counts sixths of a row, and OdFocus.iptvKbKey
    // turns it into a key index for rows that have fewer, wider keys.
    val kbRow = remember { mutableIntStateOf(1) }
    val kbUnit = remember { mutableIntStateOf(0) }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<IptvChannel>>(emptyList()) }

    // a spoken query fills the search box (upper-cased, at most 40 characters)
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        runCatching { rootFocus.requestFocus() }
        // The first recognised phrase from the speech result is used; a cancelled or empty result
        // leaves the query unchanged.
        val spoken = result.data?.getStringArrayListExtra("android.speech.extra.RESULTS")?.firstOrNull()?.trim()
        if (spoken != null && spoken.isNotBlank()) {
            // Upper-casing with Locale.ROOT keeps letters the same whatever the device language
            // is.
            searchQuery.value = spoken.uppercase(Locale.ROOT).take(40)
            // Focus goes back to the keyboard, since the results list is about to change.
            searchInResults.value = false
        }
    }

    // ---- what the lineup gives ----
    val lineup = (phase.value as? IptvPhaseAurum.Ready)?.lineup
    val channels: List<IptvChannel> = lineup?.channels ?: emptyList()
    // Keyed on the lineup, so it is rebuilt only when a new lineup arrives; groups keep the order
    // of their first channel.
    val categoryRows = remember(lineup) { channels.map { it.group }.distinct() }
    val visibleChannels = channels.filter { categoryShown(categoriesOptIn, explicitCategories, hiddenCategories, it.group) }
    val liveNow = liveEvents.value.filter { it.live }
    val visibleIds = visibleChannels.map { it.id }.toSet()
    // Only events on channels whose category is shown count, so hidden categories add nothing to
    // the sport counts.
    val visibleLive = liveNow.filter { it.channelId in visibleIds }
    val visibleSportCounts: Map<String, Int> = IptvAurumSportGrouping(visibleLive).eachCount()
    // sortedByDescending is stable, so sports with equal counts keep the order eachCount gave
    // them.
    val sportCounts = visibleSportCounts.map { InFocusGroup(it.key, it.value) }.sortedByDescending { it.count }
    // Visible channels that carry at least one live event, keyed by id: for example, two live
    // events on one channel give that channel a single entry.
    val liveById: Map<String, IptvChannel> = visibleChannels.filter { ch -> visibleLive.any { it.channelId == ch.id } }.associateBy { it.id }
    val visibleLiveChannels = liveById.values.toList()
    // The sport entries are added after the provider groups, so a sport with the same name as a
    // group replaces that group's list in this map.
    val visibleProviderChannels: Map<String, List<IptvChannel>> = visibleChannels.groupBy { it.group } +
        sportCounts.associate { sc -> sc.sport to visibleChannels.filter { ch -> visibleLive.any { it.channelId == ch.id && it.sport == sc.sport } } }
    // Sport names join the group row only while the Live Sports section is open.
    val groupsSportSet = if (sportsOpen.value) sportCounts.map { it.sport }.toSet() else emptySet()
    val groups: List<String> = listOf("\u0000search", "\u0000guide", "Favourites", "All Channels") +
        (if (sportCounts.isNotEmpty()) listOf("Live Sports") else emptyList()) + groupsSportSet +
        visibleChannels.map { it.group }.distinct() + "\u0000settings"
    // An index past the end, such as after the group row shrinks, gives "" rather than throwing.
    val listGroup = groups.getOrElse(listGroupIdx.intValue) { "" }
    val listChannels = channelsIn(visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, listGroup)
    // When the saved zap group yields no channels, for example because its category is now hidden,
    // zapping falls back to every visible channel.
    val zapList = channelsIn(visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, zapGroup.value)
        .ifEmpty { visibleChannels }
    val guideChannels = zapList
    // Same order as visibleChannels, so result positions map straight back to channels.
    val searchIndex = visibleChannels.map { iptvNorm(it.display) }
    // The first login that is not active, if any. It adds a "Switch to" row at the top, which
    // moves every other settings row down by one.
    val standby = status.value?.logins?.firstOrNull { !it.active }
    val settingsItems = ArrayList<String>().apply {
        standby?.let { add("Switch to ${it.label}") }
        add("Link a playlist")
        add("Refresh channels")
        // Removing needs two presses of OK; leaving Settings disarms it again.
        add(if (removeArmed.value) "Press OK again to remove" else "Remove playlist")
        add("Categories")
        add("Switch to the new look")
    }
    // The listener and the lifecycle observer are created once and read this holder, so rewriting
    // it on every recomposition gives them the current lineup's start callback.
    val startLatest = remember { mutableStateOf<(IptvChannel) -> Unit>({}) }
    if (lineup != null) startLatest.value = IptvAurumStartLatestCallback(lineup, player, context, useAlt, forceHls)

    // ---- loops ----
    LaunchedEffect(reloadToken.intValue) { loadAurumPhase(token, phase, switching, overlay) }
    // Both loops restart when the lineup changes or when sourceGen is bumped.
    LaunchedEffect(lineup, sourceGen.intValue) { guideLoopAurum(lineup, token, sourceGen, guide) }
    LaunchedEffect(lineup, sourceGen.intValue) { liveEventsLoopAurum(lineup, token, sourceGen, liveEvents) }
    // Keyed only on the lineup, so the lists captured here stay as they were when the lineup
    // arrived; the holders it receives still show later writes.
    LaunchedEffect(lineup) {
        IptvAurumZapEffect(lineup, channels, zapList, prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, player, context, bannerUntil, overlay, 0)(this)
    }
    // Every digit restarts this effect and cancels the run begun by the previous digit.
    LaunchedEffect(numBuf.value) {
        IptvAurumNumberEffect(channels, numBuf, prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, toast, 0)(this)
    }
    LaunchedEffect(Unit) { IptvScreenClockTicker(clock, 0).run() }
    LaunchedEffect(bannerUntil.longValue) { IptvScreenClockTicker(bannerUntil, 1).run() }
    // The toast is cleared 3 seconds after it is set. A different message restarts the delay;
    // setting the same text again changes no key and does not.
    LaunchedEffect(toast.value) { if (toast.value != null) { kotlinx.coroutines.delay(3000); toast.value = null } }
    // Re-run on each clock tick and whenever the overlay changes.
    LaunchedEffect(clock.longValue, overlay.value) { guideFollowAurum(overlay, guideFocusT, clock, guideStart) }
    LaunchedEffect(guideRow.intValue, overlay.value, guideChannels) { guideDetailAurum(guideChannels, token, guideRow, overlay, guideDetail, sourceGen) }
    LaunchedEffect(searchQuery.value, visibleChannels) { aurumSearchUpdate(searchQuery, searchResults, guide, clock, visibleChannels, searchIndex) }
    // Any overlay other than Settings disarms the pending remove.
    LaunchedEffect(overlay.value) { if (overlay.value != OverlayAurum.Settings) removeArmed.value = false }
    LaunchedEffect(Unit) { requestRootFocusAurum(rootFocus) }
    // OK on a link error asks for a new code
    key(linkAttempt.intValue) {
        // key() discards this loop's remembered state and effects and starts it again whenever
        // linkAttempt changes.
        IptvAurumScreenLoop(token, overlay, link, linkError, current, reloadToken, settingsIdx, sourceGen, status)
    }

    // ---- player ----
    DisposableEffect(player) {
        // The trailing lambda schedules a retry: it counts the attempt and launches
        // IptvAurumRetryLater in the screen's scope.
        val listener = IptvPlayerListener(buffering, playError, current, started, startLatest, forceHls, useAlt, attempt, playGen, player, scope) { sc, gen, att, st, cur, latest, ch ->
            att.intValue++
            val at = gen.intValue
            sc.launch { IptvAurumRetryLater(at, ch, st, gen, cur, latest)(this) }
        }
        player.addListener(listener)
        // The listener is removed before release; the player cannot be used after release, and the
        // key never changes, so this runs only when the screen leaves.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Stopped while the activity is in the background; back in front, the channel starts again.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    started.value = false
                    // The generation moves on before the stop, so a retry queued earlier holds an
                    // older value than the live one.
                    playGen.intValue++
                    player.stop()
                }
                Lifecycle.Event.ON_START -> {
                    started.value = true
                    // Restarts the channel that was playing through the newest start callback;
                    // nothing starts if no channel was chosen.
                    current.value?.let { startLatest.value(it) }
                }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Back goes to IptvAurumOverlayAction with the same derived lists the key handler sees.
    BackHandler {
        IptvAurumOverlayAction(lineup, onExit, leaveAsk, overlay, groups, visibleSportCounts, sportCounts, groupPos, zapGroup, categoriesOptIn,
            explicitCategories, hiddenCategories, sportsOpen, listGroupIdx, settledGroup, visibleLiveChannels, groupsSportSet, channels,
            visibleChannels, visibleProviderChannels, liveById, favourites, current, listChanIdx, listInChannels, leaveSel)()
    }

    // Rebuilt on every recomposition, so key presses always act on the values from the latest
    // composition.
    val keys = IptvScreenKeyHandler(
        onExit, lineup, listGroup, listChannels, guideChannels, groups, groupPos, categoryRows, settingsItems, leaveAsk, leaveSel,
        overlay, okDownAt, reloadToken, playError, current, prefs, previous, playGen, attempt, useAlt, forceHls, player, context,
        bannerUntil, visibleSportCounts, sportCounts, zapGroup, categoriesOptIn, explicitCategories, hiddenCategories, sportsOpen,
        listGroupIdx, settledGroup, visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById,
        favourites, listChanIdx, listInChannels, searchFrom, searchInResults, resIdx, guideRow, guideFocusT, guideStart, toast, guide,
        categoriesIdx, settingsIdx, standby, token, scope, switching, sourceGen, status, guideDetail, liveEvents, removeArmed, started,
        linkError, linkAttempt, kbRow, kbUnit, voiceLauncher, searchQuery, searchResults, numBuf, zapList,
    )

    // The root box takes focus so that remote key events reach the handler, and onKeyEvent reports
    // whether the handler consumed the key.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus).focusable().onKeyEvent { keys(it) },
    ) {
        // The built-in controller is turned off; the screen draws its own overlays and handles
        // every key.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize(),
        )
        // loading, errors and the playing channel's trouble
        val message = when (val p = phase.value) {
            IptvPhaseAurum.Loading -> "Loading your channels..."
            is IptvPhaseAurum.Error -> p.message
            else -> playError.value ?: if (buffering.value) "Tuning..." else null
        }
        // Status text is hidden while any overlay is open.
        if (message != null && overlay.value == OverlayAurum.None) {
            Text(message, color = AurumColors.ink, fontSize = 18.sp, modifier = Modifier.align(Alignment.Center).padding(24.dp))
        }
        val ch = current.value
        // The time is read during composition, so the banner disappears on the first recomposition
        // after bannerUntil has passed.
        if (ch != null && overlay.value == OverlayAurum.None && bannerUntil.longValue > System.currentTimeMillis()) {
            IptvScreenBanner(ch, guide.value[ch.id], clock.longValue, Modifier.align(Alignment.BottomCenter))
        }
        if (numBuf.value.isNotEmpty()) {
            Text(numBuf.value, color = AurumColors.gold, fontSize = 40.sp, modifier = Modifier.align(Alignment.TopEnd).padding(32.dp))
        }
        when (overlay.value) {
            OverlayAurum.None -> {}
            OverlayAurum.List -> IptvScreenList(groups, listGroupIdx.intValue, listChannels, listChanIdx.intValue, listInChannels.value,
                favourites.value, current.value, visibleSportCounts, guide.value, clock.longValue)
            OverlayAurum.Guide -> IptvScreenGuide(guideChannels, guide.value, guideDetail.value, guideRow.intValue, guideFocusT.longValue,
                guideStart.longValue, current.value)
            OverlayAurum.Settings -> SettingsPanel(status.value, settingsItems, settingsIdx.intValue)
            OverlayAurum.Categories -> IptvScreenMenu("Categories",
                listOf("Hide all", "Show all") + categoryRows.map {
                    (if (categoryShown(categoriesOptIn, explicitCategories, hiddenCategories, it)) "[x] " else "[ ] ") + it
                }, categoriesIdx.intValue)
            OverlayAurum.Link -> IptvScreenMenu("Link a playlist", when {
                // An error takes priority over both the pending state and the code.
                linkError.value != null -> listOf(linkError.value!!, "Press OK to try again")
                link.value == null -> listOf("Getting a code...")
                else -> listOf("Go to ${link.value!!.url}", "and enter ${link.value!!.code}")
            }, -1)
            OverlayAurum.Search -> IptvScreenSearch(searchQuery.value, kbRow.intValue, kbUnit.intValue, searchInResults.value,
                searchResults.value, resIdx.intValue)
        }
        toast.value?.let {
            Text(it, color = AurumColors.ink, fontSize = 16.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                .background(AurumColors.surface200, RoundedCornerShape(AurumRadius.radiusMd.dp)).padding(horizontal = 16.dp, vertical = 8.dp))
        }
        // Drawn last, so the leave dialog sits above every overlay and the toast.
        if (leaveAsk.value) {
            Column(
                Modifier.align(Alignment.Center).background(AurumColors.surface100, RoundedCornerShape(AurumRadius.radiusLg.dp)).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Leave Live TV?", color = AurumColors.ink, fontSize = 20.sp)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    IptvScreenChip("Stay", leaveSel.intValue == 0)
                    IptvScreenChip("Leave", leaveSel.intValue == 1)
                }
            }
        }
    }
}

/** A label, inverted when focused. */
@Composable
private fun IptvScreenChip(text: String, focused: Boolean, modifier: Modifier = Modifier) {
    Text(
        text, color = if (focused) AurumColors.onGold else AurumColors.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = modifier.background(if (focused) AurumColors.gold else AurumColors.surface200, RoundedCornerShape(AurumRadius.radiusMd.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * t is in seconds and is multiplied by 1000 for Date; the formatted time is lower-cased in the
 * default locale.
 */
private fun hm(t: Long): String = timeAmPmFmt.format(Date(t * 1000)).lowercase(Locale.getDefault())

/** The banner: number, name, what is on now (times in seconds) and what comes next. */
@Composable
private fun IptvScreenBanner(ch: IptvChannel, programs: List<IptvProgram>?, now: Long, modifier: Modifier) {
    val on = iptvAt(now, programs)
    // The next programme is the one airing when the current one ends, so there is no "Next" line
    // when nothing is found for now.
    val next = on?.let { iptvAt(it.end, programs) }
    Column(modifier.fillMaxWidth().background(AurumColors.scrim).padding(horizontal = 32.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${ch.num}", color = AurumColors.gold, fontSize = 22.sp)
            Spacer(Modifier.width(12.dp))
            Text(ch.display, color = AurumColors.ink, fontSize = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(on?.let { "${hm(it.start)} - ${hm(it.end)}  ${it.title}" } ?: "No guide for this channel", color = AurumColors.ink, fontSize = 16.sp, maxLines = 1)
        next?.let { Text("Next  ${hm(it.start)}  ${it.title}", color = AurumColors.inkMuted, fontSize = 14.sp, maxLines = 1) }
    }
}

/** The channel list: the group row over a 4-wide grid of the group's channels. */
@Composable
private fun IptvScreenList(
    groups: List<String>, groupIdx: Int, channels: List<IptvChannel>, chanIdx: Int, inChannels: Boolean, favourites: Set<String>,
    current: IptvChannel?, sportCounts: Map<String, Int>, guide: Map<String, List<IptvProgram>>, now: Long,
) {
    Column(Modifier.fillMaxSize().background(AurumColors.scrim).padding(horizontal = AurumSpace.safeX.dp, vertical = AurumSpace.safeY.dp)) {
        // the group row scrolls with the focused group kept in view
        val first = (groupIdx - 2).coerceIn(0, maxOf(0, groups.size - 6))
        Row(horizontalArrangement = Arrangement.spacedBy(AurumSpace.space4.dp)) {
            groups.drop(first).take(6).forEachIndexed { i, g ->
                val label = when (g) {
                    "\u0000search" -> "Search"; "\u0000guide" -> "Guide"; "\u0000settings" -> "Settings"
                    else -> sportCounts[g]?.let { "$g ($it)" } ?: g
                }
                // The chip is highlighted only while focus is in the group row, not in the grid.
                IptvScreenChip(label, first + i == groupIdx && !inChannels)
            }
        }
        Spacer(Modifier.height(AurumSpace.space8.dp))
        // the grid shows three rows of four around the focus
        val top = (chanIdx / 4 - 1).coerceAtLeast(0) * 4
        channels.drop(top).take(12).chunked(4).forEachIndexed { r, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(AurumSpace.space4.dp), modifier = Modifier.padding(bottom = AurumSpace.space4.dp)) {
                row.forEachIndexed { c, ch ->
                    val focused = inChannels && top + r * 4 + c == chanIdx
                    Column(
                        Modifier.width(200.dp).background(if (focused) AurumColors.surface300 else AurumColors.surface100, RoundedCornerShape(AurumRadius.radiusMd.dp))
                            .border(1.dp, if (focused) AurumColors.gold else if (ch.id == current?.id) AurumColors.live else AurumColors.line, RoundedCornerShape(AurumRadius.radiusMd.dp))
                            .padding(AurumSpace.space6.dp),
                    ) {
                        Text((if (ch.id in favourites) "* " else "") + "${ch.num}  ${ch.display}", color = AurumColors.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(iptvAt(now, guide[ch.id])?.title ?: "", color = AurumColors.inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // This is shown only once focus has moved into an empty grid.
        if (inChannels && channels.isEmpty()) Text("No channels here", color = AurumColors.inkMuted, fontSize = 14.sp)
    }
}

/** The guide: one row per channel, the programmes in the window from [start] sized by their share of it. */
@Composable
private fun IptvScreenGuide(
    channels: List<IptvChannel>, guide: Map<String, List<IptvProgram>>, detail: Pair<String, List<IptvProgram>>?, row: Int, focusT: Long,
    start: Long, current: IptvChannel?,
) {
    val end = start + GUIDE_SPAN
    Column(Modifier.fillMaxSize().background(AurumColors.surface000).padding(horizontal = AurumSpace.safeX.dp, vertical = AurumSpace.safeY.dp)) {
        val ch = channels.getOrNull(row)
        // the focused row's programmes: the detail fetch when it is this channel's, else the shared guide
        val focusedPrograms = if (ch != null && detail?.first == ch.id) detail.second else ch?.let { guide[it.id] }
        val at = iptvAt(focusT, focusedPrograms)
        Text(at?.title ?: ch?.display ?: "", color = AurumColors.ink, fontSize = 20.sp, maxLines = 1)
        Text(at?.let { "${hm(it.start)} - ${hm(it.end)}  ${it.desc ?: ""}" } ?: "", color = AurumColors.inkMuted, fontSize = 13.sp, maxLines = 2)
        Spacer(Modifier.height(AurumSpace.space8.dp))
        Row {
            Spacer(Modifier.width(180.dp))
            // Three time labels, 240dp each, sit above the 720dp programme track at the window
            // start, +30 minutes and +60 minutes.
            listOf(start, start + 1800, start + 3600).forEach { Text(hm(it), color = AurumColors.inkMuted, fontSize = 11.sp, modifier = Modifier.width(240.dp)) }
        }
        // Seven rows are shown with the focused row fourth: row 10 of 30 channels shows rows 7 to
        // 13, while rows 0 to 3 start at 0.
        val first = (row - 3).coerceIn(0, maxOf(0, channels.size - 7))
        channels.drop(first).take(7).forEachIndexed { i, c ->
            val focusedRow = first + i == row
            // Keeps programmes that overlap the window at all, including those that started before
            // it or run past its end.
            val programs = (if (detail?.first == c.id) detail.second else guide[c.id]).orEmpty().filter { it.end > start && it.start < end }
            Row(Modifier.height(40.dp).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${c.num}  ${c.display}", color = if (c.id == current?.id) AurumColors.gold else AurumColors.ink, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(180.dp))
                if (programs.isEmpty()) {
                    IptvScreenChip("No guide", focusedRow, Modifier.width(720.dp))
                }
                programs.forEach { p ->
                    val w = (minOf(p.end, end) - maxOf(p.start, start)) * 720f / GUIDE_SPAN
                    // On the focused row, the programme containing guideFocusT is highlighted,
                    // with the end time excluded.
                    IptvScreenChip(p.title, focusedRow && focusT >= p.start && focusT < p.end, Modifier.width(w.dp))
                }
            }
        }
    }
}

/** A titled column of rows, [index] focused (-1: none). */
@Composable
private fun IptvScreenMenu(title: String, rows: List<String>, index: Int) {
    Column(Modifier.fillMaxSize().background(AurumColors.scrim).padding(horizontal = AurumSpace.safeX.dp, vertical = AurumSpace.safeY.dp)) {
        Text(title, color = AurumColors.gold, fontSize = 22.sp)
        Spacer(Modifier.height(AurumSpace.space8.dp))
        // Nine rows are shown with the focus fifth; with index -1 the window starts at the top.
        val first = (index - 4).coerceIn(0, maxOf(0, rows.size - 9))
        rows.drop(first).take(9).forEachIndexed { i, r ->
            IptvScreenChip(r, first + i == index, Modifier.padding(bottom = AurumSpace.space4.dp))
        }
    }
}

/** The settings overlay: the account's playlist status over the settings rows. */
@Composable
fun SettingsPanel(status: IptvStatus?, items: List<String>, index: Int) {
    // A blank line until the status arrives; otherwise it shows the label, channel count, any
    // error and the refresh state.
    val line = when {
        status == null -> ""
        !status.configured -> "No playlist linked"
        else -> "${status.label ?: "Playlist"} - ${status.channelCount} channels" + (status.error?.let { " - $it" } ?: "") +
            (if (status.refreshing) " - refreshing" else "")
    }
    IptvScreenMenu("Settings   $line", items, index)
}

/** The search overlay: the query, the keyboard (each row 6 units wide) and the results. */
@Composable
private fun IptvScreenSearch(query: String, kbRow: Int, kbUnit: Int, inResults: Boolean, results: List<IptvChannel>, resIdx: Int) {
    Row(Modifier.fillMaxSize().background(AurumColors.surface000).padding(horizontal = AurumSpace.safeX.dp, vertical = AurumSpace.safeY.dp)) {
        Column(Modifier.width(360.dp)) {
            Text(query.ifEmpty { "Search channels" }, color = if (query.isEmpty()) AurumColors.inkMuted else AurumColors.ink, fontSize = 18.sp)
            Spacer(Modifier.height(AurumSpace.space6.dp))
            KB_ROWS.forEachIndexed { r, keys ->
                Row(Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    keys.forEachIndexed { k, key ->
                        val span = 6 / keys.size
                        // The VOICE key is labelled "Speak to search".
                        IptvScreenChip(if (key == "VOICE") "Speak to search" else key,
                            !inResults && r == kbRow && OdFocus.iptvKbKey(kbUnit, keys) == k, Modifier.width((52 * span + 4 * (span - 1)).dp))
                    }
                }
            }
        }
        Spacer(Modifier.width(AurumSpace.space12.dp))
        Column(Modifier.fillMaxWidth()) {
            // Ten results are shown with the focus fifth, clamped so the list never scrolls past
            // its end.
            val first = (resIdx - 4).coerceIn(0, maxOf(0, results.size - 10))
            results.drop(first).take(10).forEachIndexed { i, ch ->
                IptvScreenChip("${ch.num}  ${ch.display}", inResults && first + i == resIdx, Modifier.padding(bottom = 4.dp))
            }
        }
    }
}
