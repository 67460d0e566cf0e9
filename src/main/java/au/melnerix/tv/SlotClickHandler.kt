/*
 * Binds one slot index to the home screen's focus, drag, rearrange, update, tray, hold-timing and
 * app-menu state. This lets a click on that slot be passed around as a plain no-argument function.
 * Invoking it forwards everything to clickSlot, and the class keeps no logic or state beyond the
 * captured references.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Click action for the home slot at [slot].
private class SlotClickHandler(
    private val slot: Int,
    private val channels: Boolean,
    private val arranged: List<HomeSlot>,
    private val focusState: MutableIntState,
    private val onSelect: (Int) -> Unit,
    private val dragState: MutableState<DragState?>,
    private val updateInfo: UpdateInfo?,
    private val onUpdate: () -> Unit,
    private val context: Context,
    private val rearranging: Boolean,
    private val onEnterRearrange: () -> Unit,
    private val trayState: NotificationTrayState,
    private val holdJob: MutableState<kotlinx.coroutines.Job?>,
    private val lastTileFocus: MutableIntState,
    private val editTitle: MutableState<Boolean>,
    private val appMenuIndex: MutableState<Int?>,
    private val onAppMenu: () -> Unit,
    private val appMoving: MutableState<Boolean>,
    private val swallowOkUp: MutableState<Boolean>,
    private val holdStartMs: MutableState<Long>,
) : () -> Unit {
    /**
     * The argument order must match clickSlot's parameters, where slot comes last rather than
     * first as in the constructor; the same state holder objects are passed on, so writes made
     * through them reach the shared home state.
     */
    override fun invoke() = clickSlot(
        channels, arranged, focusState, onSelect, dragState, updateInfo, onUpdate, context,
        rearranging, onEnterRearrange, trayState, holdJob, lastTileFocus, editTitle,
        appMenuIndex, onAppMenu, appMoving, swallowOkUp, holdStartMs, slot,
    )
}
