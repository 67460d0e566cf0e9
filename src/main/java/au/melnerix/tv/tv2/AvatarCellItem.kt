/*
 * Renders one avatar cell in a lazy grid from a section's item at the given index, using the
 * picker state to decide focus, the current selection and whether the show label appears.
 */
package au.melnerix.tv.tv2

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class AvatarCellItem(
    private val section: AvatarSection,
    private val state: AvatarPickerState,
    private val from: Int,
    private val chosen: AvatarChoice,
) {

    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val c = section.items[index]
        val un = state.username
        val t = state.tabIndex
        // The cursor counts across the whole grid, so the cell's index is offset by from; with
        // from 12 and index 3, focus needs cursor 15.
        val focused = state.zone == AvatarZone.Grid && from + index == state.cursor
        val current = c.id == chosen.id
        val byUsername = state.tabs.getOrNull(t)?.id == "all"
        val byCharacter = state.tabs.getOrNull(t)?.id == "all"
        // The show label is passed only when the active tab's id is "all"; an out-of-range
        // tabIndex makes getOrNull return null, so the label is left out.
        val show = if (byCharacter) c.show else null
        AvatarCell(c, un, focused, current, byUsername, show)
    }
}
