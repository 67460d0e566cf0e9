/*
 * Small Compose callbacks that each capture one Float. classId selects the body: a linear falloff,
 * a bottom fade, graphics-layer scale, alpha or bob, a seeded twinkling star field, or evenly
 * spaced scan lines.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import au.melnerix.tv.tv2.Tv2
import kotlin.math.sin
import kotlin.random.Random

// Single-float lambdas; classId picks the body.
class GameArtExternalSyntheticLambda3(private val classId: Int, @JvmField val value: Float) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(arg0: Any?): Any? {
        when (classId) {
            0 -> return invoke0(arg0)
            1 -> return invoke1(arg0)
            2 -> return invoke2(arg0)
            3 -> return invoke3(arg0)
            4 -> return invoke4(arg0)
            5 -> return invoke5(arg0)
            6 -> return invoke6(arg0)
            else -> return invoke7(arg0)
        }
    }

    private fun invoke0(arg0: Any?): Any? {
        val nudge = this.value
        val i = arg0 as Int
        // The falloff drops linearly with i. i=0 gives the full nudge, i=12 half of it, i=24 zero,
        // and larger i goes negative.
        return nudge - i * nudge / 24
    }

    private fun invoke1(arg0: Any?): Any? {
        val cta = this.value
        val d = arg0 as DrawScope
        // The gradient is transparent down to this fraction and then fades to the palette
        // background. For a height of 1000 and cta of 100 the fade starts at 0.76, and it is
        // clamped to 0 once cta * 2.4 exceeds the height.
        val fadeToInk = (((d.size.height - cta * 2.4f) / d.size.height)).coerceIn(0f, 1f)
        d.drawRect(
            brush = Brush.verticalGradient(
                fadeToInk to Color.Transparent,
                1.0f to Tv2.palette.bg
            )
        )
        return kotlin.Unit
    }

    private fun invoke2(arg0: Any?): Any? {
        val s = this.value
        val g = arg0 as GraphicsLayerScope
        g.scaleX = s; g.scaleY = s
        return kotlin.Unit
    }

    private fun invoke3(arg0: Any?): Any? {
        val r = this.value
        val g = arg0 as GraphicsLayerScope
        g.alpha = r
        return kotlin.Unit
    }

    private fun invoke4(arg0: Any?): Any? {
        val op = this.value
        val g = arg0 as GraphicsLayerScope
        g.alpha = op
        return kotlin.Unit
    }

    private fun invoke5(arg0: Any?): Any? {
        val h = this.value
        val d = arg0 as DrawScope
        // The fixed seed repeats the same positions and phases on every draw, so only h moves the
        // twinkle. Each star uses three nextFloat calls in order: x, y, then phase.
        val random = Random(5)
        for (i in 0 until 26) {
            val x = d.size.width * random.nextFloat()
            val y = d.size.height * random.nextFloat() * 0.85f
            // The phase maps the twinkle to 0..1, so stars range from 2 to 6 density-scaled pixels
            // in size and from 0.3 to 1.0 in alpha, with tips reaching 2sz.
            val twinkle = (sin((random.nextFloat() + h) * 2f * Math.PI.toFloat()) + 1f) / 2f
            val sz = d.density * (4f * twinkle + 2f)
            // Tones cycle through the first four KidsColours, so that list needs at least four
            // entries.
            var tone = KidsColours.all[i % 4].copy(alpha = twinkle * 0.7f + 0.3f)
            // four-point star
            val path = Path().apply {
                moveTo(x, y - sz * 2); lineTo(x + sz * 0.5f, y - sz * 0.5f)
                lineTo(x + sz * 2, y); lineTo(x + sz * 0.5f, y + sz * 0.5f)
                lineTo(x, y + sz * 2); lineTo(x - sz * 0.5f, y + sz * 0.5f)
                lineTo(x - sz * 2, y); lineTo(x - sz * 0.5f, y - sz * 0.5f); close()
            }
            // Every third star, starting with i = 0, switches to white but keeps its computed
            // alpha.
            if (i % 3 == 0) tone = Color.White.copy(alpha = tone.alpha)
            d.drawPath(path, tone)
        }
        return kotlin.Unit
    }

    private fun invoke6(arg0: Any?): Any? {
        val t = this.value
        val g = arg0 as GraphicsLayerScope
        // One full cycle of t bobs the layer up and down by 3 dp. For example t = 0.25 moves it 3
        // dp down.
        val pulse = sin(t * 2f * Math.PI.toFloat())
        g.translationY = g.density * 3 * pulse
        return kotlin.Unit
    }

    private fun invoke7(arg0: Any?): Any? {
        val step = this.value
        val d = arg0 as DrawScope
        val lane = Color.Black.copy(alpha = 0.1f)
        var y = 0f
        // Draws 1-pixel lines every step pixels from the top. step must be positive, since with
        // zero y never advances.
        while (y < d.size.height) {
            d.drawRect(color = lane, topLeft = Offset(0f, y), size = Size(d.size.width, 1f))
            y += step
        }
        return kotlin.Unit
    }
}
