/*
 * Paints the tour spotlight in three passes over one draw scope: a translucent black wash, then a
 * cleared rounded hole over the target, then four faint widening outlines and a solid accent ring
 * around that hole. All bounds are read from the animated states on each call, so the hole follows
 * the animation.
 */
package au.melnerix.tv

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import kotlin.jvm.functions.Function1

/** Draws the tour spotlight: dims the screen, clears a rounded hole over the target and
 *  rings it with the accent colour. The bounds are read from the animated states at
 *  draw time. */
class HomeTourSpotlightCanvasLambda(
    val cornerPx: Float, val accent: Color, val density: Density,
    val right: State<Float>, val left: State<Float>,
    val top: State<Float>, val bottom: State<Float>,
) : Function1<DrawScope, Unit> {
    override fun invoke(d: DrawScope) {
        d.drawRect(color = Color.Black.copy(alpha = 0.74f))
        // When left and right have converged to within a pixel, only the wash is drawn. This
        // happens while the edges animate to a single centre point because there is no target.
        if (right.value - left.value > 1f) {
            // BlendMode.Clear erases the wash inside the hole. It relies on the offscreen layer
            // the canvas sets up.
            d.drawRoundRect(
                color = Color.Transparent, topLeft = Offset(left.value, top.value),
                size = Size(right.value - left.value, bottom.value - top.value),
                cornerRadius = CornerRadius(cornerPx), blendMode = BlendMode.Clear,
            )
            // Soft accent halo around the hole + a crisp ring.
            for (w in 1..4) {
                // Pass w pushes the outline 3w px out on each side and grows its corner radius to
                // match. For example, w=1 sits 3 px out and is 6 px larger, and w=4 sits 12 px out
                // and is 24 px larger.
                d.drawRoundRect(
                    color = accent.copy(alpha = 0.1f),
                    topLeft = Offset(left.value - w * 3f, top.value - w * 3f),
                    size = Size(right.value - left.value + w * 6f, bottom.value - top.value + w * 6f),
                    cornerRadius = CornerRadius(cornerPx + w * 3f), style = Stroke(3f),
                )
            }
            // The ring width is 3dp converted through density, while the halo strokes are 3 raw
            // pixels.
            d.drawRoundRect(
                color = accent,
                topLeft = Offset(left.value, top.value),
                size = Size(right.value - left.value, bottom.value - top.value),
                cornerRadius = CornerRadius(cornerPx),
                style = Stroke(with(density) { 3.dp.toPx() }),
            )
        }
    }
}
