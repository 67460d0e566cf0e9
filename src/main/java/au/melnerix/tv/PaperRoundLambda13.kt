/*
 * Draws one street item into a DrawScope, centred at the horizontal position scalar and at the
 * item's own y. classId 0 draws a pulsing marker with a stacked paper bundle, cast from first. Any
 * other id treats first as a PaperObstacle and picks one of four drawings from its kind's ordinal.
 * In both cases second supplies the game's frame counter, which drives the pulse and the walking,
 * wagging and arm-swing animations. Drawing order matters, because later shapes paint over earlier
 * ones.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

/** The street drawings: classId 0 draws a paper bundle, any other id an obstacle, at screen x [scalar]. */
class PaperRoundLambda13(val scalar: Float, val first: Any?, val second: Any?, val classId: Int) : Function1<Any?, Any?> {

  /**
   * This overload takes the first two values in swapped order and forwards them to the primary
   * constructor.
   */
  constructor(first: Any?, scalar: Float, second: Any?, classId: Int) : this(scalar, first, second, classId)

  override operator fun invoke(p1: Any?): Any? {
    when (classId) {
      0 -> {
        val bundle = first as PaperBundle
        val game = second as PaperRoundGame
        val scope = p1 as DrawScope
        val x = scalar
        val y = bundle.y
        // sin swings between -1 and 1, so the glow alpha moves between 0.10 and 0.40. One full
        // pulse takes about 50 frames (2π × 8).
        val pulse = sin(game.frames / 8f) * 0.15f + 0.25f
        with(scope) {
          drawCircle(PaperColors.accent, 46f, Offset(x, y), pulse)
          val shadowY = y + 18f
          drawOval(Color.Black.copy(alpha = 0.2f), Offset(x - 34f, shadowY), Size(68f, 14f))
          // The sheets stack upwards by 11 each, with tops at y+12, y+1, y-10 and y-21.
          for (i in 0 until 4) {
            // stack of papers
            val lift = i * 11f
            drawRoundRect(PaperColors.paper, Offset(x - 30f, y + 12f - lift), Size(60f, 12f), CornerRadius(3f, 3f))
            // The line at shadowY - lift lies 6 below each sheet's top, which puts it across the
            // middle of the 12-tall sheet.
            val lineY = shadowY - lift
            drawLine(Color(0xFF8C939E), Offset(x - 26f, lineY), Offset(x + 26f, lineY), 1.5f)
          }
          // A vertical and a horizontal strap in the mailbox colour are drawn over the stack last,
          // so they sit on top of it.
          drawLine(PaperColors.mailbox, Offset(x, y - 34f), Offset(x, 24f + y), 4f)
          drawLine(PaperColors.mailbox, Offset(x - 30f, y - 4f), Offset(x + 30f, y - 4f), 4f)
        }
      }
      else -> {
        val obstacle = first as PaperObstacle
        val game = second as PaperRoundGame
        val scope = p1 as DrawScope
        val x = scalar
        val frames = game.frames
        val y = obstacle.y
        // picks a colour variant per obstacle
        val variant = (obstacle.x.toInt() / 7) and 0xff
        with(scope) {
          // Ordinals 0 to 3 each have a drawing. Any other ordinal throws
          // NoWhenBranchMatchedException.
          when (obstacle.kind.ordinal) {
            0 -> {
              val grate = Color(0xFF1C1F24)
              val left = x - 32f
              val top = y - 18f
              drawRoundRect(grate, Offset(left, top), Size(64f, 40f), CornerRadius(6f, 6f))
              // The outline repeats the fill's rectangle as a 4-wide stroke, so the border sits on
              // the filled box's edge.
              drawRoundRect(Color(0xFF7A808A), Offset(left, top), Size(64f, 40f), CornerRadius(6f, 6f), style = Stroke(width = 4f))
              for (i in 0 until 5) {
                // The five bars fall at x-22, x-11, x, x+11 and x+22, evenly spaced and centred on
                // x.
                val barX = i * 11f + (x - 22f)
                drawLine(Color(0xFF7A808A), Offset(barX, y - 14f), Offset(barX, y + 18f), 3f)
              }
            }
            1 -> {
              val cars = PaperColors.cars
              // The body colour cycles through PaperColors.cars by variant. For example, variant
              // 100 with 4 colours picks index 0.
              val body = cars[variant % cars.size]
              val black = Color.Black
              drawOval(black.copy(alpha = 0.25f), Offset(x - 124f, y + 30f), Size(248f, 22f))
              val roof = Path()
              val frontX = x - 70f
              val sillY = y - 14f
              // The roof is a trapezoid, 144 wide at y-14 and 90 wide at y-52, leaning slightly
              // right of x.
              roof.moveTo(frontX, sillY)
              val roofY = y - 52f
              roof.lineTo(x - 44f, roofY)
              roof.lineTo(x + 46f, roofY)
              roof.lineTo(74f + x, sillY)
              roof.close()
              drawPath(roof, body)
              val frontWindow = Path()
              val windowBottom = y - 16f
              frontWindow.moveTo(x - 60f, windowBottom)
              val windowTop = y - 44f
              frontWindow.lineTo(x - 40f, windowTop)
              val pillarLeft = x - 4f
              frontWindow.lineTo(pillarLeft, windowTop)
              // The gap between x-4 and x+6, where the two windows stop, is left unpainted and
              // shows the roof colour as a pillar.
              frontWindow.lineTo(pillarLeft, windowBottom)
              frontWindow.close()
              drawPath(frontWindow, Color(0xFFBFE3F5))
              val backWindow = Path()
              val pillarRight = x + 6f
              backWindow.moveTo(pillarRight, windowBottom)
              backWindow.lineTo(pillarRight, windowTop)
              backWindow.lineTo(42f + x, windowTop)
              backWindow.lineTo(x + 64f, windowBottom)
              backWindow.close()
              drawPath(backWindow, Color(0xFFBFE3F5))
              val bodyLeft = x - 118f
              // The body is drawn after the roof and the windows, so it covers their lower edges.
              drawRoundRect(body, Offset(bodyLeft, y - 18f), Size(236f, 50f), CornerRadius(16f, 16f))
              drawRect(black.copy(alpha = 0.12f), Offset(bodyLeft, y + 10f), Size(236f, 6f))
              val lightY = y - 10f
              // The pale light sits at the right end of the 236-wide body and the red one at the
              // left end.
              drawRoundRect(Color(0xFFFFF2B0), Offset(102f + x, lightY), Size(14f, 12f), CornerRadius(4f, 4f))
              drawRoundRect(Color(0xFFE05A4A), Offset(x - 116f, lightY), Size(10f, 12f), CornerRadius(4f, 4f))
              for (wheelX in listOf(frontX, x + 70f)) {
                val wheelY = y + 32f
                drawCircle(Color(0xFF1E2026), 22f, Offset(wheelX, wheelY))
                drawCircle(Color(0xFFAFB5BE), 9f, Offset(wheelX, wheelY))
              }
            }
            2 -> {
              val time = frames.toFloat()
              // stride swings ±7 with a period of about 25 frames (2π × 4).
              val stride = sin(time / 4f) * 7f
              val fur = Color(if (variant % 2 == 0) 0xFF9A6234 else 0xFF3A3330)
              drawOval(Color.Black.copy(alpha = 0.2f), Offset(x - 40f, y + 22f), Size(80f, 12f))
              for (legOffset in listOf(-24f, -12f, 14f, 26f)) {
                val legX = x + legOffset
                // Legs left of centre lean by +stride and legs right of centre by -stride, so the
                // two pairs swing against each other.
                drawLine(fur, Offset(legX, y + 2f), Offset(legX + (if (legOffset < 0f) stride else -stride), y + 26f), 7f, StrokeCap.Round)
              }
              val bodyLeft = x - 36f
              drawOval(fur, Offset(bodyLeft, y - 18f), Size(70f, 30f))
              val headY = y - 22f
              drawCircle(fur, 17f, Offset(x - 38f, headY))
              val snoutX = x - 62f
              drawOval(fur, Offset(snoutX, headY), Size(26f, 14f))
              drawCircle(PaperColors.ink, 4f, Offset(snoutX, y - 17f))
              drawOval(Color(0xFF2A1E18), Offset(bodyLeft, y - 38f), Size(12f, 22f))
              val eyeY = y - 26f
              drawCircle(Color.White, 3.5f, Offset(x - 44f, eyeY))
              // The tail tip bobs ±8 around eye height, faster than the legs move.
              val tailEnd = sin(time / 2.5f) * 8f + eyeY
              drawLine(fur, Offset(x + 30f, y - 10f), Offset(48f + x, tailEnd), 6f, StrokeCap.Round)
              drawLine(PaperColors.mailbox, Offset(x - 30f, y - 12f), Offset(x - 26f, y - 2f), 5f)
            }
            3 -> {
              // variant's parity picks one of two shirt colours, as it picks the fur colour above.
              val shirt = Color(if (variant % 2 == 0) 0xFFF2B232 else 0xFFB45FE0)
              val groundY = y + 22f
              drawOval(Color.Black.copy(alpha = 0.2f), Offset(x - 40f, groundY), Size(80f, 12f))
              val boardY = y + 10f
              drawRoundRect(Color(0xFF7A4A2A), Offset(x - 38f, boardY), Size(76f, 9f), CornerRadius(5f, 5f))
              drawCircle(Color(0xFFEDEDED), 6f, Offset(x - 26f, groundY))
              drawCircle(Color(0xFFEDEDED), 6f, Offset(x + 26f, groundY))
              val hipY = y - 26f
              drawLine(Color(0xFF2B3A6B), Offset(x - 10f, boardY), Offset(x - 2f, hipY), 9f, StrokeCap.Round)
              drawLine(Color(0xFF2B3A6B), Offset(x + 12f, boardY), Offset(x + 4f, hipY), 9f, StrokeCap.Round)
              drawRoundRect(shirt, Offset(x - 13f, y - 66f), Size(26f, 44f), CornerRadius(10f, 10f))
              // The arms move in opposite directions by ±6, through one cycle about every 38
              // frames.
              val swing = sin(frames / 6f) * 6f
              val shoulderY = y - 58f
              val handY = y - 46f
              drawLine(shirt, Offset(x, shoulderY), Offset(x - 34f, handY + swing), 7f, StrokeCap.Round)
              drawLine(shirt, Offset(x, shoulderY), Offset(34f + x, handY - swing), 7f, StrokeCap.Round)
              drawCircle(Color(0xFFE9B48A), 13f, Offset(x, y - 80f))
              // An arc from 180° sweeping 180° is the top half of the 28×26 box, which spans y-96
              // to y-70 and so covers the top of the head at y-80.
              drawArc(Color(0xFFE5403A), 180f, 180f, true, Offset(x - 14f, y - 96f), Size(28f, 26f))
            }
            else -> throw NoWhenBranchMatchedException()
          }
        }
      }
    }
    // The result is always Unit. The function is used only for what it draws.
    return Unit
  }
}
