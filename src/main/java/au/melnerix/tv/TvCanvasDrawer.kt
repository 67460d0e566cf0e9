/*
 * Draws one frame of a simulated CRT screen, with each animation timed by the clock value in
 * state. When a painter is present and alpha is positive, it draws three layers over a gradient
 * backdrop: a rolling, tearing copy of the picture, a skewed band sweeping downward and a cycling
 * noise image. Scanlines, a moving bright bar and darkened edges follow on every frame, and a
 * radial wash only when alpha is positive.
 */
package au.melnerix.tv

import android.graphics.Matrix
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.setFrom
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImagePainter

/**
 * s is one 330th of the height and sizes the fixed features: a 660 px canvas gives s = 2, so the
 * blanking bars are 24 px tall.
 */
internal class TvCanvasDrawer(private val painter: AsyncImagePainter?, private val alpha: Float, private val images: List<ImageBitmap>, private val state: MutableLongState) : (DrawScope) -> Unit { override fun invoke(scope: DrawScope) { with(scope) { val r = size; val w = r.width; val h = r.height; val s = h / 330f
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFF102080),
                        Color(0xFF001040)
                    )
                )
            )
            // Every layer in this block takes alpha as a factor, so alpha fades the picture, the
            // band and the noise together.
            painter?.takeIf { alpha > 0f }?.let { p ->
                val t = state.longValue
                val rr = size
                val ww = rr.width
                val hh = rr.height
                // Vertical-hold roll: the picture slips and snaps back once per 7 s cycle
                val phase = (t % 7000L) / 7000f
                // jump holds at -0.5, bumps to -0.486 and back between phases 0.62 and 0.65, holds
                // again, then ramps through -0.46 at 0.86 to 0 at 0.93; each joint is continuous,
                // and it snaps back to -0.5 only when the cycle wraps.
                val jump =
                    if (phase < .620f) -.5f
                    else if (phase < .635f) (-.5f + (phase - .620f) / .015f * .013999999f)
                    else if (phase < .650f) (-.486f + (phase - .635f) / .015f * -.013999999f)
                    else if (phase < .840f) -.5f
                    else if (phase < .860f) (-.5f + (phase - .840f) / .020f * .03999999f)
                    else if (phase < .930f) (-.46f + (phase - .860f) / .070f * .460f)
                    else 0f
                // Alternate 120-unit slices of the clock shift the picture left by 1.5 s, so t
                // from 0 to 119 is unshifted and t from 120 to 239 is shifted.
                val tearX = if ((t / 120L) % 2L == 0L) 0f else -1.5f * s
                val drawH = hh - 12f * s
                // jumpPx ranges from -hh to 0: at -0.5 the second copy fills the screen and at 0
                // the first does, so both ends look alike and the roll seems continuous.
                val jumpPx = jump * 2f * hh
                // Two stacked copies so the roll wraps, each followed by a dark blanking bar
                repeat(2) { i ->
                    val y = jumpPx + i * hh
                    // Drawn 6% wider and moved 3% left, the picture overhangs both sides evenly;
                    // its height stops 12 s short, where the blanking bar starts.
                    val x = -ww * .03f + tearX
                    translate(x, y) {
                        with(p) {
                            draw(
                                Size(ww * 1.06f, drawH),
                                alpha = alpha * .46f
                            )
                        }
                    }
                    drawRect(
                        Color(0xFF03050C),
                        topLeft = Offset(0f, y + hh - 12f * s),
                        size = Size(ww, 12f * s),
                        alpha = alpha
                    )
                }
                
                val slowT = state.longValue
                val slowRr = size
                val slowWw = slowRr.width
                val slowHh = slowRr.height
                // Band sweeping down the screen showing a skewed, brighter copy of the picture
                val probePhase = (slowT % 3800L) / 3800f
                // The band is 0.12 of the height tall, so it starts wholly above the top and ends
                // wholly below the bottom, which hides the wrap; at h = 1000, probeY goes from
                // -130 to 1010.
                val probe = -.13f + probePhase * 1.14f
                val probeY = probe * slowHh
                val probeH = slowHh * .12f
                withTransform({ clipRect(0f, probeY, slowWw, probeY + probeH) }) {
                    withTransform({
                        // The net shift is -0.0152 of the width; the skew about (0.56 w, h/2)
                        // moves rows above mid-height right and rows below it left, in proportion
                        // to their distance from that point.
                        translate(.0448f * slowWw + -.06f * slowWw, 0f)
                        transform(androidx.compose.ui.graphics.Matrix().apply {
                            setFrom(Matrix().apply { setSkew(-.249f, 0f, slowWw * .56f, slowHh / 2f) })
                        })
                    }) { with(p) { draw(Size(slowWw * 1.12f, slowHh), alpha = alpha * .92f) } }
                    
                    var y = probeY
                    while (y < probeY + probeH) {
                        drawRect(
                            Color.White.copy(alpha = alpha * .34f),
                            topLeft = Offset(0f, y),
                            size = Size(slowWw, 1f)
                        )
                        drawRect(
                            Color.Black.copy(alpha = alpha * .45f),
                            topLeft = Offset(0f, y + 5f),
                            size = Size(slowWw, 2f)
                        )
                        y += 11f
                    }
                    drawRect(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            .40f to Color.White.copy(alpha = .20f),
                            .75f to Color.White.copy(alpha = .30f),
                            1f to Color.Transparent,
                            startY = probeY,
                            endY = probeY + probeH
                        ), Offset(0f, probeY), Size(slowWw, probeH),
                        alpha = alpha
                    )
                }
                // Noise frame, advanced every 100 ms
                val tv = state.longValue / 100L
                // images must not be empty or the modulo throws; the +1 covers the fraction
                // dropped by toInt, and FilterQuality.None keeps the noise pixels hard-edged.
                drawImage(
                    images[(tv % images.size).toInt()],
                    dstSize = IntSize(w.toInt() + 1, h.toInt() + 1),
                    alpha = alpha * .20f,
                    filterQuality = FilterQuality.None
                )
            }
            run {
                var y = 0f
                while (y < h) {
                    drawRect(
                        Color.Black.copy(alpha = .16f),
                        topLeft = Offset(0f, y),
                        size = Size(w, 1f)
                    )
                    y += 3f
                }
                // scanY moves from -scanH to vh, so the bar enters fully from above and leaves
                // fully below; at h = 660, scanY goes from -44 to 660.
                val vw = w; val vh = h; val scanH = 22f * s; val scanY = (state.longValue % 5500L) / 5500f * (vh + scanH) - scanH
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = .12f),
                            Color.Transparent,
                        ), scanY, scanY + scanH
                    ),
                    Offset(0f, scanY),
                    Size(vw, scanH),
                )
                // The depth of 22% of the height also sets the width of the left and right strips;
                // the corners get two gradients and darken most.
                val edgeH = vh * .22f; val edgeV = Color.Black.copy(alpha = .45f)
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            edgeV,
                            Color.Transparent
                        ), 0f, edgeH
                    ), size = Size(vw, edgeH)
                )
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            edgeV
                        ), vh - edgeH, vh
                    ), Offset(0f, vh - edgeH), Size(vw, edgeH),
                )
                drawRect(
                    Brush.horizontalGradient(
                        listOf(
                            edgeV,
                            Color.Transparent
                        ), 0f, edgeH
                    ), size = Size(edgeH, vh)
                )
                drawRect(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            edgeV
                        ), vw - edgeH, vw
                    ), Offset(vw - edgeH, 0f), Size(edgeH, vh),
                )
                if (alpha > 0f) {
                    val vignetteCenter = Offset(vw / 2f, vh / 2f)
                    val vignetteRadius = vw * .42f
                    // The y scale turns the circle into an ellipse 0.84 vw wide and 0.75 vh tall;
                    // at 1920 x 1080, r is 806.4 and the factor is about 0.502.
                    withTransform({ scale(1f, vh * .75f / (vignetteRadius * 2f), vignetteCenter) }) {
                        drawCircle(
                            Brush.radialGradient(
                                0f to Color(0xCC040A2E),
                                .55f to Color(0xA8040A2E),
                                1f to Color.Transparent,
                                center = vignetteCenter,
                                radius = vignetteRadius,
                            ), vignetteRadius, vignetteCenter, alpha,
                        )
                    }
                }
            }
 } } }
