package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Multiview: two to four channels at once. The panes are [st]'s slots (IptvStreams); [m] is the
 * screen model and [scope] runs every job, each tracked in [jobs]. Its other bodies sit in the
 * IptvMultiview*.kt files as extensions and in the IptvMultiviewLambda* callbacks.
 */
class IptvMultiview(val m: IptvModel, val scope: CoroutineScope) {
    /** Set once the session has ended; every job checks it after suspending. */
    var over = false

    internal var st by mutableStateOf(MvState())

    // Per pane: its zap group, recall, and the marks that say why it isn't playing.
    val groups = HashMap<IptvStream, String>()
    val recalls = HashMap<IptvStream, IptvRecall>()
    val removed = mutableStateMapOf<IptvStream, Boolean>()
    val blocked = mutableStateMapOf<IptvStream, MvBlock>()
    val missingIds = mutableStateMapOf<IptvStream, String>()
    val confirmedFull = mutableStateMapOf<IptvStream, Boolean>()
    val pendingIds = HashMap<IptvStream, String>()
    val held = HashMap<IptvStream, Boolean>()
    /** Playing panes whose audio is known to decode to PCM (see ensurePcmStaged). */
    val staged = HashSet<IptvStream>()
    val replaceJobs = HashMap<IptvStream, Job>()

    // The start under way: its pane, whether it adds a stream, and the pane watched for contention.
    var pendingStart by mutableStateOf<IptvStream?>(null)
    var pendingNetNew = false
    var watched: IptvStream? = null

    val jobs = HashSet<Job>()
    var openJob: Job? = null
    var watchJob: Job? = null
    var checkJob: Job? = null
    var numJob: Job? = null
    var okJob: Job? = null
    var backJob: Job? = null
    var addJob: Job? = null
    var chJob: Job? = null
    var snapJob: Job? = null
    var serialJob: Job? = null
    var hintJob: Job? = null
    private var plateJob: Job? = null
    private var usageJob: Job? = null

    // Overlays: the one shown and the ones under it, the picker, the expanded pane.
    internal var ov by mutableStateOf<MvOverlay>(MvOverlay.None)
    var ovIdx by mutableIntStateOf(0)
    private val under = ArrayList<Pair<MvOverlay, Int>>()
    var picker by mutableStateOf<IptvMvPicker?>(null)
    var expanded by mutableStateOf<IptvStream?>(null)
    var numBuf by mutableStateOf("")
    var chPreview by mutableStateOf<Pair<IptvStream, IptvChannel>?>(null)
    var detailScroll by mutableIntStateOf(0)
    var detailMax by mutableIntStateOf(0)
    var detailMaxScroll by mutableIntStateOf(0)
    var hintOn by mutableStateOf(false)
    var hintPending = false
    var plateOn by mutableStateOf(false)
    var usageOn by mutableStateOf(false)
    var checking by mutableStateOf(false)
    var backArmed = false
    var backFired = false
    val okPress = IptvOkPress()

    // The picker's remembered positions per group, and the group of the last add.
    val pickMem = HashMap<String, Pair<Int, Int>>()
    var lastAddGroup: Pair<String, String?>? = null

    // Limits: the plan's (connections reply, else the lineup's), the TV's, the learned bound.
    var conn by mutableStateOf<IptvConnections?>(null)
    val ignoringLimit: Boolean = m.prefs.p.getBoolean("mv_ignore_limit", false)
    val knownMax: Int?
        get() = if (ignoringLimit) null else conn?.max ?: m.lineup?.maxConnections
    val deviceCap: Int
        get() = minOf(OdFocus.hardwareCap ?: 4, OdFocus.learnedCap ?: 4)
    val learner = MvKickLearner()
    /** The playlist the saved layout and learned bounds belong to. */
    val source: String = m.lineup?.label?.takeIf { it.isNotBlank() } ?: "source"
    val openCount: Int
        get() = st.slots.count { it.open }
    var guardOkAt = 0L
    /** Starts panes one at a time; its holder is [pendingStart]. */
    internal val coord = MvStartCoordinator({ delay(it) }, this) { IptvMultiviewLambda6(this, 1)(it) }

