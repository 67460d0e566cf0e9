package au.melnerix.tv

import kotlin.jvm.internal.Ref

/** What adding a pane meets, in the order IptvMultiviewGuard1.slotGuard reads it. */
enum class MvAddVerdict { Ok, FourPanes, DeviceFull, AccountFull, CantCheck, NoLimit, LearnedBound }

/**
 * The verdict on adding a pane: [held] panes (0 when the pane is already there) against four, the
 * [open] streams against the TV's [cap], then the account's [budget]; with no plan maximum, a
 * learned [bound] already reached by the [shown] panes with a first frame.
 */
fun mvAddVerdict(held: Int, open: Int, cap: Int, budget: MvBudget, bound: Int?, shown: Int): MvAddVerdict = when {
    held >= 4 -> MvAddVerdict.FourPanes
    open >= cap -> MvAddVerdict.DeviceFull
    budget == MvBudget.Allowed.INSTANCE -> MvAddVerdict.Ok
    budget == MvBudget.Full.INSTANCE -> MvAddVerdict.AccountFull
    budget == MvBudget.Unchecked.INSTANCE -> MvAddVerdict.CantCheck
    bound != null && shown >= bound -> MvAddVerdict.LearnedBound
    else -> MvAddVerdict.NoLimit
}

/**
 * Asks the account's connections: Allowed while one more stream fits ([target]'s own open stream
 * is not counted again), Full when not, Unknown without a maximum, Unchecked when the call fails.
 */
internal suspend fun IptvMultiview.checkAccount(target: IptvStream?): MvBudget {
    if (ignoringLimit) return MvBudget.Allowed.INSTANCE
    val c = fetchConnectionsOrNull() ?: return MvBudget.Unchecked.INSTANCE
    if (!over) conn = c
    val max = c.max ?: return MvBudget.Unknown.INSTANCE
    val active = (c.active ?: return MvBudget.Unknown.INSTANCE) - (if (target?.open == true) 1 else 0)
    return if (active < max) MvBudget.Allowed.INSTANCE else MvBudget.Full.INSTANCE
}

/**
 * After a provider refusal, asks the account once: when every stream of the plan is in use and
 * [s] is still a pane, it is marked confirmed full and Waiting (no stream is free for it).
 */
internal suspend fun IptvMultiview.failed(s: IptvStream) {
    if (checkAccount(s) == MvBudget.Full.INSTANCE && !over && s in st.slots) {
        confirmedFull[s] = true
        blocked[s] = MvBlock.Waiting
    }
}

/** The rows of a limit notice: keep watching, or replace the active pane's channel; then [extra]. */
internal fun IptvMultiview.keepReplaceRows(extra: List<MvRow>): List<MvRow> = listOf(
    MvRow("Keep watching", true) { clearOverlays() },
    MvRow("Replace a channel", st.active != null) { clearOverlays(); openPicker(st.active) },
) + extra

internal fun IptvMultiview.fourPanesNotice() =
    notice("Multiview shows up to four channels. Replace a channel already playing, or remove a pane.", keepReplaceRows(emptyList()))

internal fun IptvMultiview.deviceFullNotice() =
    notice("This TV can't play another channel. Replace a channel already playing, or remove a pane.", keepReplaceRows(emptyList()))

/** Every stream of the plan is in use; "Check again" asks the account once more (pickerGuard). */
internal fun IptvMultiview.accountFullNotice(slotExists: Boolean, then: () -> Unit) =
    notice("All the streams your plan allows are in use. Keep watching, or replace a channel already playing.",
        keepReplaceRows(listOf(MvRow("Check again", true) {
            checkJob?.cancel()
            checking = true
            checkJob = track { IptvMultiviewGuard1(this@accountFullNotice, slotExists, then).pickerGuard(this) }
        })))

/** Runs [then] once slotGuard lets the pane start; [slotExists] when pane [s] is already there. */
@Suppress("UNUSED_PARAMETER")
internal fun IptvMultiview.guard(slotExists: Boolean, s: IptvStream?, then: () -> Unit) {
    IptvMultiviewLambda33(this, slotExists, then, 0)()
}

/** Null when [s] may start now, else the mark that says why not (startSerialCheck). */
internal suspend fun IptvMultiview.checkStart(s: IptvStream, recovery: Boolean): MvBlock? {
    val block = Ref.ObjectRef<MvBlock?>()
    return if (startSerialCheck(recovery, block, s)) null else block.element ?: MvBlock.Waiting
}

/** The start guard that shows nothing: true when [s] may start now; Auto and Retry starts are recovery. */
internal suspend fun IptvMultiview.silentGuard(s: IptvStream, reason: MvStartReason): Boolean =
    checkStart(s, reason == MvStartReason.Auto || reason == MvStartReason.Retry) == null

/**
 * The start of pane [s] on channel [id] for the coordinator: [check] (silentGuard unless given)
 * guards a start that takes a stream ([needsSlot]); the open (IptvMultiviewLambda31) runs [onStart].
 */
