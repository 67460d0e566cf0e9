/*
 * Decides what one back press does on the TV screen, in a fixed priority order. A non-empty query
 * is cleared first, otherwise an open menu is closed. Failing both, the press goes through
 * backToGuide unless the viewer is still on the channel last switched to and
 * recent enough input allows onBack to leave the screen.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class RetroTvBackHandler(
    private val onBack: () -> Unit,
    private val query: MutableState<String>,
    private val showMenu: MutableState<Boolean>,
    private val showGuide: MutableState<Boolean>,
    private val channelIndex: MutableIntState,
    private val previousIndex: MutableIntState,
    private val lastSwitchTime: MutableLongState,
    private val lastInputTime: MutableLongState,
    private val lastKeyTime: MutableLongState,
    private val startTime: MutableLongState,
    private val selectedIndex: MutableIntState,
    private val hint: MutableState<List<RetroChannel>>
) : Function0<Unit> {
    override fun invoke() {
        if (this.query.value.length == 0) {
            if (this.showMenu.value) {
                this.showMenu.value = false
            } else if (this.showGuide.value) {
                backToGuide(this.showGuide, this.channelIndex, this.previousIndex, this.lastSwitchTime, this.lastInputTime, this.lastKeyTime, this.startTime, this.selectedIndex, this.hint)
            } else if (this.previousIndex.intValue == this.channelIndex.intValue && this.lastInputTime.longValue <= this.lastSwitchTime.longValue + 60000) {
                this.onBack()
            } else {
                backToGuide(this.showGuide, this.channelIndex, this.previousIndex, this.lastSwitchTime, this.lastInputTime, this.lastKeyTime, this.startTime, this.selectedIndex, this.hint)
            }
        } else {
            this.query.value = ""
        }
    }
}