    init {
        learner.bound = m.prefs.p.getInt("mv_bound_${source.hashCode()}", 0).takeIf { it > 0 }
    }

    /** Launches [block] in [scope] and keeps it in [jobs] until it completes. */
    fun track(block: suspend CoroutineScope.() -> Unit): Job {
        val job = scope.launch(block = block)
        jobs += job
        job.invokeOnCompletion { jobs.remove(job) }
        return job
    }

    /** Cancels every tracked job. */
    fun cancelJobs() {
        for (job in jobs.toList()) job.cancel()
    }

    internal fun push(overlay: MvOverlay, idx: Int) {
        if (ov != MvOverlay.None) under += ov to ovIdx
        ov = overlay
        ovIdx = idx
    }

    /** Closes the top overlay, back to the one under it. */
    fun closeOverlay() {
        val prev = under.removeLastOrNull()
        ov = prev?.first ?: MvOverlay.None
        ovIdx = prev?.second ?: 0
    }

    /** Closes every overlay and the picker. */
    fun clearOverlays() {
        under.clear()
        ov = MvOverlay.None
        ovIdx = 0
        picker = null
    }

    internal fun notice(body: String, rows: List<MvRow>) = push(MvOverlay.Notice(body = body, rows = rows), 0)

    /** Shows the pane plate for 4.5 s. */
    fun flashPlate() {
        plateOn = true
        plateJob?.cancel()
        plateJob = track { readyPlateOff() }
    }

    /** Shows the stream usage for 6 s. */
    fun flashUsage() {
        usageOn = true
        usageJob?.cancel()
        usageJob = track { readyUsageOff() }
    }

    fun refreshConn() {
        track { val c = fetchConnectionsOrNull(); if (c != null && !over) conn = c }
    }

    /** The pane's channel id, or the saved id of a channel the playlist no longer has. */
    fun channelIdOf(s: IptvStream): String? = s.channel?.id ?: missingIds[s]

    /**
     * Saves the layout for [source] as IptvModel.loadSavedMultiview reads it:
     * "1␟ids␟active id␟groups␟last small id", panes without a channel id left out.
     */
    fun save() {
        val panes = st.slots.filter { channelIdOf(it) != null }
        if (panes.isEmpty()) return
        val enc = { id: String? -> java.net.URLEncoder.encode(id ?: "", "UTF-8") }
        val raw = listOf(
            "1",
            encList(panes.map { channelIdOf(it)!! }),
            enc(st.active?.let(::channelIdOf)),
            encList(panes.map { groups[it] ?: "All channels" }),
            enc(st.lastSmall?.let(::channelIdOf)),
        ).joinToString("\u001F")
        m.prefs.p.edit().putString("mv_last", raw).putString("mv_last_source", source).apply()
    }

    /** Leaving keeps the layout, so the next Multiview entry offers to resume it. */
    fun saveOnExit() = save()

    /** Opens the channel picker: a channel for [target]'s pane, or for a new pane when null. */
    fun openPicker(target: IptvStream?) {
        picker = IptvMvPicker(target, this, false)
        push(MvOverlay.Picker, 0)
    }

    /** Shows the one-time hint once nothing else is open (readyShowHint checks again). */
    fun maybeHint() {
        if (hintPending) track { readyShowHint() }
    }

    /** Makes [s] a pane: it reports to this multiview, and a reconnect waits for [autoRetry]. */
    fun bind(s: IptvStream) {
        s.onReady = { IptvMultiviewLambda6(this, 0)(it) }
        s.onFailed = { stream, kind -> DashboardLambda38(13, this)(stream, kind) }
        s.retryStart = { IptvMultiviewBind3(this)(s, s.playGen) {} == true }
        s.mvPolicy = true
    }

