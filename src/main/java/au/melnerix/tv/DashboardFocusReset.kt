/*
 * Every call to run clears the held tile id and the center-press time. When rearranging is false,
 * run also clears the OK-release swallow, the hold start and the options flag. When it is true,
 * run puts focus back on a tile and requests focus for the root.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

internal class DashboardFocusReset(
    private val rearranging: Boolean,
    private val focusCount: Int,
    private val rootFocus: FocusRequester,
    private val heldId: MutableState<String?>,
    private val centerPressStartMs: MutableState<Long>,
    private val swallowOkUp: MutableState<Boolean>,
    private val holdStartMs: MutableState<Long>,
    private val optionsOnEnter: MutableState<Boolean>,
    private val focus: MutableIntState,
    private val lastTileFocus: MutableIntState,
) {
    fun run() {
        heldId.value = null
        centerPressStartMs.value = 0L
        if (!rearranging) {
            swallowOkUp.value = false
            holdStartMs.value = 0L
            optionsOnEnter.value = false
        }
        if (rearranging) {
            // Only a negative focus is replaced, and lastTileFocus is clamped into range, so with
            // 6 tiles a saved 9 becomes 5.
            if (focus.intValue < 0 && focusCount > 0) {
                focus.intValue = lastTileFocus.intValue.coerceIn(0, focusCount - 1)
            }
            rootFocus.requestFocus()
        }
    }
}
