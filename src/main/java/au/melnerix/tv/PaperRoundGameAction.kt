/*
 * Serves as one function object whose behaviour is picked by classId, reading PaperRoundGame state
 * without changing it. Id 0 and any id other than 0, 1 and 2 return Boolean removal tests for
 * obstacles and bundles, as used by the removeAll calls in step; id 1 draws the rider and bike; id
 * 2 draws the crash markers. The argument arrives as Any? and is cast per branch, so passing the
 * wrong type for an id throws ClassCastException. Drawing branches fall through to return Unit.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.sin

internal class PaperRoundGameAction(private val game: PaperRoundGame, private val classId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Drops an obstacle once it is more than 1400 units behind the bike's road position;
            // with bikeX 3000 one at x 1500 goes, since 1500 < 1600.
            0 -> return (p1 as PaperObstacle).x < game.bikeX - 1400f
            1 -> {
                val d = p1 as DrawScope
                val bikeX = PaperRoundGame.BIKE_X
                // The bike is drawn at the fixed screen column BIKE_X, while game.bikeX is road
                // distance used only to drive the animations below.
                val bikeY = game.bikeY

                // While safe counts, the rider is hidden on every other run of 6 ticks.
                if (game.safe <= 0 || (game.safe / 6) % 2 != 1) {
                    val frontWheel = Offset(bikeX - 36f, bikeY + 8f)
                    val rearWheel = Offset(bikeX + 38f, bikeY + 8f)
                    val wheelR = 23f
                    d.drawOval(Color.Black.copy(alpha = 0.22f), Offset(bikeX - 56f, bikeY + 28f), Size(112f, 14f))
                    val pivot = Offset(bikeX, bikeY + 30f)
                    // While fallen counts down, everything inside the transform tips 80 degrees
                    // around a point under the bike; the shadow above is drawn before it and stays
                    // flat.
                    val lean = if (game.fallen > 0) -80f else 0f
                    d.withTransform({ rotate(degrees = lean, pivot = pivot) }, {
                    val rimCl = Color(0xFF1E2026)
                    val hubCl = Color(0xFFB8BEC8)
                    for (wc in listOf(frontWheel, rearWheel)) {
                    d.drawCircle(rimCl, wheelR, wc, style = Stroke(width = 6f))
                    d.drawCircle(hubCl, 3f, wc)
                    }
                    // Spokes turn with the distance ridden..
                    val spin = game.bikeX / 23f
                    for (wc in listOf(frontWheel, rearWheel)) {
                    for (k in 0 until 3) {
                    // 1.047 radians is about 60 degrees, and each line runs through the hub, so
                    // three lines give six spokes evenly spaced.
                    val a = spin + k * 1.047f
                    d.drawLine(hubCl, wc - Offset(cos(a.toDouble()).toFloat() * (wheelR - 3f), sin(a.toDouble()).toFloat() * (wheelR - 3f)), wc + Offset(cos(a.toDouble()).toFloat() * (wheelR - 3f), sin(a.toDouble()).toFloat() * (wheelR - 3f)), 1.5f)
                    }
                    }
                    // Frame..
                    val frame = PaperColors.frame
                    val down = Offset(bikeX - 2f, bikeY + 10f)
                    val stemTop = Offset(bikeX - 16f, bikeY - 26f)
                    val barEnd = Offset(bikeX + 26f, bikeY - 30f)
                    d.drawLine(frame, frontWheel, down, 6f, StrokeCap.Round)
                    d.drawLine(frame, down, stemTop, 6f, StrokeCap.Round)
                    d.drawLine(frame, stemTop, frontWheel, 5f, StrokeCap.Round)
                    d.drawLine(frame, stemTop + Offset(6f, 6f), barEnd + Offset(-2f, 8f), 6f, StrokeCap.Round)
                    d.drawLine(frame, barEnd, rearWheel, 6f, StrokeCap.Round)
                    // Handle bars..
                    d.drawLine(PaperColors.ink, barEnd, barEnd + Offset(10f, -4f), 5f, StrokeCap.Round)
                    d.drawLine(PaperColors.ink, stemTop - Offset(10f, 2f), stemTop + Offset(8f, -2f), 7f, StrokeCap.Round)
                    // Paper stack: grows with the stock up to 20 papers; the
                    // top paper shows only while papers remain..
                    val stock = game.papers.coerceAtMost(20)
                    // Example: 8 papers give a stack 25.6 high; 20 or more papers cap it at 40.
                    val stackH = 16f + 1.2f * stock
                    val pileL = stemTop.x - 48f
                    val pileW = 44f
                    val pileR = pileL + pileW
                    val pileTopY = bikeY - 14f - stackH
                    d.drawRoundRect(Color(0xFFD9B77A), Offset(pileL, pileTopY), Size(pileW, stackH + 6f), cornerRadius = CornerRadius(8f))
                    if (game.papers > 0) d.drawPaper(Offset(pileL + 22f, bikeY - 18f - stackH))
                    d.drawLine(Color(0xFF8A6A3A), Offset(pileL, bikeY - 10f - stackH / 2f), Offset(pileR, bikeY - 10f - stackH / 2f), 3f)
                    // Legs: both feet turn around the crank with the distance
                    // ridden, on opposite sides of it..
                    val hip = stemTop + Offset(2f, -8f)
                    // Both boots sit on a circle of radius 13 around the crank point down, one
                    // subtracting and one adding the same offset, so they stay half a turn apart.
                    val leftBoot = down - Offset(cos((game.bikeX / 18f).toDouble()).toFloat() * 13f, sin((game.bikeX / 18f).toDouble()).toFloat() * 13f)
                    val rightBoot = down + Offset(cos((game.bikeX / 18f).toDouble()).toFloat() * 13f, sin((game.bikeX / 18f).toDouble()).toFloat() * 13f)
                    // Each leg bends at a knee pushed forward and up from the
                    // midpoint of hip and foot..
                    fun leg(hip: Offset, foot: Offset) {
                    // Example: hip at (0, 0) and foot at (0, 40) put the knee at (14, 12).
                    val knee = (hip + foot) / 2f + Offset(14f, -8f)
                    d.drawLine(Color(0xFF2B3A6B), hip, knee, 9f, StrokeCap.Round)
                    d.drawLine(Color(0xFF2B3A6B), knee, foot, 8f, StrokeCap.Round)
                    }
                    leg(hip, leftBoot)
                    leg(hip, rightBoot)
                    // Torso and arm to the handlebar..
                    val shoulder = Offset(bikeX + 2f, bikeY - 66f)
                    d.drawLine(PaperColors.shirt, hip, shoulder, 18f, StrokeCap.Round)
                    d.drawLine(PaperColors.shirt, shoulder, barEnd + Offset(4f, -4f), 7f, StrokeCap.Round)
                    // Head, cap and cap bill.
                    val headP = shoulder + Offset(6f, -20f)
                    d.drawCircle(Color(0xFFE9B48A), 14f, headP)
                    // Start 180 and sweep 180 with useCenter true fill the upper half of the oval,
                    // forming the cap's dome over the head.
                    d.drawArc(PaperColors.accent, 180f, 180f, true, shoulder + Offset(-9f, -36f), Size(30f, 26f))
                    d.drawRect(PaperColors.accent, shoulder + Offset(14f, -24f), Size(14f, 5f))
                    })
                }
            }
            2 -> {
                val d = p1 as DrawScope
                for (i in 0 until 3) {
                    // Markers run leftward from the right edge, 44 apart, so the first crash fills
                    // the rightmost one.
                    val pos = Offset(d.size.width - 22f - i * 44f, d.size.height / 2f)
                    val lost = i < game.crashes
                    d.drawCircle(if (lost) PaperColors.bad else PaperColors.text.copy(alpha = 0.25f), 17f, pos)
                    // The background-coloured centre of radius 9 turns each disc of radius 17 into
                    // a ring 8 wide.
                    d.drawCircle(PaperColors.bg, 9f, pos)
                    if (!lost) d.drawCircle(PaperColors.text.copy(alpha = 0.6f), 17f, pos, style = Stroke(3f))
                }
            }
            else -> return (p1 as PaperBundle).taken || p1.x < game.bikeX - 1400f
        }
        return Unit
    }

}
