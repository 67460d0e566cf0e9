/*
 * Serves as a Canvas draw callback that paints layers in order: the track bar, then an optional
 * white tick, then the accent fill with its knob. Later shapes cover earlier ones, so the knob
 * hides the tick where they meet.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Draws a radar timeline track: the full bar, a marker at [valueFrac] when it lies in 0..1, and the
 * played part up to [playFrac] with a knob when it isn't negative.
 */
internal class RadarCanvasDraw(
    private val trackColor: Color,
    private val valueFrac: Float,
    private val playFrac: Float,
    private val accentColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val w = size.width
            val h = size.height
            val cy = h / 2f
            // The bar spans the full width and runs from cy - 3dp to cy + 3dp, so it stays centred
            // at any canvas height.
            drawRoundRect(
                color = trackColor,
                topLeft = Offset(0f, cy - 3.dp.toPx()),
                size = Size(w, 6.dp.toPx()),
                cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
            )
            // Any fraction outside 0..1, such as a negative value, draws no tick at all rather
            // than clamping it to an edge.
            if (valueFrac in 0f..1f) {
                // On a 600px canvas with valueFrac 0.25, the tick sits at x = 150. It reaches 12dp
                // above and below the centre, overhanging the 6dp bar.
                val hx = w * valueFrac
                drawLine(
                    color = Color.White.copy(alpha = 0.7f),
                    start = Offset(hx, cy - 12.dp.toPx()),
                    end = Offset(hx, cy + 12.dp.toPx()),
                    strokeWidth = 2.dp.toPx(),
                )
            }
            // Only a negative playFrac hides the fill and knob, since no upper limit is applied
            // here.
            if (playFrac >= 0f) {
                val hx = w * playFrac
                drawRoundRect(
                    color = accentColor,
                    topLeft = Offset(0f, cy - 3.dp.toPx()),
                    size = Size(hx, 6.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                )
                // A 3dp accent ring is stroked on the same centre over the white 10dp disc, so the
                // ring straddles the disc's edge.
                drawCircle(Color.White, radius = 10.dp.toPx(), center = Offset(hx, cy))
                drawCircle(accentColor, radius = 10.dp.toPx(), center = Offset(hx, cy), style = Stroke(width = 3.dp.toPx()))
            }
        }
    }
}
