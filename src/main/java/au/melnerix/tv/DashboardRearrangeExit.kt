/*
 * Holds a fixed snapshot of dashboard state and, when exitRearrange is called, may open the
 * options menu for the focused tile. Nothing happens unless rearranging was true at construction
 * and optionsOnEnter is set.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Once rearranging starts with options requested, opens the options of the focused tile. */
internal class DashboardRearrangeExit(
    private val rearranging: Boolean,
    private val optionsOnEnter: MutableState<Boolean>,
    private val focus: MutableIntState,
    private val arranged: List<ExtraTile>,
    private val homePrefs: HomePrefs,
    private val heroIndex: Int?,
    private val mosaic: Boolean,
    private val editTitle: MutableState<String?>,
    private val editItems: MutableState<List<EditMenuItem>>,
    private val heldId: MutableState<String?>,
    private val onEditHome: (HomeEdit) -> Unit,
    private val savedArranged: List<ExtraTile>,
    private val catalog: List<ExtraTile>,
    private val installedForAdd: MutableState<List<ExtraTile>>,
    private val installedApps: MutableState<List<ExtraTile>>,
    private val editFocus: MutableIntState, private val onExitRearrange: () -> Unit) {
    fun exitRearrange() {
        if (rearranging) {
            if (optionsOnEnter.value) {
                // The flag is cleared before the menu opens, so a second call does not show the
                // options again.
                optionsOnEnter.value = false
                // A negative focus index means no tile is focused, so the request is dropped
                // without showing options.
                if (focus.intValue >= 0) showTileOptions(
                    arranged, homePrefs, heroIndex, mosaic, editTitle, editItems, heldId,
                    onEditHome, savedArranged, catalog, installedForAdd, installedApps,
                    editFocus, onExitRearrange, focus.intValue,
                )
            }
        }
    }
}
