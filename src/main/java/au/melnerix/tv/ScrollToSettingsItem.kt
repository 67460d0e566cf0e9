/*
 * Scrolls the settings grid just far enough to bring the item at index fully inside the padded
 * viewport, or jumps to its row when it is not laid out.
 */
package au.melnerix.tv

import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

// Keeps the highlighted settings item scrolled into view; does nothing if it is already
// fully visible.

internal suspend fun scrollToSettingsItem(
    onSettings: Boolean,
    list: List<Pair<String, String>>,
    index: Int,
    state: LazyGridState,
) {
    if (!onSettings || list.isEmpty()) return
    // Waits for a layout with real height, because before the first layout no items are visible.
    val layout = snapshotFlow { state.layoutInfo }.first { it.viewportSize.height > 0 }
    // Clamps the index, so 9 in a six-item list becomes 5.
    val i = index.coerceIn(0, list.lastIndex)
    val item = layout.visibleItemsInfo.find { it.index == i }
    val start = layout.viewportStartOffset + layout.beforeContentPadding
    val end = layout.viewportEndOffset - layout.afterContentPadding
    if (item != null) {
        val itemStart = item.offset.y
        when {
            // A negative delta scrolls up by exactly the overhang above start.
            itemStart < start -> state.animateScrollBy((itemStart - start).toFloat(), spring())
            itemStart + item.size.height > end ->
                state.animateScrollBy((itemStart + item.size.height - end).toFloat(), spring())
        }
    } else {
        // Index 6 scrolls to item 4.
        state.animateScrollToItem((i / 4) * 4) // 4 columns - keep the row in view
    }
}
