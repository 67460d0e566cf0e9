package au.melnerix.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote keys while Multiview is open (IptvModel.onKey hands them over): "Arrows choose sound ·
 * OK fullscreen · Hold OK changes channels" (runOk, the hold timed as the model's: readyOkPress);
 * digits type a channel number into the pane (readyCommitNumber). Over an overlay Up and Down
 * light its rows; the picker takes its own keys (pickerKey). CH+ and CH- step the pane's channel
 * (readyCommitCh). A short Back is left to the activity's BackHandler (IptvModel.handleBack →
 * back); held, it unwinds (readyBackPress), and the release that follows is eaten.
 */
internal fun IptvMultiview.onKey(e: KeyEvent): Boolean {
    val key = e.key
    val down = e.type == KeyEventType.KeyDown
    val repeat = e.nativeKeyEvent.repeatCount > 0
    if (key == Key.Back) {
        if (down && !repeat) {
            backArmed = true
            backFired = false
            backJob?.cancel()
            backJob = track { readyBackPress() }
        } else if (!down) {
            backArmed = false
            backJob?.cancel()
            if (backFired) return true
        }
        return false
    }
    val pick = picker
    if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
        if (pick != null && ov == MvOverlay.Picker) {
            if (down && !repeat) pick.ok()
            return true
        }
        if (down) {
            val ev = okPress.down(e.nativeKeyEvent.action, repeat)
            if (!repeat) {
                okJob?.cancel()
                okJob = track { readyOkPress() }
            } else runOk(ev)
        } else {
            okJob?.cancel()
            // A press whose long event already fired gives no short one.
            val short = okPress.armed && !okPress.fired
            okPress.armed = false
            if (short) runOk(IptvOkEvent.Press)
        }
        return true
    }
    if (!down) return false
    val digit = iptvDigitOf(key)
    if (pick != null && ov == MvOverlay.Picker) {
        if (digit != null) pick.appendDigit(digit) else pick.key(e)
        return true
    }
    if (ov != MvOverlay.None) {
        val rows = rowsOf(ov)
        if ((key == Key.DirectionUp || key == Key.DirectionDown) && rows.isNotEmpty()) {
            ovIdx = OdFocus.menuStep(ovIdx, rows.size, key == Key.DirectionUp, repeat)
        }
        return true
    }
    if (key == Key.ChannelUp || key == Key.ChannelDown) {
        // CH+ back one channel, CH- forward one in the pane's group, as full screen zaps: the
        // pane's plate previews it (chPreview), tuned once the key rests.
        val s = expanded ?: st.active ?: return true
        val from = chPreview?.takeIf { it.first === s }?.second ?: s.channel
        val list = m.listFor(groups[s] ?: m.zapGroup, false).ifEmpty { m.catalog?.visible ?: emptyList() }
        m.zapTarget(list, if (key == Key.ChannelUp) -1 else 1, from)?.let { chPreview = s to it }
        flashPlate()
        chJob?.cancel()
        chJob = track { readyCommitCh() }
        return true
    }
    if (digit != null) {
        numBuf = iptvNumAppend(numBuf, digit)
        numJob?.cancel()
        numJob = track { readyCommitNumber() }
        return true
    }
    val dir = when (key) {
        Key.DirectionLeft -> MvDir.Left
        Key.DirectionRight -> MvDir.Right
        Key.DirectionUp -> MvDir.Up
        Key.DirectionDown -> MvDir.Down
        else -> return false
    }
    if (expanded == null) {
        select(st.neighbour(st.slots.indexOf(st.active), dir))
        flashPlate()
    }
    return true
}

/**
 * The picker's D-pad: Left and Right between the groups and the channels, Up and Down within them;
 * Up from the top row lights Search. An open sheet (search, find group) takes typing and the D-pad
 * over its keyboard and results, as the search screen does.
 */
internal fun IptvMvPicker.key(e: KeyEvent) {
    val key = e.key
    val up = key == Key.DirectionUp
    val kb = if (sub == MvPickSub.Search) searchKb else findKb
    when {
        sub != MvPickSub.None -> if (mv.m.hardwareType(kb, e, key)) kb.inResults = false
            else mv.m.kbNav(kb, e, key, if (sub == MvPickSub.Search) results.size else foundItems().size, 6)
        focus == MvPickFocus.Search -> if (key == Key.DirectionDown) focus = MvPickFocus.Channels
        key == Key.DirectionLeft && focus == MvPickFocus.Channels -> focus = MvPickFocus.Groups
        key == Key.DirectionRight && focus == MvPickFocus.Groups -> commitGroup()
        !up && key != Key.DirectionDown -> {}
        up && if (focus == MvPickFocus.Groups) groupIdx == 0 else empty() == null && chanIdx == 0 -> focus = MvPickFocus.Search
        focus == MvPickFocus.Groups -> groupIdx = (groupIdx + if (up) -1 else 1).coerceIn(0, groups.lastIndex)
        empty() != null -> emptyIdx = (emptyIdx + if (up) -1 else 1).coerceIn(0, (empty()!!.lines.size - 1).coerceAtLeast(0))
        else -> moveChan(if (up) -1 else 1)
    }
}

/**
 * OK in the picker: a group shows its channels; a channel is added as a new pane, or replaces the
 * target pane's channel (the row the empty list offers runs instead).
 */
internal fun IptvMvPicker.ok() {
    val kb = if (sub == MvPickSub.Search) searchKb else findKb
    when {
        sub == MvPickSub.None && focus == MvPickFocus.Search -> { sub = MvPickSub.Search; return }
        sub != MvPickSub.None && !kb.inResults -> return mv.m.pressKey(kb, kb.focusedKey())
        // A found group: the sheet closes on its channels.
        sub == MvPickSub.Find || sub == MvPickSub.FindGroup -> {
            val g = foundItems().getOrNull(kb.idx) ?: return
            if (restoreGroup(g.key, g.label)) { sub = MvPickSub.None; focus = MvPickFocus.Channels }
            return
        }
    }
    if (focus == MvPickFocus.Groups && sub == MvPickSub.None) return commitGroup()
    val empty = empty()
    if (empty != null && sub == MvPickSub.None) return empty.lines.getOrNull(emptyIdx)?.takeIf { it.enabled }?.action?.invoke() ?: Unit
    val ch = (if (sub == MvPickSub.Search) results.getOrNull(kb.idx) else chans.getOrNull(chanIdx)) ?: return
    val group = if (sub == MvPickSub.Search) "All channels" else foundGroup ?: groupKey
    remember()
    val t = target
    if (t == null) IptvMultiviewLambda4(mv, ch, group)()
    else {
        mv.clearOverlays()
        if (ch.id != t.channel?.id) mv.retune(t, ch.id, group, MvStartReason.Refresh)
    }
}
