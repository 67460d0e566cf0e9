package au.melnerix.tv.tv2

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import au.melnerix.tv.rememberAnimationsOn
import kotlin.math.PI
import kotlin.math.sin

val SmokeTint = Color(0xFFDCE4DC)

/**
 * Animated smoke — soft puffs that drift upward, sway and fade. Density is
 * controlled via [particles]/[alpha].
 */
@Composable
fun WeedSmoke(modifier: Modifier, particles: Int, durationMillis: Int, alpha: Float, spread: Float = 1f) {
    val animOn = rememberAnimationsOn()
    // With animations off, every particle is frozen at mid-cycle instead of animating.
    val t = if (animOn) {
        rememberInfiniteTransition(label = "weedSmoke").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(durationMillis, easing = LinearEasing)),
            label = "weedSmokeT"
        ).value
    } else 0.5f
    Canvas(modifier) {
        for (i in 0 until particles) {
            val phase = i.toFloat() / particles
            // Each particle is offset by its own phase, so puffs are spread evenly through the
            // cycle rather than rising together; rt stays in [0, 1).
            val rt = ((t + phase) % 1f)
            // Pseudo-random per-particle seed (deterministic, no Random at draw time).
            val seed = ((i * 7919) % 97) / 97f
            val w = size.width; val h = size.height
            // `spread` scales the horizontal spawn window around the centre.
            val cx = 0.5f + (seed - 0.5f) * spread
            // Sway amplitude grows as the puff rises: 5% of width times (rt + 0.4), e.g. 2% at the
            // bottom and up to 7% near the top.
            val x = w * cx + (sin((rt * 2.2f + seed) * 2f * PI.toFloat()) * w * 0.05f * (rt + 0.4f))
            val y = h * (1f - rt)
            // Radius grows linearly from 8% to 38% of the smaller canvas side over the rise.
            val radius = (size.minDimension * 0.08f) + size.minDimension * 0.3f * rt
            // Fade in then out across the rise.
            val fade = if (rt < 0.15f) rt / 0.15f else (1f - (rt - 0.15f) / 0.85f)
            val a = alpha * fade
            val brush = Brush.radialGradient(
                colors = listOf(SmokeTint.copy(alpha = a), SmokeTint.copy(alpha = a * 0.4f), Color.Transparent),
                center = Offset(x, y),
                radius = radius
            )
            drawCircle(brush = brush, radius = radius, center = Offset(x, y))
        }
    }
}

/**
 * A joint-shaped progress bar. The fill width tracks [progress] (0–1) linearly
 * along the body; a flickering ember glow sits at the edge of the fill.
 */
@Composable
fun WeedJointProgress(
    progress: Float,
    modifier: Modifier,
    height: Dp
) {
    // Clamping keeps the fill inside the body even for out-of-range progress.
    val p = progress.coerceIn(0f, 1f)
    val animOn = rememberAnimationsOn()
    val emberFlicker = if (animOn) {
        rememberInfiniteTransition(label = "ember").animateFloat(
            0.75f, 1f,
            infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "emberFlicker"
        ).value
    } else 1f
    Canvas(modifier.fillMaxWidth().height(height)) {
        val r = size.height / 2f
        val tipWidth = size.width * 0.12f
        val bodyEnd = size.width - tipWidth
        // The fill spans only the body, so p = 1 stops at the tip. With a width of 200, the tip is
        // 24, the body is 176, and p = 0.5 gives a fill of 88.
        val fillW = bodyEnd * p

        // Track — the full rounded pill.
        drawRoundRect(Color(0xFFF4EFE2), size = size, cornerRadius = CornerRadius(r))
        // Tip (reserved at the right end so it's fully inside, no clipping).
        drawRoundRect(
            Color(0xFFD9A35B),
            topLeft = Offset(bodyEnd, 0f), size = Size(tipWidth, size.height),
            cornerRadius = CornerRadius(r)
        )
        // The fill, growing from the left, fully contained in the track.
        if (fillW > 0f) {
            drawRoundRect(Color(0xFF6E6E68), size = Size(fillW, size.height),
                cornerRadius = CornerRadius(r))
        }

        // Glowing ember at the edge of the fill, never left of the rounded start.
        val emberX = if (fillW < r) r else fillW
        val cy = r
        val eR = size.height * 1.6f
        // Warm ember glow whose brightness follows the flicker.
        val brush = Brush.radialGradient(
            listOf(
                Color(0xFFFFD27A).copy(alpha = emberFlicker),
                Color(0xFFFF5A1F).copy(alpha = 0.8f * emberFlicker),
                Color.Transparent
            ),
            center = Offset(emberX, cy),
            radius = eR
        )
        // The ember is drawn last so it sits above the track, tip and fill.
        drawCircle(brush = brush, radius = eR, center = Offset(emberX, cy))
    }
}
