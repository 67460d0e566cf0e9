/*
 * Draws one shape into the DrawScope it is given. Kind chooses among mahjong dragon faces, a
 * progress track stop indicator, mahjong suit faces and playing card suit symbols, and variant
 * picks the shape within each group. Every measure is a fraction of the scope's size, so shapes
 * scale with their box. Layers are drawn back to front, so white bands are painted over the colour
 * rather than left as gaps.
 */
package au.melnerix.tv

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import au.melnerix.tv.OdFocus.greenDragonDiamond

/**
 * Merged drawing lambdas; [kind] selects the body and [variant] the shape drawn.
 */
class MahjongActivityKtExternalSyntheticLambda17(
    val variant: Int,
    val kind: Int,
    val color: Color
) : (Any?) -> Any? {

    /**
     * Without a kind the body defaults to 1, the stop indicator, where variant is passed straight
     * to the indicator drawing.
     */
    constructor(variant: Int, color: Color) : this(variant, 1, color)

    @OptIn(ExperimentalMaterial3Api::class)
    override fun invoke(obj: Any?): Any? {
        when (kind) {
            0 -> {
                // Dragon faces: concentric circles, nested diamonds or a framed square.
                val scope = obj as DrawScope
                // Variant 0 draws circles, 1 draws diamonds, and any other value draws the framed
                // square.
                if (variant != 0) {
                    if (variant != 1) {
                        // A stroke is centred on its rectangle, so insetting by half the stroke
                        // keeps it inside. At minDimension 100 the stroke is 12 wide and the frame
                        // 88 at offset 6, giving an outer edge from 0 to 100 with corner 10. The
                        // inner square then runs from 32 to 68, centred on 50.
                        val minDimension = scope.size.minDimension
                        val strokeWidth = minDimension * 0.12f
                        val inset = strokeWidth / 2
                        val frame = minDimension - strokeWidth
                        val corner = 0.1f * minDimension
                        scope.drawRoundRect(
                            color = color,
                            topLeft = Offset(inset, inset),
                            size = Size(frame, frame),
                            cornerRadius = CornerRadius(corner, corner),
                            style = Stroke(strokeWidth)
                        )
                        val innerOffset = 0.32f * minDimension
                        val innerSize = minDimension * 0.36f
                        scope.drawRect(color, Offset(innerOffset, innerOffset), Size(innerSize, innerSize))
                    } else {
                        // Order matters: the full diamond, then a white one at 0.55 scale, then a
                        // coloured one at 0.3, leave a coloured rim, a white band and a coloured
                        // core.
                        scope.drawPath(scope.greenDragonDiamond(1.0f), color)
                        scope.drawPath(scope.greenDragonDiamond(0.55f), Color.White)
                        scope.drawPath(scope.greenDragonDiamond(0.3f), color)
                    }
                } else {
                    // The circles share the scope's centre; at minDimension 100 their radii are
                    // 50, 31 and 18.
                    val radius = scope.size.minDimension / 2
                    scope.drawCircle(color, radius)
                    scope.drawCircle(Color.White, radius * 0.62f)
                    scope.drawCircle(color, radius * 0.36f)
                }
            }
            1 -> {
                // Stop indicator at the end of a linear progress track, mirrored for right-to-left layouts.
                val scope = obj as DrawScope
                // Both values are capped by the track height. At height 10 with an indicator of 4
                // px and a trailing space of 8 px, the indicator stays 4 and the space becomes (10
                // − 4) / 2 = 3.
                // Scaling x by −1 about the centre mirrors the drawing, so what the helper draws
                // at one end appears at the other end in right-to-left layouts.
                // ProgressIndicatorDefaults.drawStopIndicator draws it; variant is the track's
                // StrokeCap (0 butt, 1 round, 2 square).
                val cap = when (variant) { 0 -> StrokeCap.Butt; 1 -> StrokeCap.Round; else -> StrokeCap.Square }
                ProgressIndicatorDefaults.drawStopIndicator(scope, ProgressIndicatorDefaults.LinearTrackStopIndicatorSize, color, cap)
            }
            2 -> {
                // Suit faces: paired dots, three bamboo sticks or a framed character.
                val scope = obj as DrawScope
                if (variant != 0) {
                    if (variant != 1) {
                        val height = scope.size.height
                        val width = scope.size.width
                        // The character frame is 1.3 heights wide and centred; at width 100 and
                        // height 40 it is 52 wide starting at 24, with corner 6 and stroke 5.6.
                        val frameWidth = 1.3f * height
                        val left = (width - frameWidth) / 2
                        val corner = 0.15f * height
                        scope.drawRoundRect(
                            color = color,
                            topLeft = Offset(left, 0.0f),
                            size = Size(frameWidth, height),
                            cornerRadius = CornerRadius(corner, corner),
                            style = Stroke(height * 0.14f)
                        )
                        // The bar starts 0.25 heights in and is 0.8 heights long, so its centre is
                        // left plus 0.65 heights, the frame's centre; in the example it spans 34
                        // to 66.
                        scope.drawRect(color, Offset(height * 0.25f + left, 0.42f * height), Size(height * 0.8f, height * 0.16f))
                    } else {
                        // Each stick is 18% of the width, centred at 20%, 50% and 80%, with a
                        // corner of half its width so the ends are round; at width 100 the first
                        // spans 11 to 29.
                        val barWidth = scope.size.width * 0.18f
                        for (fraction in listOf(0.2f, 0.5f, 0.8f)) {
                            val centerX = scope.size.width * fraction
                            val halfBar = barWidth / 2
                            val left = centerX - halfBar
                            scope.drawRoundRect(
                                color = color,
                                topLeft = Offset(left, 0.0f),
                                size = Size(barWidth, scope.size.height),
                                cornerRadius = CornerRadius(halfBar, halfBar)
                            )
                            // A translucent white band covering 47% to 54% of the height is laid
                            // across each stick after the stick is drawn.
                            scope.drawRect(
                                Color.White.copy(alpha = 0.85f),
                                Offset(left, scope.size.height * 0.47f),
                                Size(barWidth, scope.size.height * 0.07f)
                            )
                        }
                    }
                } else {
                    // The dots have radius 0.46 heights at 27% and 73% of the width; at width 100
                    // and height 40 they span 8.6 to 45.4 and 54.6 to 91.4 without touching.
                    val radius = scope.size.height * 0.46f
                    for (x in listOf(scope.size.width * 0.27f, scope.size.width * 0.73f)) {
                        val center = Offset(x, scope.size.height / 2)
                        scope.drawCircle(color, radius, center)
                        scope.drawCircle(Color.White, radius * 0.55f, center)
                        scope.drawCircle(color, radius * 0.3f, center)
                    }
                }
            }
            else -> {
                // Card suit symbols built from circles, triangles and a diamond path.
                val scope = obj as DrawScope
                val width = scope.size.width
                val height = scope.size.height
                // One triangle of the pip, its corners given as fractions of width and height.
                fun tri(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float) {
                    val path = Path()
                    path.moveTo(ax * width, ay * height)
                    path.lineTo(bx * width, by * height)
                    path.lineTo(cx * width, cy * height)
                    path.close()
                    scope.drawPath(path, color)
                }
                // Variants are tested as 0, 1, then not 2, so 3 and any other value take the
                // three-lobed branch, and only 2 draws the diamond.
                if (variant == 0) {
                    // Two lobes of radius 0.24 width sit low, at 56% of the height; each triangle
                    // is passed to the helper as six fractions of width and height.
                    val radius = width * 0.24f
                    val centerY = 0.56f * height
                    scope.drawCircle(color, radius, Offset(width * 0.29f, centerY))
                    scope.drawCircle(color, radius, Offset(width * 0.71f, centerY))
                    tri(0.06f, 0.5f, 0.94f, 0.5f, 0.5f, 0.04f)
                    tri(0.5f, 0.55f, 0.3f, 0.97f, 0.7f, 0.97f)
                } else if (variant == 1) {
                    val radius = width * 0.25f
                    val centerY = 0.33f * height
                    scope.drawCircle(color, radius, Offset(width * 0.29f, centerY))
                    scope.drawCircle(color, radius, Offset(width * 0.71f, centerY))
                    tri(0.05f, 0.42f, 0.95f, 0.42f, 0.5f, 0.94f)
                } else if (variant != 2) {
                    // One lobe sits at the top centre and two sit at 58% of the height, and the
                    // smaller middle circle fills the gap between them; at width 100 the lobes are
                    // at x 50, 27 and 73.
                    val radius = width * 0.21f
                    val centerX = width * 0.5f
                    scope.drawCircle(color, radius, Offset(centerX, height * 0.27f))
                    val lowerY = 0.58f * height
                    scope.drawCircle(color, radius, Offset(width * 0.27f, lowerY))
                    scope.drawCircle(color, radius, Offset(width * 0.73f, lowerY))
                    scope.drawCircle(color, width * 0.12f, Offset(centerX, height * 0.5f))
                    tri(0.5f, 0.5f, 0.32f, 0.97f, 0.68f, 0.97f)
                } else {
                    // The path has four points; in a 100 by 100 box they are (50, 2), (88, 50),
                    // (50, 98) and (12, 50).
                    val path = Path()
                    val centerX = width * 0.5f
                    path.moveTo(centerX, 0.02f * height)
                    val centerY = height * 0.5f
                    path.lineTo(0.88f * width, centerY)
                    path.lineTo(centerX, height * 0.98f)
                    path.lineTo(width * 0.12f, centerY)
                    path.close()
                    scope.drawPath(path, color)
                }
            }
        }
        return Unit
    }
}
