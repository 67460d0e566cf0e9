/*
 * Decides what one back press does on the TV screen, in a fixed priority order. A non-empty query
 * is cleared first, otherwise an open menu is closed. Failing both, the press goes through
 * GtvPace.retroTvScreenBackToGuide unless the viewer is still on the channel last switched to and
 * recent enough input allows onBack to leave the screen.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState

class RetroTvBackHandler(
    private val onBack: () -> Unit,
    private val query: MutableState<Any>,
    private val showMenu: MutableState<Any>,
    private val showGuide: MutableState<Any>,
    private val channelIndex: ParcelableSnapshotMutableIntState,
    private val previousIndex: ParcelableSnapshotMutableIntState,
    private val lastSwitchTime: ParcelableSnapshotMutableLongState,
    private val lastInputTime: ParcelableSnapshotMutableLongState,
    private val lastKeyTime: ParcelableSnapshotMutableLongState,
    private val startTime: ParcelableSnapshotMutableLongState,
    private val selectedIndex: ParcelableSnapshotMutableIntState,
    private val hint: MutableState<Any>
) : Function0<Unit> {
    override fun invoke() {
        // query must hold a String and showMenu a Boolean; any other type throws
        // ClassCastException.
        if ((this.query.value as String).length == 0) {
            if (this.showMenu.value as Boolean) {
                this.showMenu.value = false
            } else if (GtvPace.retroTvScreenShowGuide(this.showGuide)) {
                GtvPace.retroTvScreenBackToGuide(showGuide = this.showGuide, channelIndex = this.channelIndex, previousIndex = this.previousIndex, lastSwitchTime = this.lastSwitchTime, lastInputTime = this.lastInputTime, lastKeyTime = this.lastKeyTime, startTime = this.startTime, selectedIndex = this.selectedIndex, hint = this.hint)
            } else if (this.previousIndex.intValue == this.channelIndex.intValue && this.lastInputTime.longValue <= this.lastSwitchTime.longValue + 60000) {
                this.onBack()
            } else {
                GtvPace.retroTvScreenBackToGuide(showGuide = this.showGuide, channelIndex = this.channelIndex, previousIndex = this.previousIndex, lastSwitchTime = this.lastSwitchTime, lastInputTime = this.lastInputTime, lastKeyTime = this.lastKeyTime, startTime = this.startTime, selectedIndex = this.selectedIndex, hint = this.hint)
            }
        } else {
            this.query.value = ""
        }
    }
}
