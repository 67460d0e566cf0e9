/*
 * Finds the pixel span of the focused tile's row in the scrolling grid and animates the grid's
 * scroll only when that row sits above or below the visible area.
 */
package au.melnerix.tv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

// Scrolls the tile grid so the row of the focused tile is in view.
private suspend fun scrollGridToFocus(
    scrollingGrid: Boolean,
    gridBase: Int,
    extraTiles: List<HomeSlot>,
    columns: Int,
    density: Density,
    gridScroll: ScrollState,
    focus: MutableIntState,
    rowHeight: Dp,
    gap: Dp,
    gridAreaHeight: Dp,
) {
    // Only focus on one of the extra tiles in a scrolling grid is handled, so any focus below
    // gridBase leaves the scroll alone.
    if (!scrollingGrid || focus.intValue < gridBase || focus.intValue >= gridBase + extraTiles.size) return
    // With gridBase 4 and 3 columns, focus 10 falls in row (10-4)/3 = 2.
    val row = (focus.intValue - gridBase) / columns
    val rowPx = with(density) { rowHeight.toPx() }
    val step = with(density) { rowPx + gap.toPx() }
    // Rows are rowHeight plus gap apart, so the top of row 2 is two such steps down.
    val top = (row * step).toInt()
    val bottom = top + rowPx
    val viewport = with(density) { gridAreaHeight.toPx().toInt() }
    when {
        top < gridScroll.value -> gridScroll.animateScrollTo(top)
        // Scrolls only far enough to line the row's bottom up with the viewport's bottom edge, and
        // a row already fully shown causes no scroll.
        bottom > gridScroll.value + viewport -> gridScroll.animateScrollTo((bottom - viewport).toInt())
    }
}
