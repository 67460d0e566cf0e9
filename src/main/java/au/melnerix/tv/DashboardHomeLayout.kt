package au.melnerix.tv

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

// Measures the child wider by the start pad on both sides and taller by the top pad
// (HOME_TOP_PAD) and the bottom pad, then reports the incoming maximum size.
class DashboardHomeLayout(
    private val startPad: Dp,
    private val bottomPad: Dp,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val sp = with(scope) { startPad.roundToPx() }
        val tp = with(scope) { HOME_TOP_PAD.roundToPx() }
        val bp = with(scope) { bottomPad.roundToPx() }
        // With startPad at 16px and maxWidth 1920, the child is measured 1952 wide and placed at x
        // = -16, so it overhangs 16px on each side.
        val width = sp * 2 + constraints.maxWidth
        val height = constraints.maxHeight + tp + bp
        val p = measurable.measure(Constraints.fixed(width, height))
        // The reported size stays at the incoming maximum, so the added width and height do not
        // grow the parent's slot.
        return scope.layout(constraints.maxWidth, constraints.maxHeight, emptyMap()) {
            p.place(-sp, -tp)
        }
    }
}
