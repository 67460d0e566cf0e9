package au.melnerix.tv

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlin.math.abs

val DPAD_GLIDE_EASING = CubicBezierEasing(0.2f, 0f, 0f, 1f)

// Scroll `state` so that grid item `index` ends up `scrollOffset` px from the viewport
// start, animating only the delta. When the target isn't among the visible items, its
// position is estimated from the row pitch and column count. Targets more than 2.5
// viewports away are reached by jumping to two rows short of them and gliding again.
suspend fun glideToItem(
    state: LazyGridState,
    index: Int,
    scrollOffset: Float,
    spec: AnimationSpec<Float>,
) {
    val info = state.layoutInfo
    val visible = info.visibleItemsInfo
    // Before the first layout there is nothing to measure, so jump straight to the item without
    // animating.
    if (visible.isEmpty()) {
        state.scrollToItem(index)
        return
    }
    val vpStart = info.viewportStartOffset
    val vpSize = (info.viewportEndOffset - vpStart).toFloat()
    val hit = visible.firstOrNull { it.index == index }
    val targetStart: Float = if (hit != null) hit.offset.y.toFloat() else run {
        val rows = visible.map { it.row }.distinct().sorted()
        // The gap between the first two rows' offsets includes spacing; with a single row, the
        // item height is the best estimate.
        val rowPitch = if (rows.size >= 2) {
            val a = visible.first { it.row == rows[0] }.offset.y
            val b = visible.first { it.row == rows[1] }.offset.y
            b - a
        } else visible.first().size.height
        val topCols = visible.count { it.row == rows.first() }
        val botCols = visible.count { it.row == rows.last() }
        // The top or bottom row may be partly filled, so take the fuller one. The floor of 1
        // avoids dividing by zero.
        val cols = maxOf(topCols, botCols, 1)
        val anchor = visible.first()
        // For example, anchor 10, target 40 and 5 columns give 6 rows; at a 200 px pitch that is
        // 1200 px.
        val rowDelta = (index - anchor.index).toFloat() / cols
        val traveled = rowPitch * rowDelta
        if (abs(traveled) > vpSize * 2.5f) {
            // Land two rows short on the near side so the recursive call ends with a short glide.
            val stride = if (rowDelta > 0f) -2 else 2
            state.scrollToItem((index + stride * cols).coerceAtLeast(0))
            return glideToItem(state, index, scrollOffset, spec)
        }
        anchor.offset.y + traveled
    }
    val delta = targetStart - vpStart - scrollOffset
    // Skip sub-pixel deltas.
    if (abs(delta) > 0.5f) state.animateScrollBy(delta, spec)
}
