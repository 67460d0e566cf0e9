/*
 * Holds every piece of dashboard state and every callback that DashboardScreen$clickSlot needs,
 * plus a slot index, and forwards them when invoked as a click handler. Both classId branches make
 * the same call, so classId does not change behaviour here. The fields are passed in declaration
 * order, except that seventhState and slot are moved to the end. Invoking with a null slot throws
 * before any call is made.
 */
package au.melnerix.tv

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

/** Shared function object; [classId] selects which lambda body runs. */
class DashboardLambda39(
    val slot: Int?,
    val firstFlag: Boolean,
    val items: List<*>,
    val firstIntState: ParcelableSnapshotMutableIntState,
    val callback: Function1<*, *>,
    val firstState: MutableState<*>,
    val updateInfo: UpdateInfo,
    val firstAction: Function0<*>,
    val context: Context,
    val secondFlag: Boolean,
    val secondAction: Function0<*>,
    val notificationTrayState: NotificationTrayState,
    val secondState: MutableState<*>,
    val secondIntState: ParcelableSnapshotMutableIntState,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val thirdAction: Function0<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val classId: Int,
) : Function0<Unit> {
    /**
     * Returns Unit, discarding whatever clickSlot produces.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                val state = seventhState
                // Throws NullPointerException if the handler was built without a slot index.
                val index = slot!!
                // Argument order must match clickSlot's parameters exactly; several arguments
                // share the MutableState or int-state type, so a swap would still compile but pass
                // the wrong state.
                `DashboardScreen$clickSlot`(
                    firstFlag,
                    items,
                    firstIntState,
                    callback,
                    firstState,
                    updateInfo,
                    firstAction,
                    context,
                    secondFlag,
                    secondAction,
                    notificationTrayState,
                    secondState,
                    secondIntState,
                    thirdState,
                    fourthState,
                    thirdAction,
                    fifthState,
                    sixthState,
                    state,
                    index,
                )
            }
            else -> {
                // Every classId other than 0 lands here and behaves exactly like branch 0.
                val state = seventhState
                val index = slot!!
                `DashboardScreen$clickSlot`(
                    firstFlag,
                    items,
                    firstIntState,
                    callback,
                    firstState,
                    updateInfo,
                    firstAction,
                    context,
                    secondFlag,
                    secondAction,
                    notificationTrayState,
                    secondState,
                    secondIntState,
                    thirdState,
                    fourthState,
                    thirdAction,
                    fifthState,
                    sixthState,
                    state,
                    index,
                )
            }
        }
    }
}
