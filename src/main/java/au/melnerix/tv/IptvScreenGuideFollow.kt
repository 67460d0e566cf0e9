/*
 * While the guide overlay is open, both functions move the guide's focus time up to the clock once
 * it falls behind, passing guideStart to guideMoveTo as well. A focus time at or after the clock
 * is left as it is. Aurum and Classic differ only in their overlay type.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

fun guideFollowAurum(
    overlay: State<OverlayAurum>,
    guideFocusT: MutableLongState,
    clock: MutableLongState,
    guideStart: MutableLongState,
) {
    if (overlay.value != OverlayAurum.Guide) return
    // Keep the guide cursor from falling behind the current time.
    if (guideFocusT.longValue < clock.longValue) {
        guideMoveTo(guideFocusT, guideStart, clock.longValue)
    }
}

fun guideFollowClassic(
    overlay: State<OverlayClassic>,
    guideFocusT: MutableLongState,
    clock: MutableLongState,
    guideStart: MutableLongState,
) {
    if (overlay.value != OverlayClassic.Guide) return
    if (guideFocusT.longValue < clock.longValue) {
        guideMoveTo(guideFocusT, guideStart, clock.longValue)
    }
}
