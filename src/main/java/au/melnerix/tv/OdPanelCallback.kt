/*
 * A no-argument callback whose action depends on variant: 0 closes the panel through
 * `OnDemandPlayerScreen$closePanel`, and any other value opens it.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

class OdPanelCallback(
    val panelOpen: MutableState<Boolean>,
    val panelVisible: MutableState<Boolean>,
    val focusedRow: MutableState<Int>,
    val tab: MutableState<Int>,
    val variant: Int
) : Function0<Unit> {
    override fun invoke() {
        when (variant) {
            0 -> `OnDemandPlayerScreen$closePanel`(panelOpen, panelVisible, focusedRow, tab)
            else -> {
                val tabs = OD_TABS
                // Opening acts only while the panel is closed, so a repeated call keeps the
                // focused row and tab; otherwise it makes the panel visible, clears row focus with
                // -1, marks it open and selects tab 0.
                if (!panelOpen.value) {
                    panelVisible.value = true
                    focusedRow.value = -1
                    panelOpen.value = true
                    tab.value = 0
                }
            }
        }
    }
}
