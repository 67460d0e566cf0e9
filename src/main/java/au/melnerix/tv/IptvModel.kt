/*
 * Holds the whole state of the IPTV screen as Compose snapshot state and turns remote-key actions
 * into changes of it. Key handlers call handleBack, runOk, watchZap and heldStep; handleBack and
 * runOkPress both deal with an open entry sheet, a typed number, a modal and a non-ready load
 * phase before acting on the surface. Playback goes through tune, which commits the zap group and
 * starts the main IptvStream; onStreamReady then calls recordPlayed, which saves recent channels
 * and the recall pair only once a stream proves it plays. Index and guide work carry generation
 * counters (wantedGen, guideStore.generation) that sourceChanged bumps, so results started for an
 * older source are dropped when they finish. Leaf surfaces record their return point with
 * navigateTo and go back through backToCaller.
 */
package au.melnerix.tv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import au.melnerix.tv.OdFocus.mvStartNow
import au.melnerix.tv.OdFocus.sportEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import java.net.URLDecoder

// The screen model: every piece of UI state lives here as snapshot state, plus
// the few long-lived plain objects (jobs, focus requesters, key timing).
class IptvModel(
    val context: Context,
    val scope: CoroutineScope,
    val token: String?,
    val prefs: IptvPrefs,
    val onExit: () -> Unit,
    val devMode: IptvDevMode,
    wakeMain: () -> Unit,
) {
    /**
     * Load phase; non-Ready phases change what back and OK do, and lineup is only readable while
     * it is Ready.
     */
    var phase by mutableStateOf<IptvPhase>(IptvPhase.Loading)
    /**
     * Bumped to ask for a reload: the Retry button of a failed load and dev-mode refreshChannels
     * both increment it.
     */
    var reloadToken by mutableIntStateOf(0)

    /**
     * Channel index built by syncWanted; null until built and again after sourceChanged, which
     * makes commitNumber do nothing and eligible return false.
     */
    var index by mutableStateOf<IptvIndex?>(null)
    var catalog by mutableStateOf<IptvCatalog?>(null)
    var catalogFor by mutableStateOf<IptvIndex?>(null)
    /**
     * The lineup object the index was built from; syncWanted compares it by identity to skip a
     * rebuild.
     */
    var indexLineup by mutableStateOf<IptvLineup?>(null)

    // The lineup generation builds are committed under, and the one wanted now.
    var indexGen by mutableIntStateOf(0)
    var wantedGen by mutableIntStateOf(0)

    /**
     * Programme store shared with the merge worker; in this code its map and generation are only
     * changed while holding guideStore.lock.
     */
    val guideStore = IptvGuideStore()
    /**
     * Bumped after every merge and on sourceChanged so readers of guide data can notice that the
     * store changed.
     */
    var guideVersion by mutableIntStateOf(0)

    // Per-channel guide lookup: guide[id] is the channel's stored programmes.
    val guide: IptvGuideStore get() = guideStore

    var lineupGen by mutableIntStateOf(0)

    var liveEvents by mutableStateOf<List<IptvLiveEvent>>(emptyList())
    var liveError by mutableStateOf(false)
    var liveUpdatedAt by mutableLongStateOf(0L)
    /**
     * derivedStateOf caches the IptvModelLambda0 result and recomputes it only when snapshot state
     * read inside it changes.
     */
    val liveById: Map<String, IptvLiveEvent> by derivedStateOf { IptvModelLambda0(this, 9)() as Map<String, IptvLiveEvent> }

    // User state.
    var favourites by mutableStateOf(prefs.getFavourites())

    init {
        // One-time move from the old category keys to the group show/hide sets.
        val p = prefs.p
        // A stored flag guards the move so it runs once; saveVisibility sets the same flag, so a
        // rule saved first also skips the move.
        if (!p.getBoolean("", false)) {
            val hidden = p.getStringSet("hidden_categories", emptySet())?.toSet() ?: emptySet()
            val shown = p.getStringSet("shown_categories", emptySet())?.toSet() ?: emptySet()
            // Shown groups carry over only if the old opt-in flag was on, and a group in both old
            // sets ends up shown: hidden {A, B} and shown {B} with opt-in give show {B} and hide
            // {A}.
            val show = if (p.getBoolean("categories_opt_in", false)) shown else emptySet()
            p.edit().putStringSet("iptv_group_show", show).putStringSet("iptv_group_hide", hidden - show)
                .putBoolean("", true).apply()
        }
    }

    /**
     * The visibility rule is built from the saved languages, show set and hide set, plus the
     * cached group-language lookup.
     */
    var rule by mutableStateOf(
        IptvCategoryRule(
            prefs.p.let { p ->
                val langs = (if (p.contains("iptv_group_langs")) p.getStringSet("iptv_group_langs", null)?.toSet() else null)
                    ?: IptvVisibilityKt.IPTV_DEFAULT_LANGUAGES
                val show = p.getStringSet("iptv_group_show", emptySet())?.toSet() ?: emptySet()
                val hide = p.getStringSet("iptv_group_hide", emptySet())?.toSet() ?: emptySet()
                MergedDispatcher(langs, show, hide, ::iptvGroupLanguageCached)
            },
        ),
    )

    // Most recent first, at most 30 ids.
    var recentIds by mutableStateOf(
        (prefs.p.getString("recent", null) ?: "").split('\n').filter { i: String -> !i.isBlank() }
            .distinct().take(30),
    )
    var recentSnapshot by mutableStateOf<List<String>?>(null)

    /**
     * The current id falls back to the older "last" key when "recall_cur" has never been written.
     */
    var recall by mutableStateOf(
        IptvRecall(
            prefs.p.getString("recall_cur", null) ?: prefs.p.getString("last", null),
            prefs.p.getString("prev", null),
        ),
    )

    // Advances only after a stream has proved it plays; this is what gets saved.
    var playedRecall: IptvRecall = IptvRecall(
        prefs.p.getString("recall_cur", null) ?: prefs.p.getString("last", null),
        prefs.p.getString("prev", null),
    )

    // App-level overlays.
    var status by mutableStateOf<IptvStatus?>(null)
    /**
     * Programme time used by the on-now checks in loadProgram, openGuideActions and runGuideOk,
     * compared against programme start and end.
     */
    var clock by mutableLongStateOf(OdFocus.iptvNow())
    var justLinked by mutableStateOf(false)
    var entered by mutableStateOf(false)
    /**
     * Written through the surface setter, so leaving the guide also drops a pending guide tune.
     */
    var surfaceState by mutableStateOf(IptvSurface.Browser)
        private set
    var modal by mutableStateOf<IptvModal>(IptvModal.None)
    var modalIdx by mutableIntStateOf(0)
    /**
     * The group channel up/down walks through; restored from the saved group, else All channels,
     * and saved again by commitGroup.
     */
    var zapGroup by mutableStateOf(prefs.p.getString("group", null) ?: "All channels")
    var toast by mutableStateOf<String?>(null)
    var toastId by mutableIntStateOf(0)
    /**
     * Digits typed so far; while non-empty, OK commits the number and back clears it.
     */
    var numBuf by mutableStateOf("")
    /**
     * Index into phaseButtons(); runOkPress treats 0 as the first button and anything else as the
     * second.
     */
    var phaseIdx by mutableIntStateOf(0)
    /**
     * Channel shown by a held zap before it is tuned; commitPreview tunes it and tune clears it.
     */
    var previewChannel by mutableStateOf<IptvChannel?>(null)
    /**
     * Epoch milliseconds until which the channel banner stays up; 0 hides it.
     */
    var bannerUntil by mutableLongStateOf(0L)
    var bannerTick by mutableIntStateOf(0)
    /**
     * Epoch milliseconds until which the first-watch hint shows; while it lies ahead, back on
     * Watching dismisses instead of opening the browser.
     */
    var hintUntil by mutableLongStateOf(0L)
    var removedFromPlaylist by mutableStateOf(false)
    /**
     * The stream behind current; tune swaps in a fresh one when this one was handed to a pane.
     */
    var main by mutableStateOf(newStream(false))
    /**
     * Open multiview, if any; while set, back goes to it and onStreamReady records no plays.
     */
    var mv by mutableStateOf<IptvMultiview?>(null)
    var mvEntry by mutableStateOf<MvEntrySheet?>(null)
    var mvEntryIdx by mutableIntStateOf(0)

    init {
        // The device cap is measured once per process on a background thread; until it arrives the
        // Multiview action assumes 4.
        if (OdFocus.hardwareCap == null) {
            scope.launch(Dispatchers.Default) { OdFocus.hardwareCap = OdFocus.iptvDeviceCap(context) }
        }
    }

    /**
     * bPane chooses the browser column with focus; the Idx and Top pairs below hold each list's
     * focused row and first visible row.
     */
    var bPane by mutableStateOf(IptvPane.Groups)
    var bToolIdx by mutableIntStateOf(0)
    var bGroupIdx by mutableIntStateOf(0)
    var bGroupKey by mutableStateOf("All channels")
    var bGroupTop by mutableIntStateOf(0)
    /**
     * Group the browser's channel list settled on; navigateTo saves it and bGroupKey separately,
     * and backToCaller restores both.
     */
    var settledGroup by mutableStateOf("All channels")
    var bChanIdx by mutableIntStateOf(0)
    var bChanTop by mutableIntStateOf(0)
    var bRecoveryIdx by mutableIntStateOf(0)

    /**
     * Whether the Live Sports and All channels folders are expanded in the group list; OK on those
     * rows flips them.
     */
    var sportsOpen by mutableStateOf(false)
    var allOpen by mutableStateOf(false)

    // The group whose folder is focused, tracked apart from the watched group.
    var peekGroup by mutableStateOf<String?>(null)

    // Provider country values whose folders the user has opened.
    var countriesOpen by mutableStateOf<Set<String>>(emptySet())

    // Per-group channel position, keyed by group name. Plain memory, not state.
    val groupMemory = HashMap<String, Any?>()

    // Guide state.
    var gGroup by mutableStateOf("All channels")
    /**
     * gRow is the focused guide row and gTop the first row scrolled into view.
     */
    var gRow by mutableIntStateOf(0)
    var gTop by mutableIntStateOf(0)
    /**
     * gCursor is the selected time and gStart the left edge of the grid, floored by
     * iptvGuideFloor; openGuide and the now tool reset both.
     */
    var gCursor by mutableLongStateOf(OdFocus.iptvNow())
    var gStart by mutableLongStateOf(iptvGuideFloor(OdFocus.iptvNow()))
    var gFocus by mutableStateOf(IptvGuideFocus.Cells)
    /**
     * Focused guide tool: 0 opens the group picker, 1 jumps to now, 2 shifts back and anything
     * else shifts forward.
     */
    var gTool by mutableIntStateOf(1)
    /**
     * Fetched guide windows keyed by start time; sourceChanged clears them and bumps gVersion so
     * readers notice.
     */
    val gWindows = LinkedHashMap<Long, IptvGuideWindow>()
    var gVersion by mutableIntStateOf(0)
    var gError by mutableStateOf(false)
    var gLoading by mutableStateOf(false)
    /**
     * Bumped by the guide's Retry action to ask for a new fetch.
     */
    var gRetry by mutableIntStateOf(0)
    var gSide by mutableStateOf(false)
    var gSideIdx by mutableIntStateOf(0)
    var gSideTop by mutableIntStateOf(0)
    var gRail by mutableStateOf(false)
    var gRailIdx by mutableIntStateOf(2)

    // Sports state.
    var spLeague by mutableIntStateOf(0)
    var spFocus by mutableStateOf(IptvSportFocus.Leagues)
    var spEvent by mutableIntStateOf(0)
    var spEventTop by mutableIntStateOf(0)
    var spChan by mutableIntStateOf(0)
    var spChanTop by mutableIntStateOf(0)
    /**
     * Event lists in a snapshot map so the UI sees new entries; spLoadedAt is plain memory
     * recording when each key loaded.
     */
    val spEvents = SnapshotStateMap<String, List<SportEvent>>()
    val spLoadedAt = HashMap<String, Long>()
    var spLoading by mutableStateOf<String?>(null)
    var spError by mutableStateOf<String?>(null)
    /**
     * Bumped by OK on the league list after a load error, to ask for a retry.
     */
    var spRetry by mutableIntStateOf(0)
    var spMatches by mutableStateOf<List<SportMatch>>(emptyList())
    var spMatching by mutableStateOf(false)
    var spFollowed by mutableStateOf<Set<String>>(emptySet())
    /**
     * Event id the event list should focus on once it loads; set by resolveSportEntry.
     */
    var spWantEvent by mutableStateOf<String?>(null)

    // One keyboard per text entry, so pickers never share a query.
    val searchKb: IptvKb = IptvKb(true)
    val groupKb: IptvKb = IptvKb(false)
    val guideGroupKb: IptvKb = IptvKb(false)
    val categoryKb: IptvKb = IptvKb(false)
    val hiddenKb: IptvKb = IptvKb(false)

    var sFocus by mutableStateOf(IptvSearchFocus.Keys)
    /**
     * Results for a non-blank query; searchRows shows recent channels instead while the query is
     * blank.
     */
    var searchResults by mutableStateOf<List<IptvChannel>>(emptyList())
    var searching by mutableStateOf(false)
    var settingsIdx by mutableIntStateOf(0)

    // Where a leaf surface returns to.
    val backStack = ArrayList<IptvReturn>()

    // Categories.
    var catFocusBulk by mutableStateOf(false)
    var catBulkIdx by mutableIntStateOf(0)
    var catIdx by mutableIntStateOf(0)
    var catTop by mutableIntStateOf(0)

    // Languages.
    var langIdx by mutableIntStateOf(0)
    var langTop by mutableIntStateOf(0)
    /**
     * Whether the Languages surface edits the Live Sports filter, where row 0 means all languages,
     * instead of the group languages.
     */
    var langSports by mutableStateOf(false)

    // Live Sports languages; null means all languages.
    var sportsLangs by mutableStateOf<Set<String>?>(
        prefs.p.getStringSet("iptv_sports_lang", null)?.toSet()?.takeIf { it.isNotEmpty() },
    )

    var detailScroll by mutableIntStateOf(0)
    var detailTextFocus by mutableStateOf(false)
    var detailMax by mutableIntStateOf(0)

    // Worker state.
    var refreshing by mutableStateOf(false)
    var switching by mutableStateOf(false)
    var link by mutableStateOf<IptvLink?>(null)
    var linkError by mutableStateOf(false)
    /**
     * Bumped by OK after a link error, to try linking again.
     */
    var linkAttempt by mutableIntStateOf(0)

    /**
     * Like liveById, each of these returns its cached IptvModelLambda0 result until state read
     * inside it changes, so repeated reads stay cheap.
     */
    val favList: List<IptvChannel> by derivedStateOf { IptvModelLambda0(this, 13)() as List<IptvChannel> }
    val recentList: List<IptvChannel> by derivedStateOf { IptvModelLambda0(this, 14)() as List<IptvChannel> }
    val liveTvList: List<IptvChannel> by derivedStateOf { IptvModelLambda0(this, 2)() as List<IptvChannel> }
    val countryFolders: Map<String, List<String>> by derivedStateOf { IptvModelLambda0(this, 3)() as Map<String, List<String>> }
    val countryKeys: Set<String> by derivedStateOf { IptvModelLambda0(this, 4)() as Set<String> }
    val groupRows: List<IptvGroupRow> by derivedStateOf { IptvModelLambda0(this, 5)() as List<IptvGroupRow> }
    val zapList: List<IptvChannel> by derivedStateOf { IptvModelLambda0(this, 6)() as List<IptvChannel> }
    val chanList: List<IptvChannel> by derivedStateOf { IptvModelLambda0(this, 7)() as List<IptvChannel> }
    val allCategoriesHidden: Boolean by derivedStateOf { IptvModelLambda0(this, 8)() as Boolean }
    val catalogReady: Boolean by derivedStateOf { IptvModelLambda0(this, 10)() as Boolean }
    val guideChannels: List<IptvChannel> by derivedStateOf { IptvModelLambda0(this, 11)() as List<IptvChannel> }

    /**
     * Coalesces guide tunes in scope and plays the request's channel through tune; leaving the
     * guide, a group change in openGuide, tune and sourceChanged all clear its pending request.
     */
    val guideTunes = IptvTuneCoalescer(scope) { r: GuideTuneRequest -> tune(r.channel) }

    // Mirror of `guideTunes.pending`, written at the same sites.
    var guideTunePendingState by mutableStateOf<IptvChannel?>(null)

    // Channel id → position in [zapList].
    val zapIndex: Map<String, Int> by derivedStateOf { IptvModelLambda0(this, 12)() as Map<String, Int> }

    val releaseQueue = ArrayList<IptvStream>()
    val okPress = IptvOkPress()

    // The activity registers [voiceLauncher]; [voiceTarget] receives the dictation.
    var voiceTarget: IptvKb? = null
    var voiceLauncher: ((Intent) -> Unit)? = null
    var backArmed: Boolean = false
    /**
     * Pending timed commit of a held-zap preview; cancelled by commitPreview and replaced on each
     * new preview step.
     */
    var previewJob: Job? = null
    var bChanId: String? = null
    /**
     * Key-down time and time of the last actual move of the held direction key, both kept for
     * heldStep.
     */
    var dirDownAt: Long = 0
    var dirLastMoveAt: Long = 0
    var okJob: Job? = null
    var rootFocus: FocusRequester? = null
    /**
     * Recall pair last written to prefs; recordPlayed writes only when playedRecall differs from
     * it, and null forces the next write.
     */
    var savedRecall: IptvRecall? = null

    // The channel started but not yet proved playing.
    var pendingId: String? = null
    /**
     * Id of the focused guide channel, kept in step with gRow by focusGuideRow.
     */
    var gFocusId: String? = null
    var backJob: Job? = null
    var backFired: Boolean = false

    var surface: IptvSurface
        get() = surfaceState
        set(value) {
            // Leaving the guide drops any coalesced guide tune.
            if (surfaceState == IptvSurface.Guide && value != IptvSurface.Guide) {
                guideTunes.pending = null
                guideTunePendingState = null
            }
            surfaceState = value
        }

    /**
     * Reads and writes the channel of whichever stream is main right now, so replacing main
     * changes what this returns.
     */
    var current: IptvChannel?
        get() = main.channel
        set(value) {
            main.channel = value
        }

    /**
     * Computed from the wall clock on each read, so it turns false once bannerUntil passes; an
     * open preview keeps it true.
     */
    val bannerVisible: Boolean
        get() = bannerUntil > System.currentTimeMillis() || previewChannel != null

    val hiddenProviderGroups: List<String>
        get() = catalog?.hiddenGroups ?: emptyList()

    val visibleProviderGroups: List<String>
        get() = catalog?.visibleGroups ?: emptyList()

    /**
     * Only a Ready phase exposes a lineup; any other phase gives null.
     */
    val lineup: IptvLineup?
        get() = (phase as? IptvPhase.Ready)?.lineup

    // Live TV is wanted but its channels have not arrived yet.
    val liveTvPending: Boolean
        get() {
            val idx = index
            // True only with an index whose Live TV list is still null and a rule that shows Live
            // TV.
            return idx != null && idx.liveTv == null && rule.shown("Live TV")
        }

    val playError: IptvPlayError?
        get() = main.playError

    /** Return to the surface (and browser position) a leaf was opened from. */
    fun backToCaller() {
        val ir = backStack.removeLastOrNull()
        if (ir == null) {
            openBrowser()
            return
        }
        val surface = ir.surface
        if (surface == IptvSurface.Browser) {
            openBrowser()
            val snap = ir.snap
            if (snap != null) {
                // The snapshot holds the settled group, the focused group row key, the focused
                // channel id and the pane that navigateTo saved from the browser.
                val key = snap.executorServiceOrNull as String
                val pane = snap.runningSyncCalls as IptvPane
                var i = groupRows.indexOfFirst { gr: IptvGroupRow -> gr.key == key }
                // A group that is no longer a row is revealed if possible; otherwise All channels,
                // and row 0 if even that is missing.
                if (i < 0) i = revealGroup(this, key)
                if (i < 0) {
                    i = groupRows.indexOfFirst { gr: IptvGroupRow -> gr.key == "All channels" }
                    if (i < 0) i = 0
                }
                setGroup(this, i, true)
                val list = chanList
                val target = snap.runningAsyncCalls as String?
                val j = if (target != null) {
                    val found = list.indexOfFirst { ch: IptvChannel -> ch.id == target }
                    if (found >= 0) found else bChanIdx.coerceIn(0, (list.size - 1).coerceAtLeast(0))
                } else {
                    bChanIdx.coerceIn(0, (list.size - 1).coerceAtLeast(0))
                }
                if (list.isNotEmpty()) {
                    focusChannel(this, j)
                    bChanTop = iptvScrollTop(bChanTop, j, 8, list.size)
                }
                // Then the focused group row moves back to the saved row key, if it still exists,
                // through setGroup with false.
                val row = groupRows.indexOfFirst { gr: IptvGroupRow -> gr.key == snap.readyAsyncCalls as String? }
                if (row >= 0) setGroup(this, row, false)

                // A channel pane with nothing in it becomes the recovery pane, and back.
                var newPane = pane
                if (pane == IptvPane.Channels && list.isEmpty()) {
                    newPane = IptvPane.Recovery
                } else if (pane == IptvPane.Recovery && !list.isEmpty()) {
                    newPane = IptvPane.Channels
                }
                bPane = newPane
                bRecoveryIdx = 0
                return
            }
            // A Browser entry without a snapshot, pushed when leaving Watching, opens on the zap
            // group with the playing channel.
            openBrowserOnCurrent()
            return
        }
        // Any other surface is returned to directly, with modal and typed number cleared.
        modal = IptvModal.None
        numBuf = ""
        this.surface = surface
    }

    fun closeModal() {
        // Also resets the details sheet's scroll and text focus so the next modal starts from the
        // top.
        modal = IptvModal.None
        modalIdx = 0
        detailScroll = 0
        detailTextFocus = false
    }

    /** Commit the group zapping follows, and remember it. */
    fun commitGroup(group: String) {
        zapGroup = group
        prefs.setLastGroup(group)
    }

    /** Act on the typed channel number. */
    fun commitNumber() {
        // Empty or unparseable input is passed on as channel 0.
        val n = numBuf.toIntOrNull() ?: 0
        numBuf = ""
        val idx = index ?: return
        // The rule's shown check on the channel's group is passed in as the visibility test.
        val result = iptvResolveNumber(n, idx.byNum[n]) { ch: IptvChannel -> rule.shown(ch.group) }
        when (result) {
            is IptvNumResult.Tune -> {
                val channel = result.channel
                val id = channel.id
                // Zapping follows All channels when the channel is visible in the catalog, else
                // Favourites.
                val jump = if (id in (catalog?.visibleIds ?: emptySet())) "All channels" else "Favourites"
                // Already playing: only the zap group is committed and the player shown, without
                // restarting the stream.
                if (id == current?.id) {
                    commitGroup(jump)
                    toWatching()
                } else {
                    toWatching()
                    tune(channel, group = jump)
                }
            }
            is IptvNumResult.NoChannel -> showToast("No channel $n")
            IptvNumResult.Hidden -> showToast("That category is hidden")
        }
    }

    /** Tune the previewed channel, or just show the banner if it already plays. */
    fun commitPreview() {
        // Cancelling the timed commit first keeps it from firing a second tune.
        previewJob?.cancel()
        val pc = previewChannel ?: return
        previewChannel = null
        if (pc.id != current?.id) tune(pc) else showBanner()
    }

    fun dismissBanner() {
        bannerUntil = 0
        previewChannel = null
        hintUntil = 0
    }

    /**
     * False until the index is built.
     */
    fun eligible(ch: IptvChannel): Boolean = ch.id in (index?.byId ?: emptyMap())

    suspend fun fetchGuide(
        from: Long,
        to: Long,
        full: Boolean = false,
        ids: List<String>? = null,
    ): Map<String, List<IptvProgram>> {
        // In dev mode no server call is made and this throws; a missing token throws
        // IllegalStateException through error(). loadProgram and recheckPlanLimit wrap these calls
        // in runCatching.
        if (devMode.on) throw UnsupportedOperationException("Test streams are debug only")
        val t = token ?: error("no token")
        return IptvClient.guide(t, from, to, full, ids)
    }

    suspend fun fetchConnections(): IptvConnections? {
        if (devMode.on) throw UnsupportedOperationException("Test streams are debug only")
        val t = token ?: error("no token")
        return IptvClient.connections(t)
    }

    suspend fun fetchLineup(): IptvLineup? {
        if (devMode.on) throw UnsupportedOperationException("Test streams are debug only")
        val t = token ?: error("no token")
        return IptvClient.lineup(t)
    }

    suspend fun fetchLiveSports(): List<IptvLiveEvent> {
        if (devMode.on) throw UnsupportedOperationException("Test streams are debug only")
        val t = token ?: error("no token")
        return IptvClient.liveEvents(t)
    }

    /** Move the guide row and keep the focused channel id in step with it. */
    fun focusGuideRow(i: Int) {
        val list = guideChannels
        // Clamps into the list: row 7 of 3 channels becomes 2; an empty list gives row 0 and a
        // null focus id.
        gRow = i.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        gFocusId = list.getOrNull(gRow)?.id
    }

    /** Ask the root focus target for focus; failures are ignored. */
    fun focusRoot() {
        // requestFocus throws while the requester is not yet attached to a focus target.
        runCatching { rootFocus?.requestFocus() }
    }

    /** Whether [key] still names a group that can be shown. */
    fun groupExists(key: String): Boolean {
        // Built-in groups always exist; Live Sports only while the rule shows it, Live TV while it
        // is loading or has channels.
        if (key == "Favourites" || key == "Recent" || key == "All channels") return true
        if (key == "Live Sports" && rule.shown("Live Sports")) return true
        if (key == "Live TV" && (liveTvPending || !liveTvList.isEmpty())) return true
        // A sport group passes on its name alone, while a genre group needs channels in the
        // catalog.
        if (iptvSportOfGroup(key) != null) return true
        val genre = iptvGenreOfGroup(key)
        if (genre != null && catalog?.genreChannels?.get(genre)?.isNotEmpty() == true) return true
        if (key in visibleProviderGroups || key in countryKeys) return true
        // Last comes any group in the full index, hidden ones included; false before the index is
        // built.
        return index?.byGroupAll?.containsKey(key) ?: false
    }

    fun handleBack() {
        // Layers unwind innermost first: multiview, entry sheet, typed number, modal; only then do
        // phase and surface decide.
        val mv = mv
        if (mv != null) {
            mv.back()
            return
        }
        if (mvEntry != null) {
            mvEntry = null
            return
        }
        if (numBuf.length > 0) {
            numBuf = ""
            return
        }
        if (modal != IptvModal.None) {
            closeModal()
            return
        }
        // Before the lineup is ready only Settings, Link and the leave prompt apply.
        if (phase !is IptvPhase.Ready) {
            if (surfaceState == IptvSurface.Settings) {
                surface = IptvSurface.Browser
                return
            }
            // Link opened from a working setup goes back to Settings, or to the browser without a
            // lineup; while a link is required, back asks to leave.
            if (surfaceState == IptvSurface.Link && phase !is IptvPhase.NeedsLink) {
                if (lineup != null) {
                    surface = IptvSurface.Settings
                    return
                }
                surface = IptvSurface.Browser
                return
            }
            modal = IptvModal.Leave
            modalIdx = 0
            return
        }

        if (surfaceState == IptvSurface.Guide && gSide) {
            closeGuideSide(this)
            return
        }
        when (surfaceState) {
            IptvSurface.Watching -> {
                // Back first clears a banner or hint; only with neither showing does it open the
                // browser.
                if (!bannerVisible && hintUntil <= System.currentTimeMillis()) openBrowserOnCurrent() else dismissBanner()
            }
            IptvSurface.Browser -> when (bPane) {
                IptvPane.Channels, IptvPane.Recovery -> {
                    // Leaving the channel list saves its position for the group before focus
                    // returns to the groups.
                    rememberPosition(this)
                    bPane = IptvPane.Groups
                }
                else -> {
                    modal = IptvModal.Leave
                    modalIdx = 0
                }
            }
            IptvSurface.Guide,
            IptvSurface.Search,
            IptvSurface.Settings,
            IptvSurface.Categories,
            IptvSurface.Languages,
            -> backToCaller()
            IptvSurface.Link -> {
                if (lineup != null) {
                    surface = IptvSurface.Settings
                    return
                }
                modal = IptvModal.Leave
                modalIdx = 0
            }
            IptvSurface.Sports -> if (spFocus == IptvSportFocus.Leagues) {
                backToCaller()
            } else {
                // Channels steps back to Events, Events to the league list.
                spFocus = if (spFocus == IptvSportFocus.Channels) IptvSportFocus.Events else IptvSportFocus.Leagues
            }
        }
    }

    /**
     * How many rows a held direction key moves: one on the first press,
     * none until held 500 ms (and at most every 100 ms), five after 1.5 s.
     */
    fun heldStep(e: KeyEvent): Int {
        val now = System.currentTimeMillis()
        // repeatCount is the platform key event's count: 0 for the first press, rising while the
        // key auto-repeats.
        val repeatCount = e.nativeKeyEvent.repeatCount
        if (repeatCount == 0) {
            dirDownAt = now
            dirLastMoveAt = now
            return 1
        }
        val held = now - dirDownAt
        val since = now - dirLastMoveAt
        // For example, held 800 ms with the last move 120 ms ago gives 1; held 2 s with the last
        // move 100 ms ago gives 5; 60 ms after a move gives 0.
        val step = if (repeatCount == 0 || since < 100 || held < 500) {
            0
        } else if (held < 1500) {
            1
        } else {
            5
        }
        // Only an actual move restarts the 100 ms spacing.
        if (step > 0) dirLastMoveAt = now
        return step
    }

    /** The channels of group [key]; [channels] reads hidden provider groups too. */
    fun listFor(key: String, channels: Boolean): List<IptvChannel> {
        // Nothing is listed until the catalog exists.
        val cat = catalog ?: return emptyList()
        val m = cat.byGroup
        return when (key) {
            "Favourites" -> favList
            "Recent" -> recentList
            "All channels" -> cat.visible
            "Live Sports" -> cat.live
            "Live TV" -> liveTvList
            "" -> emptyList()
            else -> {
                // A country folder lists its child groups' channels one after another in
                // countryFolders order; a child missing from byGroup adds nothing.
                if (key in countryKeys) {
                    val childKeys = countryFolders[iptvCountryOfGroup(key)] ?: emptyList()
                    val out = ArrayList<IptvChannel>()
                    for (k in childKeys) {
                        out.addAll(m[k] ?: emptyList())
                    }
                    out
                } else {
                    val genre = iptvGenreOfGroup(key)
                    if (genre != null) {
                        cat.genreChannels[genre] ?: emptyList()
                    } else {
                        val sport = iptvSportOfGroup(key)
                        if (sport != null) {
                            cat.sportChannels[sport] ?: emptyList()
                        } else if (channels) {
                            index?.byGroupAll?.get(key) ?: emptyList()
                        } else {
                            m[key] ?: emptyList()
                        }
                    }
                }
            }
        }
    }

    /** Merge fetched programmes if they belong to the current guide generation. */
    suspend fun mergeGuide(map: Map<String, List<IptvProgram>>, generation: Long) {
        // Dropped when empty or when sourceChanged bumped the generation after the fetch began.
        if (map.isEmpty() || generation != guideStore.generation) return
        // The merge runs on Default and checks the generation again under the store lock;
        // guideVersion is bumped after it returns.
        withContext(Dispatchers.Default) { IptvModelMergeGuideLambda(0, this@IptvModel, map, generation)() }
        guideVersion++
    }

    /**
     * Builds the channel index of [lineup] off the main thread unless it is already built for
     * this lineup and the wanted generation; a result that a newer lineup or generation overtook
     * is dropped.
     */
    suspend fun syncWanted(lineup: IptvLineup?) {
        if (lineup == null) return
        // gen is read before the slow build; if wantedGen or the lineup changes meanwhile, the
        // result is thrown away. Starting at 3 and bumped to 4 mid-build, 3 != 4 and nothing is
        // committed.
        val gen = wantedGen
        // Skip when the index was already built from this same lineup object for this generation.
        if (index != null && indexLineup === lineup && indexGen == gen) return
        val built = withContext(Dispatchers.Default) { IptvIndex(lineup.channels) }
        if (gen != wantedGen || this.lineup !== lineup) return
        index = built
        indexLineup = lineup
        indexGen = gen
    }

    /**
     * Fetches [channel]'s programmes around [program] (by default the one on now) and merges them,
     * for its description; nothing happens without a programme or once it has one.
     */
    suspend fun loadProgram(channel: IptvChannel, program: IptvProgram? = iptvAt(clock, guideStore.get(channel.id))) {
        if (program == null || program.desc != null) {
            return
        }
        // Without a token and outside dev mode there is no server to ask.
        if (token == null && !devMode.on) {
            return
        }
        // If the calling coroutine is cancelled during this delay, no request is sent.
        delay(250L)
        // Read before fetching so a source change during the request makes mergeGuide drop the
        // result.
        val generation = guideStore.generation
        val guide = runCatching {
            // Asks for this channel only, widened by 60 on each side in the programme's time
            // units; any failure ends quietly.
            fetchGuide(program.realStart - 60, program.end + 60, ids = listOf(channel.id))
        }.getOrNull() ?: return
        mergeGuide(guide, generation)
    }

    /** Record where [surface] should return to, or unwind to an earlier visit of it. */
    fun navigateTo(surface: IptvSurface) {
        // Returning to a surface already on the stack pops back to below its entry: in Search with
        // [Browser, Guide], opening Guide leaves [Browser], so back from Guide still reaches the
        // browser.
        val i = backStack.indexOfLast { r: IptvReturn -> r.surface == surface }
        if (i >= 0) {
            while (backStack.size > i) {
                backStack.removeAt(backStack.lastIndex)
            }
            return
        }
        val from = surfaceState
        // Nothing is recorded when a surface opens itself or when leaving Link.
        if (from == surface) return
        when (from) {
            IptvSurface.Link -> {}
            IptvSurface.Browser -> {
                val id = chanList.getOrNull(bChanIdx)?.id
                // From the browser the full position is snapshotted for backToCaller.
                backStack.add(IptvReturn(IptvSurface.Browser, MergedDispatcher(settledGroup, bGroupKey, id, bPane)))
            }
            // From Watching the return goes through the browser opened on the playing channel.
            IptvSurface.Watching -> backStack.add(IptvReturn(IptvSurface.Browser, null))
            else -> backStack.add(IptvReturn(from, null))
        }
    }

    internal fun newStream(pane: Boolean): IptvStream {
        // The ready callback is wired to onStreamReady here; restoreMain wires it again for a
        // stream taken back.
        val s = IptvStream(context, scope, pane, { IptvModelLambda0(this, 0)() as String? })
        s.onReady = { onStreamReady(s) }
        return s
    }

    fun onStreamReady(s: IptvStream) {
        // Only the main stream counts, and not while multiview is open.
        if (s === main && mv == null) {
            val ch = s.channel
            if (ch != null) {
                recordPlayed(ch)
                // One-time hint after the first successful watch.
                if (!prefs.p.getBoolean("hint_seen", false) && surfaceState == IptvSurface.Watching) {
                    prefs.p.edit().putBoolean("hint_seen", true).apply()
                    hintUntil = System.currentTimeMillis() + 8000
                }
            }
        }
    }

    fun openBrowser() {
        modal = IptvModal.None
        numBuf = ""
        dismissBanner()
        // Opening the browser this way forgets every leaf return point.
        backStack.clear()
        surface = IptvSurface.Browser
    }

    /** Open the browser on the zap group with the playing channel selected. */
    fun openBrowserOnCurrent() {
        openBrowser()
        // Falls back from the zap group to a revealed group, then All channels, then row 0.
        var ri = groupRows.indexOfFirst { r: IptvGroupRow -> r.key == zapGroup }
        if (ri < 0) ri = revealGroup(this, zapGroup)
        if (ri < 0) {
            ri = groupRows.indexOfFirst { r: IptvGroupRow -> r.key == "All channels" }
            if (ri < 0) ri = 0
        }
        setGroup(this, ri, true)
        val list = chanList
        val i = list.indexOfFirst { ch: IptvChannel -> ch.id == current?.id }
        if (i >= 0) {
            focusChannel(this, i)
            bChanTop = iptvScrollTop(bChanTop, i, 8, list.size)
            bPane = IptvPane.Channels
        } else {
            enterChannels(this)
        }
    }

    fun openCategories(from: IptvSurface) {
        navigateTo(IptvSurface.Categories)
        catFocusBulk = false
        catIdx = 0
        catTop = 0
        catBulkIdx = 0
        surface = IptvSurface.Categories
    }

    fun openGuide(channel: String?, group: String?) {
        modal = IptvModal.None
        numBuf = ""
        navigateTo(IptvSurface.Guide)

        // The caller's group if it still exists, else the zap group.
        val wanted = if (group != null) {
            (if (groupExists(group)) group else null) ?: zapGroup
        } else {
            zapGroup
        }
        // The group goes through OdFocus.reconcileVisibleGroup with the catalog; a change of group
        // drops a pending guide tune so it cannot land in another list.
        val g = OdFocus.reconcileVisibleGroup(wanted, catalog)
        if (g != gGroup) {
            guideTunes.pending = null
            guideTunePendingState = null
        }
        gGroup = g
        val list = guideChannels
        // Starts on the given channel, else the playing one, else row 0.
        val startChannel = channel ?: current?.id
        val i = list.indexOfFirst { ch: IptvChannel -> ch.id == startChannel }
        focusGuideRow(if (i < 0) 0 else i)
        gTop = iptvScrollTop(0, gRow, 7, list.size)
        // Both the time cursor and the grid start reset to now.
        gCursor = OdFocus.iptvNow()
        gStart = iptvGuideFloor(OdFocus.iptvNow())

        // An empty group has no cells, so focus the retry action instead.
        gFocus = if (list.isEmpty()) IptvGuideFocus.Retry else IptvGuideFocus.Cells
        gError = false
        gSide = false
        gRail = false
        surface = IptvSurface.Guide
    }

    /** Channel actions for the focused guide row, with its selected or current programme. */
    fun openGuideActions() {
        // Only the cells and the channel label open actions; the label uses the programme on at
        // clock.
        if (gFocus != IptvGuideFocus.Cells && gFocus != IptvGuideFocus.Label) return
        val ch = guideChannels.getOrNull(gRow) ?: return
        val program = if (gFocus == IptvGuideFocus.Cells) {
            guideSelected(this)
        } else {
            iptvAt(clock, guide.get(ch.id))
        }
        openChannelActions(this, ch, program, true)
    }

    fun openSearch() {
        modal = IptvModal.None
        numBuf = ""
        dismissBanner()
        navigateTo(IptvSurface.Search)
        surface = IptvSurface.Search
    }

    fun openSettings() {
        modal = IptvModal.None
        numBuf = ""
        dismissBanner()
        navigateTo(IptvSurface.Settings)
        settingsIdx = 0
        surface = IptvSurface.Settings
    }

    fun openSports() {
        modal = IptvModal.None
        numBuf = ""
        dismissBanner()
        navigateTo(IptvSurface.Sports)
        // Sports always opens on the league list.
        spFocus = IptvSportFocus.Leagues
        surface = IptvSurface.Sports
    }

    /**
     * A followed event handed over by its notification ([state]): once the catalog is ready, its
     * league is chosen and the event is wanted on the event list, then [open] shows Sports. The
     * hand-over is used once.
     */
    fun resolveSportEntry(state: MutableState<FollowedSport?>, open: () -> Unit) {
        val follow = state.value ?: return
        // The hand-over stays pending until the catalog is ready, so a later call can still use
        // it.
        if (!catalogReady) return
        state.value = null
        val league = SPORT_LEAGUES.indexOfFirst { it.id == follow.league }
        // An unknown league consumes the hand-over without opening anything.
        if (league < 0) return
        spLeague = league
        spWantEvent = follow.eventId
        spFocus = IptvSportFocus.Events
        open()
    }

    fun phaseButtons(): List<String> {
        val p = phase
        return if (p == IptvPhase.LoadFailed) {
            listOf("Retry", "Settings")
        } else if (p is IptvPhase.Empty) {
            listOf("Refresh", "Change playlist")
        } else if (p == IptvPhase.NoSignIn) {
            listOf("Leave")
        } else {
            emptyList()
        }
    }

    /** Apply an on-screen key to a keyboard; VOICE starts speech recognition. */
    fun pressKey(kb: IptvKb, k: String) {
        if (k == "VOICE") {
            voiceTarget = kb
            // With no launcher registered, or no speech activity installed, the user is told to
            // type instead.
            try {
                val launch = voiceLauncher
                if (launch != null) {
                    launch(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a channel"),
                    )
                } else {
                    showToast("Voice search isn't available. Use the keyboard.")
                }
            } catch (e: ActivityNotFoundException) {
                showToast("Voice search isn't available. Use the keyboard.")
            }
        } else {
            kb.query = OdFocus.iptvApplyKey(kb.query, k)
        }
        // Any key, voice included, sends the results list back to its first row.
        kb.idx = 0
        kb.top = 0
    }

    // Called once a channel is proved playing.
    fun recordPlayed(ch: IptvChannel) {
        // Clearing pendingId marks the start as proved.
        pendingId = null
        val next = recall.onSuccess(ch.id)
        if (next != recall) recall = next
        playedRecall = playedRecall.onSuccess(ch.id)
        // Recent: the channel first, at most 30, kept as IptvPrefs stores them.
        recentIds = (listOf(ch.id) + recentIds.filter { it != ch.id }).take(30)
        prefs.setRecent(recentIds)
        // The recall pair is written only when it moved since the last write; after sourceChanged
        // savedRecall is null, so the first play writes.
        if (savedRecall != playedRecall) {
            savedRecall = playedRecall
            prefs.p.edit().putString("recall_cur", playedRecall.current).apply()
            prefs.p.edit().putString("prev", playedRecall.previous).apply()
        }
    }

    /** Reload test streams, or ask the server for a refresh. */
    fun refreshChannels() {
        if (devMode.on) {
            // In dev mode the test streams reload instead of asking the server.
            reloadToken++
            showToast("Reloading test streams…")
            return
        }
        val tok = token ?: return
        // A refresh already running here, or reported by the server status, only gets a toast.
        if (!refreshing) {
            val st = status
            if (st == null || !st.refreshing) {
                refreshing = true
                showToast("Refreshing channels and guide…")
                // wantedGen as it stands at the request goes with it to iptvRefresh.
                val gen = wantedGen
                scope.launch { iptvRefresh(gen, tok) }
                return
            }
        }
        showToast("Already refreshing…")
    }

    /** Re-adopt a stream that was handed elsewhere as the main stream. */
    fun restoreMain(s: IptvStream) {
        s.onReady = { onStreamReady(s) }
        // Failures are ignored, there is no retry hook, multiview policy is off and the stream
        // counts as started.
        s.onFailed = { _, _ -> }
        s.retryStart = null
        s.mvPolicy = false
        s.started = true
    }

    // Event ordinal 1 opens the channel actions, ordinal 2 is OK; ordinal 0 does nothing.
    fun runOk(event: IptvOkEvent) {
        val none = IptvModal.None
        when (event.ordinal) {
            1 -> {
                // These actions run only with no sheet, typed number or modal open and a ready
                // lineup.
                if (mvEntry == null && numBuf.isEmpty() && modal == none && phase is IptvPhase.Ready) {
                    when (surfaceState) {
                        IptvSurface.Watching -> {
                            val cur = current
                            if (cur != null) openChannelActions(this, cur)
                        }
                        IptvSurface.Browser -> if (bPane == IptvPane.Channels) {
                            val bCh = chanList.getOrNull(bChanIdx)
                            if (bCh != null) openChannelActions(this, bCh)
                        }
                        IptvSurface.Guide -> openGuideActions()
                        IptvSurface.Search -> if (sFocus == IptvSearchFocus.Results && searchKb.inResults) {
                            val rc = searchRows().getOrNull(searchKb.idx)
                            if (rc != null) openChannelActions(this, rc)
                        }
                        IptvSurface.Sports -> OdFocus.toggleSportFollow(this)
                        else -> {}
                    }
                }
            }
            2 -> runOkPress(none)
            else -> {}
        }
    }

    private fun runOkPress(none: IptvModal) {
        val leave = IptvModal.Leave
        val sheet = mvEntry
        if (sheet != null) {
            // An open multiview entry sheet takes OK first and runs the focused row's action.
            sheet.rows.getOrNull(mvEntryIdx)?.action?.invoke()
            return
        }
        if (numBuf.isNotEmpty()) {
            commitNumber()
            return
        }
        // Before the lineup is ready, and with no modal, OK drives the phase buttons or the link
        // and settings screens.
        if (phase !is IptvPhase.Ready && modal == none) {
            when (surfaceState) {
                IptvSurface.Settings -> okSettings(this)
                IptvSurface.Link -> if (linkError) linkAttempt++
                else -> when (phase) {
                    // LoadFailed: button 0 reloads, the other opens Settings. Empty: button 0
                    // refreshes, the other opens Link with its state cleared.
                    IptvPhase.LoadFailed -> if (phaseIdx == 0) reloadToken++ else openSettings()
                    is IptvPhase.Empty -> if (phaseIdx == 0) {
                        refreshChannels()
                    } else {
                        link = null
                        linkError = false
                        surface = IptvSurface.Link
                    }
                    IptvPhase.NoSignIn -> {
                        modal = leave
                        modalIdx = 0
                    }
                    else -> {}
                }
            }
            return
        }
        val m = modal
        if (m != none) {
            when (m) {
                IptvModal.None -> {}
                IptvModal.Leave -> {
                    // Leave sheet: row 0 stays, back to the player if one is playing; any other
                    // row stops playback and exits.
                    if (modalIdx == 0) {
                        if (current != null) toWatching() else closeModal()
                    } else {
                        mv?.shutdown()
                        main.player.stop()
                        onExit()
                    }
                }
                is IptvModal.Confirm -> {
                    // In a confirm sheet row 0 cancels.
                    if (modalIdx == 0) {
                        closeModal()
                        return
                    }
                    when (val kind = m.kind) {
                        IptvConfirm.Remove -> {
                            closeModal()
                            // In dev mode the test streams are kept and a toast explains;
                            // otherwise removal runs in the background.
                            if (devMode.on) {
                                modal = none
                                showToast("Test streams can't be removed. Turn them off in Settings.")
                            } else {
                                val tok = token
                                if (tok != null) {
                                    scope.launch { removeSource(this@IptvModel, tok) }
                                }
                            }
                        }
                        is IptvConfirm.Hide -> {
                            // Only a group that is still shown is toggled, so confirming twice
                            // cannot show it again.
                            if (rule.shown(kind.group)) toggleCategory(kind.group)
                            closeModal()
                        }
                        IptvConfirm.ClearRecent -> {
                            // Stored and in-memory recent lists are both emptied before
                            // reconcileBrowser runs.
                            prefs.setRecent(emptyList())
                            recentIds = emptyList()
                            recentSnapshot = null
                            closeModal()
                            reconcileBrowser(this)
                        }
                    }
                }
                IptvModal.LookPicker -> {
                    // modalIdx 0, 1 and 2 pick the new, classic and aurum looks; any other index
                    // does nothing.
                    val next = listOf("new", "classic", "aurum").getOrNull(modalIdx) ?: return
                    val ctx = context
                    val stored = ctx.getSharedPreferences("iptv_look", 0).getString("iptv_look", "new")
                    // Anything but a known look reads as the new look.
                    val cur = if (stored == "classic" || stored == "aurum") stored else "new"
                    // Picking the look already in use just closes the picker.
                    if (next == cur) {
                        closeModal()
                        return
                    }
                    val look = if (next == "classic" || next == "aurum") next else "new"
                    ctx.getSharedPreferences("iptv_look", 0).edit().putString("iptv_look", look).apply()
                    // Playback stops before the chosen look's activity starts and this screen
                    // exits.
                    mv?.shutdown()
                    main.stopAndClear()
                    val target = when (next) {
                        "classic" -> IptvClassicActivity::class.java
                        "aurum" -> IptvAurumActivity::class.java
                        else -> IptvActivity::class.java
                    }
                    ctx.startActivity(Intent(ctx, target))
                    onExit()
                }
                is IptvModal.Actions -> runAction(m, none)
                is IptvModal.Details -> {
                    // OK while the description text has focus only moves focus back to the first
                    // button.
                    if (detailTextFocus) {
                        detailTextFocus = false
                        modalIdx = 0
                        return
                    }
                    when (modalIdx) {
                        0 -> {
                            val channel = m.channel
                            // The zap group follows the surface the details came from; from
                            // search, a channel outside the visible catalog zaps within
                            // Favourites.
                            val group = when (surfaceState) {
                                IptvSurface.Browser -> settledGroup
                                IptvSurface.Guide -> gGroup
                                IptvSurface.Search ->
                                    if (catalog?.visibleIds?.contains(channel.id) == true) channel.group else "Favourites"
                                else -> zapGroup
                            }
                            if (channel.id == current?.id) {
                                commitGroup(group)
                                toWatching()
                            } else {
                                toWatching()
                                tune(channel, group = group)
                            }
                        }
                        1 -> toggleFavourite(m.channel)
                        else -> closeModal()
                    }
                }
                is IptvModal.Picker -> {
                    val kind = m.kind
                    val kb = pickerKb(kind)
                    // With focus on the keyboard, OK types the focused key.
                    if (!kb.inResults) {
                        pressKey(kb, kb.focusedKey())
                        return
                    }
                    val row = pickerItems(kind).getOrNull(kb.idx) ?: return
                    val key = row.key
                    when (kind) {
                        IptvPickKind.GuideGroup -> {
                            closeModal()
                            applyGuideGroup(this, key)
                        }
                        IptvPickKind.Category -> {
                            // Category toggles keep the picker open; reconcilePicker then runs for
                            // its list.
                            toggleCategory(key)
                            reconcilePicker(kind)
                        }
                        IptvPickKind.Group, IptvPickKind.HiddenGroup -> {
                            closeModal()
                            // Picking a group reveals it if needed, falls back to row 0 when it
                            // cannot be found, and opens the channel pane unless it is empty.
                            var i = groupRows.indexOfFirst { r: IptvGroupRow -> r.key == key }
                            if (i < 0) i = revealGroup(this, key)
                            setGroup(this, if (i >= 0) i else 0, true)
                            bPane = if (chanList.isEmpty()) IptvPane.Groups else IptvPane.Channels
                        }
                    }
                }
            }
            return
        }
        runSurfaceOk()
    }

    private fun runAction(m: IptvModal.Actions, none: IptvModal) {
        // A modalIdx past the end gives null and does nothing.
        val choice = m.items.getOrNull(modalIdx)
        val ch = m.channel
        when (choice) {
            null -> {}
            IptvAct.ToggleFavourite -> {
                if (ch != null) toggleFavourite(ch)
                closeModal()
            }
            IptvAct.Multiview -> if (ch != null) {
                closeModal()
                modal = none
                // Ignoring the plan limit makes the limit unknown, as does a lineup without one.
                val ignoreLimit = prefs.p.getBoolean("mv_ignore_limit", false)
                val maxConnections = if (ignoreLimit) null else lineup?.maxConnections
                // Device cap, 4 until measured, lowered to a learned cap when one exists: hardware
                // 6 and learned 3 give 3.
                var capped = OdFocus.hardwareCap ?: 4
                val learned = OdFocus.learnedCap
                if (learned != null) capped = minOf(capped, learned)
                val label = lineup?.label ?: ""
                // Saved arrangements are keyed by the lineup label, or "source" when it is blank.
                val source = if (label.isBlank()) "source" else label
                val last = loadSavedMultiview(source)
                val cur = current
                val watching = cur != null && ch.id == cur.id
                // A plan limit of exactly 1 gets the one-at-a-time sheet; other limits, or none
                // known, go on to the device checks.
                if (maxConnections == null || maxConnections != 1) {
                    if (capped <= 1) {
                        mvEntry = MvEntrySheet(
                            null,
                            "This TV supports up to 1 channel together. You can still keep watching or choose a different channel.",
                            listOf(MvRow("", true) { mvEntry = null }),
                        )
                        mvEntryIdx = 0
                    } else if (last != null) {
                        // The first row names the start: the chosen channel when nothing plays or
                        // it is the one playing, otherwise adding it.
                        val first = if (cur == null) {
                            "Start with " + ch.display
                        } else if (watching) {
                            "Start with " + cur.display
                        } else {
                            "Add " + ch.display
                        }
                        val note = if (maxConnections == null) "Stream limit unknown. Channels will open one at a time." else ""
                        mvEntry = MvEntrySheet(
                            null,
                            note,
                            listOf(
                                MvRow(first, true) { this.mvStartNow(ch) },
                                MvRow("Resume last Multiview", true) { IptvMultiviewResumeLambda(this, last, 0).invoke() },
                                MvRow("Keep watching", true) { mvEntry = null },
                            ),
                        )
                        mvEntryIdx = 0
                    } else {
                        // Without a saved arrangement multiview starts straight away.
                        this.mvStartNow(ch)
                    }
                } else {
                    val rows = listOf(MvRow("", true) { mvEntry = null })
                    mvEntry = MvEntrySheet(
                        null,
                        "Your plan plays one channel at a time. Multiview needs a plan with more streams.",
                        rows,
                    )
                    mvEntryIdx = 0
                    // The server is asked again in the background; recheckPlanLimit closes this
                    // sheet if the plan now allows more.
                    scope.launch { recheckPlanLimit(this@IptvModel, rows) }
                }
            }
            IptvAct.Watch -> if (ch != null) {
                closeModal()
                watchFromGuide(this, ch)
            }
            IptvAct.Details -> if (ch != null) {
                // A programme chosen explicitly is passed on; otherwise openDetails picks its own.
                if (m.explicitProgramme) openDetails(this, ch, m.programme, false) else openDetails(this, ch)
            }
            IptvAct.Retry -> {
                closeModal()
                retryLive(this)
            }
            IptvAct.Guide -> {
                closeModal()
                // The guide opens on the browser's settled group or the guide's own group;
                // elsewhere openGuide falls back to the zap group.
                val g = when (surfaceState) {
                    IptvSurface.Browser -> settledGroup
                    IptvSurface.Guide -> gGroup
                    else -> null
                }
                openGuide(ch?.id, g)
            }
            IptvAct.Tune -> {
                closeModal()
                val cur = current
                // Re-tunes the playing channel without the banner.
                if (cur != null) tune(cur, false)
            }
            IptvAct.Hide -> {
                // A group from the sheet goes through hideTargetOf; without one the channel's own
                // group is the target. Hiding is confirmed first.
                val t = m.group?.let { hideTargetOf(it) } ?: ch?.group
                if (t != null) {
                    modal = IptvModal.Confirm(IptvConfirm.Hide(t))
                    modalIdx = 0
                }
            }
            IptvAct.ClearRecent -> {
                modal = IptvModal.Confirm(IptvConfirm.ClearRecent)
                modalIdx = 0
            }
            IptvAct.Search -> {
                closeModal()
                openSearch()
            }
            IptvAct.Jump -> {
                closeModal()
                val group = m.group
                if (group != null) jumpToGroup(this, group)
            }
            IptvAct.Categories -> {
                closeModal()
                openCategories(surfaceState)
            }
        }
    }

    // The saved Multiview arrangement for [source], if it parses.
    private fun loadSavedMultiview(source: String): MvSaved? {
        // Only an arrangement saved for the same source is offered.
        if (prefs.p.getString("mv_last_source", null) != source) return null
        val raw = prefs.p.getString("mv_last", null)
        if (raw.isNullOrEmpty()) return null
        // Five fields split on the U+001F unit separator; the first must read "1".
        val parts = raw.split('\u001F')
        if (parts.size != 5 || parts[0] != "1") return null
        return runCatching {
            val ids = decList(parts[1])
            // One to four channel ids; this return leaves loadSavedMultiview with null, not just
            // the runCatching block.
            if (ids.isEmpty() || ids.size > 4) return null
            // Focus and layout are URL-decoded, empty becoming null; any decode error makes the
            // whole load null.
            val focus = URLDecoder.decode(parts[2], "UTF-8").takeIf { it.isNotEmpty() }
            val audio = decList(parts[3])
            val layout = URLDecoder.decode(parts[4], "UTF-8").takeIf { it.isNotEmpty() }
            MvSaved(ids, focus, audio, layout)
        }.getOrNull()
    }

    private fun runSurfaceOk() {
        when (surfaceState) {
            IptvSurface.Watching -> {
                // A failed channel retries on OK.
                if (playError != null) {
                    val cur = current
                    if (cur != null) tune(cur, false)
                } else {
                    // With no error, OK opens the browser on the playing channel.
                    openBrowserOnCurrent()
                }
            }
            IptvSurface.Browser -> runBrowserOk()
            IptvSurface.Guide -> runGuideOk()
            IptvSurface.Search -> {
                val h = searchKb
                when (sFocus) {
                    IptvSearchFocus.Keys -> pressKey(h, h.focusedKey())
                    IptvSearchFocus.Results -> {
                        val ch = searchRows().getOrNull(h.idx) ?: return
                        // Channels outside the visible catalog zap within Favourites.
                        val group = if (catalog?.visibleIds?.contains(ch.id) == true) ch.group else "Favourites"
                        if (ch.id == current?.id) {
                            commitGroup(group)
                            toWatching()
                        } else {
                            toWatching()
                            tune(ch, group = group)
                        }
                    }
                    else -> openCategories(IptvSurface.Search)
                }
            }
            IptvSurface.Settings -> okSettings(this)
            IptvSurface.Categories -> if (catFocusBulk) {
                val vis = rule.vis
                // Bulk rows: 0 opens the category picker, 1 shows every group, 2 hides every
                // group, others clear the overrides so languages decide.
                when (catBulkIdx) {
                    0 -> {
                        modal = IptvModal.Picker(IptvPickKind.Category)
                        modalIdx = 0
                        categoryKb.inResults = false
                    }
                    1 -> {
                        val names = index?.categoryRows ?: emptyList()
                        saveVisibility(vis.copy(show = names.toSet(), hide = emptySet<String>()))
                        showToast("Every group is shown.")
                    }
                    2 -> {
                        val names = index?.categoryRows ?: emptyList()
                        saveVisibility(vis.copy(show = emptySet<String>(), hide = names.toSet()))
                        showToast("Every group is hidden. Favourites and Recent stay available.")
                    }
                    else -> {
                        saveVisibility(vis.copy(show = emptySet<String>(), hide = emptySet<String>()))
                        showToast("Groups follow your languages again.")
                    }
                }
            } else {
                // A single row flips that group's visibility.
                index?.categoryRows?.getOrNull(catIdx)?.let { toggleCategory(it) }
            }
            IptvSurface.Languages -> {
                val langRows: List<String> = index?.langStats?.ordered ?: emptyList()
                if (langSports) {
                    // Row 0 is "all languages"; the rest toggle one language.
                    val row = langRows.getOrNull(langIdx - 1)
                    if (row != null) {
                        val chosen = sportsLangs ?: emptySet()
                        // Toggles the language; removing the last one saves an empty set, which
                        // saveSportsLanguages turns into all languages.
                        saveSportsLanguages(if (row in chosen) chosen - row else chosen + row)
                    } else {
                        saveSportsLanguages(null)
                        showToast("Live Sports shows all languages.")
                    }
                } else {
                    // A group language row toggles one language; the row past the list resets to
                    // the default languages with no show or hide overrides, keeping the current
                    // lookup function.
                    val row = langRows.getOrNull(langIdx)
                    if (row != null) {
                        val vis = rule.vis
                        @Suppress("UNCHECKED_CAST")
                        val langs = vis.executorServiceOrNull as Set<String>
                        saveVisibility(vis.copy(languages = if (row !in langs) langs + row else langs - row))
                    } else {
                        saveVisibility(
                            MergedDispatcher(IptvVisibilityKt.IPTV_DEFAULT_LANGUAGES, emptySet<String>(), emptySet<String>(), rule.vis.runningSyncCalls as (String) -> String),
                        )
                        showToast("English only, and your group choices are cleared.")
                    }
                }
            }
            IptvSurface.Link -> if (linkError) linkAttempt++
            IptvSurface.Sports -> when (spFocus) {
                IptvSportFocus.Leagues -> {
                    // The league list moves to events only when it has some; after a load error OK
                    // retries instead.
                    if (this.sportEvents.isNotEmpty()) {
                        spFocus = IptvSportFocus.Events
                    } else if (spError != null) {
                        spRetry++
                    }
                }
                IptvSportFocus.Events -> {
                    if (spMatches.isNotEmpty()) {
                        spFocus = IptvSportFocus.Channels
                        spChan = 0
                        spChanTop = 0
                    } else {
                        // With no matching channels, the toast tells whether matching is still
                        // running.
                        showToast(if (spMatching) "Looking for channels…" else "No channel in your playlist lists this yet")
                    }
                }
                IptvSportFocus.Channels -> {
                    val match = spMatches.getOrNull(spChan) ?: return
                    OdFocus.watchSportChannel(this, match.channel)
                }
            }
        }
    }

    /** Browser OK: open or enter a group, tune a channel, run a tool or recovery action. */
    private fun runBrowserOk() {
        when (bPane) {
            IptvPane.Groups -> {
                val key = groupRows.getOrNull(bGroupIdx)?.key ?: return
                if (key == "Live Sports") {
                    sportsOpen = !sportsOpen
                    // Closing Live Sports while a sport group inside it is settled settles on Live
                    // Sports itself.
                    if (!sportsOpen && iptvSportOfGroup(settledGroup) != null) settleGroup(this, "Live Sports")
                    return
                }
                if (key == "All channels") {
                    allOpen = !allOpen
                    if (!allOpen) {
                        peekGroup = null
                        val providers = index?.providerCounts?.keys ?: emptySet()
                        // Closing the folder moves a group inside it back to All channels.
                        if (settledGroup in providers || settledGroup == "" || iptvCountryOfGroup(settledGroup) != null) {
                            settleGroup(this, "All channels")
                        }
                    }
                    return
                }
                val country = iptvCountryOfGroup(key)
                if (country != null) {
                    // Country folders toggle open; closing the folder of the settled provider
                    // group settles on the country row instead.
                    countriesOpen = if (country in countriesOpen) countriesOpen - country else countriesOpen + country
                    if (country !in countriesOpen &&
                        iptvGroupCountryCached(settledGroup) == country &&
                        settledGroup in visibleProviderGroups
                    ) {
                        settleGroup(this, key)
                    }
                    return
                }
                // Any other group opens its channel list.
                enterChannels(this)
            }
            IptvPane.Channels -> {
                val ch = chanList.getOrNull(bChanIdx) ?: return
                val group = settledGroup
                // The position is saved with rememberPosition before tuning.
                rememberPosition(this)
                if (ch.id == current?.id) {
                    commitGroup(group)
                    toWatching()
                } else {
                    toWatching()
                    tune(ch, group = group)
                }
            }
            IptvPane.Recovery -> {
                // Recovery buttons come from emptyStateFor for the settled group and are matched
                // by label.
                val action = emptyStateFor(this, settledGroup).buttons.getOrNull(bRecoveryIdx) ?: return
                when (action) {
                    "Find channels", "All channels" -> jumpToGroup(this, "All channels")
                    "Choose groups" -> openCategories(IptvSurface.Browser)
                    "Restore defaults" -> {
                        // Restore defaults: default languages and no overrides, with focus back on
                        // the groups.
                        saveVisibility(
                            MergedDispatcher(IptvVisibilityKt.IPTV_DEFAULT_LANGUAGES, emptySet<String>(), emptySet<String>(), rule.vis.runningSyncCalls as (String) -> String),
                        )
                        bPane = IptvPane.Groups
                    }
                    "Choose languages" -> {
                        navigateTo(IptvSurface.Languages)
                        langSports = false
                        langIdx = 0
                        langTop = 0
                        surface = IptvSurface.Languages
                    }
                    "Retry" -> retryLive(this)
                    "Choose a hidden group" -> {
                        modal = IptvModal.Picker(IptvPickKind.HiddenGroup)
                        modalIdx = 0
                        hiddenKb.inResults = false
                    }
                    else -> {}
                }
            }
            else -> if (bPane.ordinal == 2) {
                // The group filter pane opens the group picker.
                modal = IptvModal.Picker(IptvPickKind.Group)
                modalIdx = 0
                groupKb.inResults = false
            } else {
                // The tool rail.
                when (IPTV_RAIL.getOrNull(bToolIdx)) {
                    "Search" -> openSearch()
                    "Sports" -> openSports()
                    "TV guide" -> openGuideFromBrowser(this)
                    "Settings" -> openSettings()
                    else -> enterChannels(this)
                }
            }
        }
    }

    private fun runGuideOk() {
        // The guide side panel takes OK while open.
        if (gSide) {
            okGuideSide(this)
            return
        }
        val list = guideChannels
        when (gFocus) {
            IptvGuideFocus.Cells -> {
                val ch = list.getOrNull(gRow) ?: return
                val sel = guideSelected(this)
                // A programme that is not on now opens its details instead of tuning.
                if (sel != null && (sel.realStart > clock || sel.end <= clock)) {
                    openDetails(this, ch, sel, false)
                } else {
                    guideOk(this, ch)
                }
            }
            IptvGuideFocus.Label -> {
                val ch = list.getOrNull(gRow) ?: return
                guideOk(this, ch)
            }
            IptvGuideFocus.Retry -> {
                if (list.isEmpty()) {
                    // An empty guide's Retry opens Categories when every category is hidden, else
                    // switches to All channels; with channels it clears the error and asks for a
                    // new fetch.
                    if (allCategoriesHidden) openCategories(IptvSurface.Guide) else applyGuideGroup(this, "All channels")
                } else {
                    gError = false
                    gRetry++
                    gFocus = IptvGuideFocus.Cells
                }
            }
            else -> when (gTool) {
                0 -> {
                    modal = IptvModal.Picker(IptvPickKind.GuideGroup)
                    modalIdx = 0
                    guideGroupKb.inResults = false
                }
                1 -> {
                    gStart = iptvGuideFloor(OdFocus.iptvNow())
                    gCursor = OdFocus.iptvNow()
                }
                2 -> guideShift(this, -1)
                else -> guideShift(this, 1)
            }
        }
    }

    /** Persist the Live Sports language filter; empty means all languages. */
    fun saveSportsLanguages(set: Set<String>?) {
        // Null and empty both mean all languages, so the key is removed rather than stored empty.
        val s: Set<String>? = if (set.isNullOrEmpty()) null else set
        prefs.p.edit().apply {
            if (s != null && s.isNotEmpty()) {
                putStringSet("iptv_sports_lang", s)
            } else {
                remove("iptv_sports_lang")
            }
        }.apply()
        sportsLangs = s
    }

    /** Persist a visibility rule and make it current. */
    @Suppress("UNCHECKED_CAST")
    fun saveVisibility(next: MergedDispatcher) {
        // Writes the languages, show and hide sets and the flag the one-time move in init checks,
        // then swaps in a new rule so state reading rule updates.
        prefs.p.edit()
            .putStringSet("iptv_group_langs", next.executorServiceOrNull as Set<String>)
            .putStringSet("iptv_group_show", next.readyAsyncCalls as Set<String>)
            .putStringSet("iptv_group_hide", next.runningAsyncCalls as Set<String>)
            .putBoolean("", true)
            .apply()
        rule = IptvCategoryRule(next)
    }

    /** Recent channels until something is typed, then the search results. */
    fun searchRows(): List<IptvChannel> = if (searchKb.query.isBlank()) recentList else searchResults

    fun showBanner(ms: Long = 4500L) {
        // Bumping bannerTick marks each call as a new showing even when the deadline is unchanged.
        bannerUntil = System.currentTimeMillis() + ms
        bannerTick++
    }

    /** Show a toast; the id bump lets a repeated message show again. */
    fun showToast(text: String) {
        toast = text
        toastId++
    }

    /** Drop everything tied to the old source before a new lineup loads. */
    fun sourceChanged() {
        mv?.shutdown()
        mvEntry = null
        // Bumping wantedGen makes an index build still in flight drop its result.
        wantedGen++
        phase = IptvPhase.Loading
        index = null
        catalog = null
        catalogFor = null
        indexLineup = null
        guideTunes.pending = null
        guideTunePendingState = null
        // The guide generation is bumped and the map cleared together under the lock, so a merge
        // in progress stops at its next generation check.
        synchronized(guideStore.lock) {
            guideStore.generation += 1L
            guideStore.map.clear()
        }
        guideVersion++
        gWindows.clear()
        gVersion++
        pendingId = null
        savedRecall = null
        // Recall starts empty for the new source, and savedRecall is null so the next proved play
        // writes it.
        playedRecall = IptvRecall(null, null)
        liveEvents = emptyList()
    }

    fun toWatching() {
        modal = IptvModal.None
        numBuf = ""
        // Watching is a root surface, so the return stack is cleared.
        backStack.clear()
        surface = IptvSurface.Watching
    }

    /** Flip a group's visibility; an override that matches the language default is dropped. */
    @Suppress("UNCHECKED_CAST")
    fun toggleCategory(group: String) {
        val vis = rule.vis
        val hide = vis.runningAsyncCalls as Set<String>
        val show = vis.readyAsyncCalls as Set<String>
        // With the group shown by its languages and no override, shown is true, backToDefault
        // false, and it lands in hide. Next time it is in hide, shown is false, backToDefault
        // true, and both overrides are removed.
        val showing = if (group in hide) {
            false
        } else if (group in show) {
            true
        } else {
            null
        }
        val shown = showing ?: vis.byLanguage(group)
        val backToDefault = !shown == vis.byLanguage(group)
        saveVisibility(
            vis.copy(
                show = if (!shown && !backToDefault) show + group else show - group,
                hide = if (shown && !backToDefault) hide + group else hide - group,
            ),
        )
    }

    /** Flip favourite on [ch] and toast the result. */
    fun toggleFavourite(ch: IptvChannel) {
        val id = ch.id
        val next = if (id in favourites) favourites - id else favourites + id
        prefs.setFavourites(next)
        favourites = next
        showToast(if (id in next) "Added to Favourites" else "Removed from Favourites")
    }

    /** Play [ch], committing [group] if given; [showInArea] shows the banner. */
    fun tune(ch: IptvChannel, showInArea: Boolean = true, group: String? = null) {
        val tid = ch.id
        // A direct tune drops any coalesced guide tune so it cannot land after this one.
        guideTunes.pending = null
        guideTunePendingState = null
        if (group != null) commitGroup(group)
        previewChannel = null
        removedFromPlaylist = false
        prefs.setLastChannel(tid)
        // The channel stays pending until onStreamReady proves it plays; the last channel is saved
        // at once.
        pendingId = tid

        // A stream that was handed to a pane is replaced by a fresh one.
        if (main.pane) {
            val old = main
            // The old pane stream stops now and is released in a coroutine once the new stream has
            // replaced it.
            old.stopAndClear()
            main = newStream(false)
            scope.launch { old.release() }
        }
        main.begin(ch)
        if (showInArea) showBanner()
    }

    fun typeInto(kb: IptvKb, text: String) {
        // Capped at 40 characters: 35 typed plus 10 dictated keeps the first 40.
        kb.query = (kb.query + text).take(40)
        kb.idx = 0
        kb.top = 0
    }

    /** Channel up/down: a tap tunes at once, a held key previews. */
    fun watchZap(delta: Int, e: KeyEvent) {
        // While Live TV is still loading, only the first press toasts; repeats stay silent.
        if (zapGroup == "Live TV" && liveTvPending) {
            if (e.nativeKeyEvent.repeatCount == 0) showToast("Popular channels are still loading")
            return
        }
        val next = zapList
        if (next.isEmpty()) return
        val step = heldStep(e)
        if (step == 0) return
        // A repeat walks the preview step times from the previewed channel and commits it after 10
        // s unless another move restarts the timer.
        if (e.nativeKeyEvent.repeatCount != 0) {
            var peek = previewChannel ?: current
            for (i in 0 until step) peek = zapTarget(next, delta, peek) ?: peek
            previewChannel = peek
            bannerUntil = System.currentTimeMillis() + 10000
            previewJob?.cancel()
            previewJob = scope.launch {
                delay(10000L)
                commitPreview()
            }
            return
        }
        if (zapGroup == "Live TV" && liveTvPending) {
            showToast("Popular channels are still loading")
            return
        }
        val list = zapList
        if (list.isEmpty()) return
        // A tap steps once from the previewed channel if one shows, so it continues from a held
        // preview.
        val target = zapTarget(list, delta, previewChannel ?: current)
        if (target != null) tune(target)
    }

    /**
     * The channel [delta] steps from [current] in [set], wrapping. When [current]
     * is not in the set, the nearest channel by lineup order is used.
     */
    fun zapTarget(set: List<IptvChannel>, delta: Int, current: IptvChannel?): IptvChannel? {
        if (set.isEmpty()) return null
        var i = -1
        if (set !== zapList) {
            i = set.indexOfFirst { s: IptvChannel -> s.id == current?.id }
        } else {
            // zapIndex is the position table of zapList.
            val at = zapIndex[current?.id ?: ""]
            if (at != null) i = at
        }
        if (i >= 0) {
            // Wrapping: with 5 channels, index 4 and delta 1 give index 0; index 0 and delta -1
            // give 4.
            return set[(i + delta).mod(set.size)]
        }
        // Without an index the first channel is the answer.
        val idx = index ?: return set.first()
        val order = idx.indexById
        val place = order[current?.id ?: ""]
        if (place != null) {
            if (delta > 0) {
                // By lineup order: forward takes the first channel after the current place, back
                // the last one before it, wrapping to the other end when there is none.
                return set.firstOrNull { ch: IptvChannel -> (order[ch.id] ?: 0) > place } ?: set.first()
            }
            return set.lastOrNull { ch: IptvChannel -> (order[ch.id] ?: 0) < place } ?: set.last()
        }
        // A current channel unknown to the index, or none: forward starts at the first channel,
        // back at the last.
        return if (delta < 0) set.last() else set.first()
    }

    /** A request from the guide to tune to [channel] within [group]. */
    data class GuideTuneRequest(
        val channel: IptvChannel,
        val group: String,
    )

    companion object {
        /** How long a pane may stay without a first frame before the attempt counts as an open timeout. */
        const val OPEN_TIMEOUT_MS = 15_000L

        /** Plain record of open timeouts: a running count and the time of the last one. */
        fun recordOpenTimeout(context: Context) {
            val p = context.getSharedPreferences("melnerix_iptv_diag", Context.MODE_PRIVATE)
            // Read, increment and write: 2 stored timeouts become 3, and the time of this one is
            // saved with it.
            p.edit().putInt("open_timeouts", p.getInt("open_timeouts", 0) + 1)
                .putLong("open_timeout_last", System.currentTimeMillis()).apply()
        }
    }
}

/**
 * Asks the server again for the stream limit behind the "one channel at a time" sheet; when the
 * plan now allows more than one stream and that sheet (still holding [rows]) is open, it is closed.
 */
suspend fun recheckPlanLimit(m: IptvModel, rows: List<MvRow>) {
    // A failed or empty answer leaves the sheet as it is.
    val max = runCatching { m.fetchConnections()?.max }.getOrNull() ?: return
    // Identity on rows makes sure only this sheet closes, not a newer one shown since.
    if (max != 1 && m.mvEntry?.rows === rows) m.mvEntry = null
}
