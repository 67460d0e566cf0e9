package au.melnerix.tv

import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints

// Measures the child wider than the available space by pad on each side, at least 1px tall,
// and reports a zero-height layout.
class DashboardLambda92(
    val pad: Int,
    val shadowPad: Float,
    val diffusePx: Float,
    val radius: Int,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(p1: MeasureScope, p2: Measurable, p3: Constraints): MeasureResult {
        // Widens the child by pad on both sides. For example, pad 12 and maxWidth 1000 give a
        // fixed width of 1024.
        val width = pad * 2 + p3.maxWidth
        // toInt truncates toward zero, so 0.4 plus 0.5 gives 0. That value is then raised to the
        // 1px floor.
        var height = (shadowPad + diffusePx).toInt()
        if (height < 1) {
            height = 1
        }
        val placeable = p2.measure(Constraints.fixed(width, height))
        // Reports the parent's full width but zero height, so no vertical space is reserved for
        // the child.
        return p1.layout(
            p3.maxWidth,
            0,
            emptyMap(),
            DashboardLambda78(placeable, pad, radius, 4),
        )
    }
}
