/*
 * One class stands in for many graphicsLayer, offset and drawBehind lambdas, and classId picks
 * which one it is. Each branch casts the target to a ReusableGraphicsLayerScope, a Density or a
 * DrawScope, then reads the shared State. A branch either writes layer properties or a draw call,
 * returning Unit, or returns an IntOffset built from a Dp value. The state is read on every
 * invocation rather than captured at construction, so each call sees the current animated value.
 */
package au.melnerix.tv

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

// Shared body for the dashboard's graphicsLayer, offset and drawBehind lambdas, picked by classId.
internal class DashboardLayerLambda(private val classId: Int, private val state: State<*>) : (Any) -> Any {
    /**
     * classId never changes after construction, so an instance always runs the same branch, and
     * any id outside 0 to 28 falls to the else branch. Layer and draw branches need a Number in
     * the state and offset branches need a Dp, otherwise the cast throws ClassCastException.
     */
    override fun invoke(target: Any): Any = when (classId) {
        0 -> {
            val s = target as ReusableGraphicsLayerScope
            // Snaps visibility instead of fading: a value of 0.005 gives alpha 0, while 0.02 or
            // 0.5 gives alpha 1.
            s.alpha = if ((state.value as Number).toFloat() <= 0.01f) 0f else 1f
        }
        1 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        2 -> {
            val s = target as ReusableGraphicsLayerScope
            // Grows by at most six percent: a value of 0 gives scale 1, 0.5 gives 1.03 and 1 gives
            // 1.06.
            val sc = 1f + (state.value as Number).toFloat() * 0.06f
            s.scaleX = sc; s.scaleY = sc
        }
        3 -> {
            val d = target as Density
            IntOffset(x = d.roundToPx(state.value as Dp), y = 0)
        }
        4 -> {
            val d = target as Density
            // Shifts by 30.dp, so a value of 30.dp places the item at y 0 and 0.dp places it 30.dp
            // up, rounded to pixels for the current density.
            IntOffset(x = 0, y = d.roundToPx((state.value as Dp) - 30.dp))
        }
        5 -> {
            val d = target as Density
            // The horizontal offset is always 50.dp converted to pixels, and only y follows the
            // state.
            IntOffset(x = d.roundToPx(50.dp), y = d.roundToPx(state.value as Dp))
        }
        6 -> {
            val d = target as Density
            IntOffset(x = 0, y = d.roundToPx(state.value as Dp))
        }
        7 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = (state.value as Number).toFloat()
        }
        8 -> {
            val s = target as ReusableGraphicsLayerScope
            // Alpha and slide share one progress value: at 1 translationY is 0, at 0.5 it is -18dp
            // and at 0 it is -36dp in pixels. ModulateAlpha applies alpha to each drawing command
            // without an offscreen buffer.
            s.alpha = (state.value as Number).toFloat(); s.translationY = with(s) { 36.dp.toPx() } * -(1f - (state.value as Number).toFloat()); s.compositingStrategy = CompositingStrategy.ModulateAlpha
        }
        9 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        10 -> {
            val s = target as DrawScope
            // No size is passed, so the rect fills the whole draw area, and its opacity follows
            // the state.
            s.drawRect(color = GTV_BG, alpha = (state.value as Number).toFloat())
        }
        11 -> {
            val s = target as ReusableGraphicsLayerScope
            // Inverse fade: a value of 0 is fully opaque and 1 is invisible.
            s.alpha = 1f - (state.value as Number).toFloat(); s.compositingStrategy = CompositingStrategy.ModulateAlpha
        }
        12 -> {
            val d = target as Density
            IntOffset(x = 0, y = d.roundToPx(state.value as Dp))
        }
        13 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = (state.value as Number).toFloat(); s.compositingStrategy = CompositingStrategy.ModulateAlpha
        }
        14 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        15 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        16 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        17 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = (state.value as Number).toFloat()
        }
        18 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = 1f - (state.value as Number).toFloat()
        }
        19 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = (state.value as Number).toFloat()
        }
        20 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = (state.value as Number).toFloat()
        }
        21 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        22 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        23 -> {
            val s = target as ReusableGraphicsLayerScope
            BILLBOARD_H
            s.alpha = (state.value as Number).toFloat()
        }
        24 -> {
            val s = target as ReusableGraphicsLayerScope
            // Rises and falls over one run: at a value of 0 the scale is 1, at 0.5 it is 1.06, and
            // at 1 sin(pi) brings it back to about 1.
            val sc = 1f + sin((state.value as Number).toFloat() * PI.toFloat()) * 0.06f
            s.scaleX = sc; s.scaleY = sc
        }
        25 -> {
            val s = target as ReusableGraphicsLayerScope
            s.scaleX = (state.value as Number).toFloat(); s.scaleY = (state.value as Number).toFloat()
        }
        26 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = (state.value as Number).toFloat()
        }
        27 -> {
            val s = target as ReusableGraphicsLayerScope
            // The state value is used directly as a rotation angle in degrees.
            s.rotationZ = (state.value as Number).toFloat()
        }
        28 -> {
            val s = target as ReusableGraphicsLayerScope
            s.alpha = (state.value as Number).toFloat()
        }
        else -> {
            // Same inverse fade as branch 18, which an alpha of 1 at a value of 0 shows.
            val s = target as ReusableGraphicsLayerScope
            s.alpha = 1f - (state.value as Number).toFloat()
        }
    }
}
