package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

/**
 * Click handler that rebuilds the picker list on every call from the lists and prefs captured at
 * construction.
 */
class DashboardAddPickerAction(
    val items: List<HomeItem>,
    val pinned: List<PinnedApp>,
    val available: List<LauncherApp>,
    val prefs: HomePrefs,
    val onPick: (String) -> Unit,
    val editing: MutableState<Boolean>,
    val menuOpen: MutableState<Boolean>,
    val pickerShown: MutableState<Boolean>,
    val pickerFilter: MutableState<String>,
    val menuAnchor: ParcelableSnapshotMutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The note is hidden here, unlike callers passing showNote true.
        val pickerItems = addPickerItems(items, pinned, available, prefs, onPick, editing = editing, menuOpen = menuOpen, pickerShown = pickerShown, pickerFilter = pickerFilter, showNote = false)
        showEditMenu(editing, menuOpen, menuAnchor, "Add to your home screen", pickerItems)
    }
}