internal fun IptvMultiview.plan(
    s: IptvStream, id: String, reason: MvStartReason, needsSlot: Boolean, netNew: Boolean,
    check: suspend () -> Boolean = { silentGuard(s, reason) },
    onStart: (IptvStream, String) -> Unit = { _, _ -> },
) = MvStartPlan(s, id, s.playGen, reason, needsSlot, check, open = { IptvMultiviewLambda31(this, id, { onStart(s, id) }, s, netNew)() })

/** Makes slot [i] the active pane: it alone is heard, and a small pane is remembered as the last one. */
internal fun IptvMultiview.select(i: Int) {
    val s = st.slots.getOrNull(i) ?: return
    st = st.copy(active = s, lastSmall = if (i > 0) s else st.lastSmall).reconcile()
    applyAudio()
}

/** Last channel for pane [s]: one recall step, tuned through a scheduled replace. */
internal fun IptvMultiview.recallPane(s: IptvStream) {
    val (id, next) = (recalls[s] ?: IptvRecall()).recallStep(s.channel?.id) ?: return
    recalls[s] = next
    clearOverlays()
    retune(s, id, groups[s] ?: m.zapGroup, MvStartReason.Refresh)
}

/** Adds [ch] of group [group] as a new pane, made active, and starts it; it adds a stream. */
internal fun IptvMultiview.commitAdd(ch: IptvChannel, group: String) {
    val s = newPane(group)
    st = st.copy(slots = st.slots + s, active = s).reconcile()
    applyAudio()
    IptvMultiviewLambda9(this, s, ch.id, group, true, MvStartReason.Auto)()
}

/**
 * Contention: the newest pane [s] stops and waits for a free stream, so the [count] panes that
 * played before it keep going ([dropped] reconnect on their own).
 */
@Suppress("UNUSED_PARAMETER")
internal fun IptvMultiview.stopNewest(s: IptvStream, count: Int, dropped: List<IptvStream>) {
    s.halt()
    blocked[s] = MvBlock.Waiting
    clearPending(s)
    flashUsage()
}

/** A pane may not reconnect once the session ended, it left the slots, or it is marked. */
internal fun IptvMultiview.autoRetryForbidden(s: IptvStream): Boolean =
    over || s !in st.slots || removed[s] == true || blocked[s] != null

/** A reconnect of pane [s] (play generation [gen]): granted through the coordinator like any start. */
internal suspend fun IptvMultiview.autoRetry(s: IptvStream, gen: Int, prepare: () -> Unit): Boolean {
    if (autoRetryForbidden(s)) return false
    val id = channelIdOf(s) ?: return false
    return coord.startVia(MvStartPlan(s, id, gen, MvStartReason.Retry, true, { checkStart(s, true) == null }) { prepare() }) == MvStartResult.Started
}

/** Tunes the typed channel number in the expanded pane, else the active one. */
internal fun IptvMultiview.commitNumber() {
    numJob?.cancel()
    val n = numBuf.toIntOrNull() ?: 0
    numBuf = ""
    val s = expanded ?: st.active ?: return
    val idx = m.index ?: return
    when (val r = iptvResolveNumber(n, idx.byNum[n]) { m.rule.shown(it.group) }) {
        is IptvNumResult.Tune -> retune(s, r.channel.id, "All channels", MvStartReason.Refresh)
        is IptvNumResult.NoChannel -> m.showToast("No channel $n")
        IptvNumResult.Hidden -> m.showToast("That category is hidden")
    }
}

/**
 * OK ("OK fullscreen · Hold OK changes channels"): a press runs an overlay's focused row, else
 * shows the active pane full screen, or its actions when it already is; a hold changes its channel.
 */
internal fun IptvMultiview.runOk(event: IptvOkEvent) {
    val s = expanded ?: st.active ?: return
    when (event) {
        IptvOkEvent.Long -> if (ov == MvOverlay.None) openPicker(s)
        IptvOkEvent.Press -> when {
            ov != MvOverlay.None -> rowsOf(ov).getOrNull(ovIdx)?.takeIf { it.enabled }?.action?.invoke()
            expanded == null -> expanded = s
            else -> push(MvOverlay.PaneActions(s, true), 0)
        }
        IptvOkEvent.None -> {}
    }
}

/** Commits the channel a held CH key previews in its pane. */
internal fun IptvMultiview.commitCh() {
    val (s, ch) = chPreview ?: return
    chPreview = null
    if (s in st.slots && ch.id != s.channel?.id) retune(s, ch.id, groups[s] ?: m.zapGroup, MvStartReason.Refresh)
}

/**
 * Puts a pane stream in place of [s], a full-screen stream in the slots, with its channel, group
 * and recall; [s] is released, and the model's main player moves to the pane.
 */
internal fun IptvMultiview.swapToPane(s: IptvStream): IptvStream {
    val p = newPane(groups[s] ?: m.zapGroup)
    p.channel = s.channel
    recalls[s]?.let { recalls[p] = it }
    val swap = { x: IptvStream? -> if (x === s) p else x }
    st = MvState(st.slots.map { swap(it)!! }, swap(st.active), swap(st.lastSmall))
    for (marks in listOf(groups, recalls, removed, blocked, missingIds, confirmedFull, held)) marks.remove(s)
    if (s === m.main) m.main = p
    s.release()
    applyAudio()
    return p
}
