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
 * light its rows; the picker takes its own keys (pickerKey). A short Back is left to the
 * activity's BackHandler (IptvModel.handleBack → back).
 */
internal fun IptvMultiview.onKey(e: KeyEvent): Boolean {
    val key = e.key
    val down = e.type == KeyEventType.KeyDown
    val repeat = e.nativeKeyEvent.repeatCount > 0
    if (key == Key.Back) return false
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
        if (digit != null) pick.appendDigit(digit) else pick.key(key)
        return true
    }
    if (ov != MvOverlay.None) {
        val rows = rowsOf(ov)
        if ((key == Key.DirectionUp || key == Key.DirectionDown) && rows.isNotEmpty()) {
            ovIdx = OdFocus.menuStep(ovIdx, rows.size, key == Key.DirectionUp, repeat)
        }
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

/** The picker's D-pad: Left and Right between the groups and the channels, Up and Down within them. */
internal fun IptvMvPicker.key(key: Key) {
    val up = key == Key.DirectionUp
    when {
        key == Key.DirectionLeft && focus == MvPickFocus.Channels -> focus = MvPickFocus.Groups
        key == Key.DirectionRight && focus == MvPickFocus.Groups -> commitGroup()
        !up && key != Key.DirectionDown -> {}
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
    if (focus == MvPickFocus.Groups) return commitGroup()
    val empty = empty()
    if (empty != null) return empty.lines.getOrNull(emptyIdx)?.takeIf { it.enabled }?.action?.invoke() ?: Unit
    val ch = chans.getOrNull(chanIdx) ?: return
    val group = foundGroup ?: groupKey
    remember()
    val t = target
    if (t == null) IptvMultiviewLambda4(mv, ch, group)()
    else {
        mv.clearOverlays()
        if (ch.id != t.channel?.id) mv.retune(t, ch.id, group, MvStartReason.Refresh)
    }
}
