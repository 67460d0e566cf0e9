/*
 * Picks by variant between drawing a progress-faded ring around a shape and finding the title of a
 * channel's current programme.
 */
package au.melnerix.tv

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

class DashboardLambda130 (
    private val first: Any?,
    private val second: Any?,
    // packed colour or time, depending on the variant
    private val longValue: Long,
    // selects the branch taken in invoke()
    private val variant: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (variant) {
            0 -> {
                val state = first as State<*>
                val shape = second as Shape
                val color = Color(longValue.toULong())
                val gtvPaceDrawScope = p1 as DrawScope
                val progress = (state.value as Number).toFloat()
                // A progress of 0.02 or less draws nothing, and at 1 the stroke alpha is 0.92.
                if (progress > 0.02f) with(gtvPaceDrawScope) {
                    val ring = 2.dp
                    // The scale uses the dp number 2, not pixels: 1 + 0.03 * 2 = 1.06. So a 100x50
                    // area grows to 106x53, and dx and dy become -3 and -1.5, which keeps the
                    // outline centred.
                    val scale = 1f + 0.03f * ring.value
                    val width = size.width * scale
                    val height = size.height * scale
                    val dx = -(width - size.width) / 2f
                    val dy = -(height - size.height) / 2f
                    // draw the enlarged outline around the original centre
                    drawContext.transform.translate(dx, dy); try {
                        // This is drawn while shifted by dx and dy. The finally block undoes the
                        // shift so later drawing in this scope is not offset, even if drawOutline
                        // throws.
                        drawOutline(shape.createOutline(Size(width, height), layoutDirection, this), color.copy(alpha = progress * 0.92f), style = Stroke(ring.toPx()))
                    } finally {drawContext.transform.translate(-dx, -dy)}
                }
                return (Unit)
            }
            1 -> {
                // A live event stored under the channel id wins. Otherwise iptvAt searches that
                // id's guide data at time longValue, and the result is null when both miss.
                return ((first as Map<*, *>).get((p1 as IptvChannel).id) as IptvLiveEvent?)?.title ?: iptvAt(longValue, (second as IptvGuideStore).get(p1.id))?.title
            }
            else -> {
                return ((first as Map<*, *>).get((p1 as IptvChannel).id) as IptvLiveEvent?)?.title ?: iptvAt(longValue, (second as IptvGuideStore).get(p1.id))?.title
            }
        }
    }
}