    /** A new, empty pane in zap group [group]; the caller places it in the slots. */
    fun newPane(group: String): IptvStream {
        val s = m.newStream(true)
        bind(s)
        groups[s] = group
        return s
    }

    /** Only the active pane is heard. */
    fun applyAudio() {
        for (s in st.slots) s.setVolume(if (s === st.active) 1f else 0f)
    }

    /** Adds a pane once the plan's and the TV's limits allow: [sel] at once, or the picker without one. */
    fun addFlow(sel: IptvChannel?) {
        IptvMultiviewLambda33(this, false, IptvMultiviewLambda4(sel, this, m.zapGroup), 0)()
    }

    /** What [s]'s pane shows: the mark that keeps it from playing, its play error, or its player's progress. */
    fun stateOf(s: IptvStream): MvPaneState {
        val error = s.playError
        return when {
            removed[s] == true || blocked[s] == MvBlock.Removed ->
                MvPaneState.Terminal("Channel removed from your playlist.", "Choose another channel for this pane.")
            blocked[s] == MvBlock.TooMany ->
                MvPaneState.Terminal("This TV can't play another channel.", "Remove a pane, or replace a channel already playing.")
            blocked[s] == MvBlock.Waiting ->
                MvPaneState.Terminal("No stream is free for this channel right now.", "Replace a channel here, or remove a pane.")
            error != null -> MvPaneState.Terminal(error.title, error.body)
            s.channel == null || !s.open -> MvPaneState.Loading
            s.reopening || s.attempt > 0 -> MvPaneState.Reconnecting("Reconnecting…")
            !s.playerReady -> MvPaneState.Opening("Opening… ${s.channel?.display ?: ""}")
            s.buffering -> MvPaneState.Buffering
            else -> MvPaneState.Healthy
        }
    }

    fun isTerminal(s: IptvStream): Boolean = stateOf(s) is MvPaneState.Terminal

    /** The rows of an overlay's card; the focused one ([ovIdx]) runs on OK. */
    internal fun rowsOf(o: MvOverlay): List<MvRow> = when (o) {
        is MvOverlay.PaneActions -> {
            val s = o.stream
            val i = st.slots.indexOf(s)
            listOfNotNull(
                if (o.fromFull) MvRow("Show all channels", true) { IptvMultiviewLambda33(this, true, {}, 1)() }
                else MvRow("Expand", true) { clearOverlays(); expanded = s },
                MvRow("Watch this channel only", s.playerReady) { IptvMultiviewLambda21(s.playerReady, this, s)() },
                MvRow("Change channel", true) { IptvMultiviewLambda12(this, s, 1)() },
                if (st.slots.size == 3) MvRow("Make main pane", i != 0) { IptvMultiviewLambda20(i != 0, this, i)() } else null,
                s.channel?.let { ch -> MvRow("Details", true) { push(MvOverlay.Details(ch), 0) } },
                MvRow("Last channel", recalls[s]?.previous != null) { IptvMultiviewLambda12(this, s, 4)() },
                MvRow("Remove", true) { IptvMultiviewLambda12(this, s, 2)() },
                MvRow("Add channel", st.slots.size < 4) { IptvMultiviewLambda2(this, 1)() },
                MvRow("Clear Multiview", true) { IptvMultiviewLambda2(this, 2)() },
                MvRow("Cancel", true) { IptvMultiviewLambda2(this, 4)() },
            )
        }
        is MvOverlay.Recovery -> listOf(
            MvRow("Try again", true) { IptvMultiviewLambda12(this, o.stream, 0)() },
            MvRow("Change channel", true) { IptvMultiviewLambda12(this, o.stream, 1)() },
            MvRow("Remove", true) { IptvMultiviewLambda12(this, o.stream, 2)() },
            MvRow("Cancel", true) { IptvMultiviewLambda2(this, 11)() },
        )
        MvOverlay.Leave -> {
            val a = st.active
            listOf(
                MvRow("Keep ${a?.channel?.display ?: "this channel"} playing", a?.playerReady == true) {
                    IptvMultiviewLambda21(a?.playerReady == true, a, this)()
                },
                MvRow("Stop all channels", true) { IptvMultiviewLambda2(this, 5)() },
                MvRow("Cancel", true) { IptvMultiviewLambda2(this, 8)() },
            )
        }
        MvOverlay.Clear -> listOf(
            MvRow("Clear", true) { IptvMultiviewLambda2(this, 13)() },
            MvRow("Cancel", true) { IptvMultiviewLambda2(this, 9)() },
        )
        is MvOverlay.Notice -> o.rows
        else -> emptyList()
    }

