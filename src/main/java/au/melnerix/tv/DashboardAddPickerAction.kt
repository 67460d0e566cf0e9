/*
 * Click action that opens the edit menu for adding items to the home screen. It builds the picker
 * entries from the saved and current arrangements, the catalog and prefs, then passes them to
 * showEditMenu along with the shared edit state.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DashboardAddPickerAction(
    val savedArranged: List<ExtraTile>,
    val arranged: List<ExtraTile>,
    val catalog: List<ExtraTile>,
    val prefs: HomePrefs,
    val onEditHome: (HomeEdit) -> Unit,
    val editTitle: MutableState<String?>,
    val editItems: MutableState<List<EditMenuItem>>,
    val installedForAdd: MutableState<List<ExtraTile>>,
    val installedApps: MutableState<List<ExtraTile>>,
    val editFocus: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The home-screen picker: tiles and widgets, not the installed apps.
        val pickerItems = addPickerItems(savedArranged, arranged, catalog, prefs, onEditHome, editTitle, editItems,
            installedForAdd, installedApps, apps = false)
        // editTitle, editItems and editFocus are handed to both the builder and the menu, so both
        // work on the same menu state.
        showEditMenu(editTitle, editItems, editFocus, "Add to your home screen", pickerItems)
    }
}
