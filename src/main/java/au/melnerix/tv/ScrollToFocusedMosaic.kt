/*
 * Works out a scroll target from the focused mosaic cell's pixel span. It then clamps that target
 * so the viewport stays on the same side of the widgets page row as the cell, and animates only
 * when the target differs from the current scroll.
 */
package au.melnerix.tv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.max
import kotlin.math.min

// Scrolls the mosaic so the focused cell is in view, keeping each cell on its side of the widgets page row.
private suspend fun scrollToFocusedMosaic(
    mosaicCells: List<MosaicCell>,
    density: Density,
    scroll: ScrollState,
    widgetsPageRow: Int?,
    focus: MutableIntState,
    cellH: Dp,
    gap: Dp,
    boxScope: BoxWithConstraintsScope,
) {
    val c = mosaicCells.getOrNull(focus.intValue) ?: return
    val grid = with(density) { (cellH + gap).toPx() }
    val top = (c.row * grid).toInt()
    // One gap is subtracted because rowEnd times the step also counts the gap after the cell's
    // last row.
    val bottom = (c.rowEnd * grid - with(density) { gap.toPx() }).toInt()
    val viewport = with(density) { boxScope.maxHeight.toPx().toInt() }
    // Moves by the least amount: the top is lined up when the cell is above the view and the
    // bottom when it is below, otherwise nothing changes.
    var target = when {
        top < scroll.value -> top
        bottom > scroll.value + viewport -> bottom - viewport
        else -> scroll.value
    }
    val boundary = widgetsPageRow
    if (boundary != null) {
        val boundaryY = (boundary * grid).toInt()
        target = if (c.row >= boundary) {
            // Cells on or below the boundary row stop the viewport from scrolling up past the
            // boundary's top.
            max(target, boundaryY)
        } else {
            // Cells above it keep the viewport's bottom above the gap before the boundary, never
            // below zero; with the boundary at row 3, a 100px step, a 10px gap and a 200px
            // viewport, the cap is 300-10-200 = 90.
            min(target, (boundaryY - with(density) { gap.toPx() } - viewport).toInt().coerceAtLeast(0))
        }
    }
    if (target != scroll.value) scroll.animateScrollTo(target)
}
