package au.melnerix.tv

import androidx.compose.runtime.MutableState

/** Derives and sets gRow, gTop and gFocus from the current channel list,
 *  preserving position by channel id when available. */
fun updateGuideFocus(
    m: IptvModel,
    all: List<IptvChannel>,
    openGuide: Boolean,
) {
    if (!openGuide) return
    // With no channels there is no row to focus, so the position resets and focus parks on Retry.
    if (all.isEmpty()) {
        m.gRow = 0
        m.gTop = 0
        m.gFocusId = null
        m.gFocus = IptvGuideFocus.Retry
    } else {
        val focusId = m.gFocusId
        val keep = if (focusId != null) {
            val pos = all.indexOfFirst { it.id == focusId }
            if (pos >= 0) pos else null
        } else null
        // A focused id that is missing from the list falls back to the current row.
        m.focusGuideRow(keep ?: m.gRow)
        m.gTop = iptvScrollTop(m.gTop, m.gRow, 7, all.size)
        // If retry got focus but error banner cleared, surface grid immediately.
        if (m.gFocus == IptvGuideFocus.Retry && !m.gError) {
            m.gFocus = IptvGuideFocus.Cells
        }
    }
}

/** Keeps settingsIdx pointed at the same logical item when [isEpg] toggles. */
fun syncSettingsFocus(
    m: IptvModel,
    wasEpgState: MutableState<Boolean>,
    isEpg: Boolean,
) {
    val wasEpg = wasEpgState.value
    if (wasEpg != isEpg) {
        // Size is for the new mode: 7, plus 1 in EPG mode, plus 1 with TEST_ROW, e.g. 9.
        m.settingsIdx = settingsReselect(
            m.settingsIdx,
            (if (isEpg) 1 else 0) + 7 + (if (TEST_ROW) 1 else 0),
            wasEpg,
            isEpg,
        )
        // Recording the mode makes the remap run once per toggle.
        wasEpgState.value = isEpg
    }
}

/** Test streams are debug only, so this build's Settings have no test row. */
const val TEST_ROW = false

/**
 * Maps [idx] across an EPG-mode toggle: the EPG row leads the list, so entering EPG mode moves
 * every row down one and leaving it moves them up; the result is kept inside the new [size].
 */
fun settingsReselect(idx: Int, size: Int, wasEpg: Boolean, isEpg: Boolean): Int =
    (idx + (if (isEpg) 1 else 0) - (if (wasEpg) 1 else 0)).coerceIn(0, size - 1)
