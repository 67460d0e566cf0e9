/*
 * Two draw callbacks render small status widgets from a BurrowGame, both sized from the canvas
 * height: a row of remaining lives and a circular reload gauge for the pebble.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class BurrowActivityLambda6(
  private val g: BurrowGame,
) : Function1<DrawScope, Unit> {
  override fun invoke(p0: DrawScope): Unit = with(p0) {
    val sz: Float = size.height * 0.85f
    // At most 5 icons are drawn, right to left, spaced 1.05 icon sizes apart. With a height of 40,
    // each icon is 34 and the first is centred 18.7 from the right edge.
    for (i in 0 until minOf(g.lives, 5)) {
      drawMole(this, Offset(size.width - sz * 0.55f - i * sz * 1.05f, size.height / 2), sz,
          BurrowDir.LEFT, 0, false, 1f)
    }
  }
}

class InvadersActivityLambda6(
  private val g: BurrowGame,
) : Function1<DrawScope, Unit> {
  override fun invoke(p0: DrawScope): Unit = with(p0) {
    val r: Float = size.height * 0.36f
    val loaded: Boolean = g.pebble == null && g.reload == 0
    drawCircle(color = BurrowColors.panel, radius = r + 5f, center = center)
    // The gauge fills as reload counts down from 150: reload 75 gives frac 0.5, a 180° sweep
    // clockwise from the top. It is empty while a pebble is in flight.
    val frac: Float = if (g.pebble != null) 0.0f else 1.0f - g.reload / 150f
    drawArc(color = if (loaded) BurrowColors.accent else BurrowColors.dim, startAngle = -90f,
        sweepAngle = 360f * frac, useCenter = false, topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
        style = Stroke(width = 6f))
    if (loaded) {
      drawCircle(color = BurrowColors.pebble, radius = r * 0.45f, center = center)
    }
  }
}
