/*
 * Paints the content, then a rounded border over it, converting the Dp stroke width and inset to
 * pixels on each draw.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Draws the content, then strokes a rounded border that sits just outside its bounds.
 */
class PremiumHomeBorderLambda(private val strokeWidth: Dp, private val inset: Dp, private val color: Color) : Function1<ContentDrawScope, Unit> {
    override fun invoke(scope: ContentDrawScope) { scope.drawContent()
    val toPx = with(scope) { strokeWidth.toPx() }
    val divisor = 2f
    // The stroke is centred on its path, so moving the path out by half the width makes its inner
    // edge meet the content edge: a 4 px stroke spans -4 to 0.
    val outset = -toPx / divisor
    val topLeft = Offset(outset, outset)
    val canvasDrawScope = scope
    val drawSize = canvasDrawScope.drawContext.size
    val borderSize = Size(drawSize.width + toPx, drawSize.height + toPx)
    val radius = toPx / divisor + with(scope) { inset.toPx() }
    val stroke = Stroke(width = toPx)
    scope.drawRoundRect(color = color, topLeft = topLeft, size = borderSize, cornerRadius = CornerRadius(radius), style = stroke)
    }
}
