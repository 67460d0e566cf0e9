package au.melnerix.tv

import androidx.compose.ui.geometry.Offset
import kotlin.math.min

/**
 * Cell sizing for a grid of [cols] x [rows] cells. The cell width is the largest that fits
 * the grid (plus one spare cell each way) into the drawing area, capped at a maximum; the
 * cell height is a fixed ratio of the width. A margin lane of half a cell width surrounds
 * the cells.
 */
class MjMetrics(val cols: Int, val rows: Int) {
    /**
     * Smallest of three limits: horizontal fit, vertical fit with height ratio applied, and the
     * 124 cap. For 10 x 5 cells: 160, about 122.95, 124, so w is about 122.95.
     */
    val w: Float =
        min(1760f / (cols + 1f), min(900f / ((rows + 1f) * 1.22f), 124f))
    val h: Float = w * 1.22f

    val lane: Float = w * 0.5f

    /**
     * Where a node sits. Nodes before the first column/row are centred in the leading
     * margin lane; nodes past the last column/row are centred in the trailing margin lane.
     */
    fun centre(p: MjPoint): Offset {
        val cx: Float = when {
            p.x < 0 -> lane / 2
            // Trailing lane starts at lane + cols * w, so its centre is that plus lane / 2. Every
            // x past the last column maps to this one point.
            p.x >= cols -> cols * w + lane * 2 - lane / 2
            else -> p.x * w + lane + w / 2
        }
        val cy: Float = when {
            p.y < 0 -> lane / 2
            p.y >= rows -> rows * h + lane * 2 - lane / 2
            else -> p.y * h + lane + h / 2
        }
        return Offset(cx, cy)
    }
}
