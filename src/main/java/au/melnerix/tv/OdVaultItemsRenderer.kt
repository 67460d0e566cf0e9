package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.SectionItem
import au.melnerix.tv.tv2.Tv2AdvSection

// One vault row per entry, its tiles side by side. The tile under the cursor is active unless the
// nav pane has focus; cursor rows are offset by one against the list index.
private fun LazyListScope.OdVaultItemsRenderer(items: ArrayList<List<OdItem>>, pos: GridPos, navFocused: Boolean) {
    itemsIndexed(items) { r, row ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(26.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEachIndexed { c, item ->
                val active = !navFocused && pos.row == r + 1 && pos.col == c
                OdTile(item, active, 220.dp, null)
            }
        }
    }
}

// The advanced-settings side nav: one row per section. The current section is selected unless the
// search entry or a search is active, and shows focus only while the nav pane has it.
fun LazyListScope.advancedSectionItems(items: List<Tv2AdvSection>, state: AdvancedSettingsState, navFocused: Boolean) {
    itemsIndexed(items) { i, section ->
        val selected = i == state.sectionIndex && !state.onSearchEntry && !state.searching
        SectionItem(section.name, selected, selected && navFocused, null)
    }
}
