/*
 * Holds a classId and one Boolean and serves as a single-argument callback for drawing, layer and
 * lookup jobs. invoke casts its argument by classId. Ids 0, 3, 4, 5 and any unlisted id treat it
 * as a DrawScope and paint shapes sized from the scope's current size. Id 1 sets alpha on a
 * graphics layer, and id 2 takes a String and returns isLocked's result. In every branch flag
 * chooses a color, an alpha or a shape variant, and every branch except id 2 returns Unit.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

class IptvGuideKtExternalSyntheticLambda6(
    private val classId: Int,
    private val flag: Boolean,
) : Function1<Any, Any> {
    override fun invoke(obj: Any): Any {
        when (classId) {
            0 -> {
                val drawScope = obj as DrawScope
                val path = Path()
                // This draws a filled triangle pointing right, with its apex at the middle of the
                // right edge. On a 20 by 10 scope its points are (0,0), (20,5) and (0,10).
                path.moveTo(0.0f, 0.0f)
                path.lineTo(drawScope.size.width, drawScope.size.height / 2)
                path.lineTo(0.0f, drawScope.size.height)
                path.close()
                drawScope.drawPath(
                    path,
                    if (flag) IptvGuideKt.focusedText else IptvColors.focus,
                )
                return Unit
            }
            1 -> {
                val graphicsLayer = obj as ReusableGraphicsLayerScope
                // When flag is true the layer is fully opaque; when false it is dimmed to 55
                // percent alpha.
                graphicsLayer.alpha = if (flag) 1.0f else 0.55f
                return Unit
            }
            2 -> {
                val text = obj as String
                // This is the only branch that returns something other than Unit, so callers using
                // id 2 get isLocked's result back.
                return isLocked(text, flag)
            }
            3 -> {
                val drawScope = obj as DrawScope
                with(drawScope) {
                    val disabled = IptvColors.disabled
                    // Sizes are in dp converted to pixels, so the shape scales with density. On a
                    // 40 by 30 dp scope the rounded box starts at (2,4) dp and spans 36 by 19 dp.
                    val stroke = Stroke(width = 2.dp.toPx())
                    val topLeft = Offset(2.dp.toPx(), 4.dp.toPx())
                    val rectSize = Size(
                        drawScope.size.width - 4.dp.toPx(),
                        drawScope.size.height - 11.dp.toPx(),
                    )
                    val cornerRadius = CornerRadius(
                        3.dp.toPx(),
                        3.dp.toPx(),
                    )
                    if (flag) {
                        // The radius is half the smaller side less 2 dp, which is 13 dp on a 40 by
                        // 30 dp scope. drawCircle without a center uses the scope's center.
                        val minDimension =
                            (drawScope.size.minDimension / 2) - 2.dp.toPx()
                        drawScope.drawCircle(
                            disabled,
                            minDimension,
                        )
                        val path = Path()
                        val centerX = drawScope.size.width / 2
                        // Relative to the center, the curve runs from 0.7 radius left and 0.2
                        // below to the mirror point on the right, bending toward 0.5 above. With a
                        // 13 dp radius that is from (-9.1, 2.6) to (9.1, 2.6) with the control
                        // point at (0, -6.5).
                        val halfSpan = 0.7f * minDimension
                        val centerY = drawScope.size.height / 2
                        val lift = minDimension * 0.2f
                        path.moveTo(centerX - halfSpan, centerY + lift)
                        val controlX = drawScope.size.width / 2
                        val controlCenterY = drawScope.size.height / 2
                        val arc = minDimension * 0.5f
                        val endCenterX = drawScope.size.width / 2
                        val endCenterY = drawScope.size.height / 2
                        path.quadraticBezierTo(controlX, controlCenterY - arc, endCenterX + halfSpan, endCenterY + lift)
                        drawScope.drawPath(
                            path,
                            IptvColors.card,
                            style = Stroke(width = 1.5.dp.toPx()),
                        )
                        // Returning here skips the box and baseline, so a true flag draws only the
                        // circle and curve.
                        return Unit
                    }
                    drawScope.drawRoundRect(
                        disabled,
                        topLeft,
                        rectSize,
                        cornerRadius,
                        stroke,
                    )
                    drawScope.drawLine(
                        disabled,
                        Offset(
                            8.dp.toPx(),
                            drawScope.size.height - 4.dp.toPx(),
                        ),
                        Offset(
                            drawScope.size.width - 8.dp.toPx(),
                            drawScope.size.height - 4.dp.toPx(),
                        ),
                        2.dp.toPx(),
                    )
                }
                return Unit
            }
            4 -> {
                val drawScope = obj as DrawScope
                val path = Path()
                // This draws the same triangle as id 0; only the source of the focused color
                // differs.
                path.moveTo(0.0f, 0.0f)
                path.lineTo(drawScope.size.width, drawScope.size.height / 2)
                path.lineTo(0.0f, drawScope.size.height)
                path.close()
                drawScope.drawPath(
                    path,
                    if (flag) IptvChannelOverlayKt.focusedText else IptvColors.focus,
                )
                return Unit
            }
            5 -> {
                val drawScope = obj as DrawScope
                // Every coordinate here is a fraction of width or height, so the figure scales
                // with the scope. The line thickness is 8 percent of the width.
                val width = drawScope.size.width
                val height = drawScope.size.height
                drawScope.drawLine(
                    Color(0xFF2A2F36),
                    Offset(0.35f * width, 0.1f * height),
                    Offset(0.35f * width, 0.9f * height),
                    width * 0.08f,
                    StrokeCap.Round,
                )
                val path = Path()
                path.moveTo(0.38f * width, 0.1f * height)
                path.lineTo(width * 0.9f, height * 0.3f)
                path.lineTo(0.38f * width, height * 0.52f)
                path.close()
                drawScope.drawPath(
                    path,
                    MinesColors.flag,
                )
                drawScope.drawLine(
                    Color(0xFF2A2F36),
                    Offset(0.15f * width, 0.9f * height),
                    Offset(0.7f * width, 0.9f * height),
                    width * 0.08f,
                    StrokeCap.Round,
                )
                // A true flag adds two corner-to-corner diagonals, each 9 percent of the width
                // thick, drawn over the whole figure.
                if (flag) {
                    drawScope.drawLine(
                        Color(0xFFD12F2F),
                        Offset(0.0f, 0.0f),
                        Offset(width, height),
                        width * 0.09f,
                        StrokeCap.Round,
                    )
                    drawScope.drawLine(
                        Color(0xFFD12F2F),
                        Offset(width, 0.0f),
                        Offset(0.0f, height),
                        width * 0.09f,
                        StrokeCap.Round,
                    )
                }
                return Unit
            }
            else -> {
                val drawScope = obj as DrawScope
                // Only a true flag draws anything: a 1 dp line across the full width, 2 dp above
                // the bottom. Its color is PremiumLook.themeAccent when PremiumLook.accentThemed
                // is set, and a fixed color otherwise.
                if (flag) {
                    with(drawScope) {
                        val lineY = drawScope.size.height - 2.dp.toPx()
                        drawScope.drawLine(
                            if (PremiumLook.accentThemed) {
                                PremiumLook.themeAccent
                            } else {
                                Color(0xFFC6A15B)
                            },
                            Offset(0.0f, lineY),
                            Offset(drawScope.size.width, lineY),
                            1.dp.toPx(),
                        )
                    }
                    return Unit
                }
                return Unit
            }
        }
    }
}