    /**
     * Back: clears typed digits, then a running check, then the top overlay (the picker with it),
     * then the expanded pane; with nothing open it asks to leave. A long press is readyBackPress.
     */
    fun back() {
        when {
            numBuf.isNotEmpty() -> { numBuf = ""; numJob?.cancel() }
            checking -> { checkJob?.cancel(); checking = false }
            ov != MvOverlay.None -> { if (ov == MvOverlay.Picker) picker = null; closeOverlay() }
            expanded != null -> expanded = null
            else -> push(MvOverlay.Leave, 0)
        }
    }

    /**
     * Ends the session at once, saving nothing: jobs stop, the panes' callbacks are detached and
     * every pane but the main player is released; the main player goes back to the model.
     */
    fun shutdown() {
        over = true
        cancelJobs()
        clearOverlays()
        for (s in st.slots) {
            s.onReady = {}
            s.onFailed = { _, _ -> }
            s.retryStart = null
        }
        for (s in st.slots) if (s !== m.main) s.release()
        if (m.main in st.slots) m.restoreMain(m.main)
        if (m.mv === this) m.mv = null
    }

    /**
     * Ends the session from the Leave card or a pane's row: [keep] goes on playing full screen as
     * the model's channel; with [stopAll] every channel stops and Live TV returns to the browser.
     */
    fun endSession(keep: IptvStream?, stopAll: Boolean) {
        if (keep != null) m.main = keep
        shutdown()
        if (stopAll) {
            m.main.stopAndClear()
            m.openBrowser()
        } else {
            m.toWatching()
        }
    }

    /**
     * Removes pane [s]: its claim, pending start and marks go and its stream is released (the
     * model's main player moves to the pane that becomes active); the last pane ends the session.
     */
    fun remove(s: IptvStream) {
        val i = st.slots.indexOf(s)
        if (i < 0) return
        if (st.slots.size == 1) return endSession(null, true)
        if (expanded === s) expanded = null
        coord.forget(s)
        clearPending(s)
        replaceJobs.remove(s)?.cancel()
        for (marks in listOf(groups, recalls, removed, blocked, missingIds, confirmedFull, held)) marks.remove(s)
        st = st.remove(i)
        if (s === m.main) m.main = st.active ?: st.slots.first()
        s.release()
        applyAudio()
        save()
    }

    /** Restarts pane [s] on channel [id] of [group] through a scheduled replace; it adds no stream. */
    fun retune(s: IptvStream, id: String, group: String, reason: MvStartReason) {
        IptvMultiviewLambda9(this, s, id, group, false, reason)()
    }

    /**
     * Ends [s]'s pending start (a start of another pane is left alone); null ends any. Its claim on
     * [coord] goes with it, to the next start waiting there (onHolder makes that one pending).
     */
    fun clearPending(s: IptvStream?) {
        if (s != null) pendingIds.remove(s)
        if (s != null && pendingStart !== s) return
        val held = pendingStart
        pendingStart = null
        pendingNetNew = false
        if (held != null) coord.release(held)
    }
}
