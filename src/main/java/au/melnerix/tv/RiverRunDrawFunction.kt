/*
 * Draws one heads-up canvas from the shared RiverRunGame each time it runs as a draw lambda. The
 * classId given at construction picks the drawing for the object's whole lifetime. Nothing is
 * cached, so every draw reads fuel, frames and lives afresh.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// HUD canvases: the fuel gauge (classId 0) and the reserve lives strip.
internal class RiverRunDrawFunction(
    private val game: RiverRunGame,
    private val classId: Int,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            when (classId) {
                0 -> {
                    // The 0.25 threshold matches the one the game loop uses to raise LOW_FUEL.
                    val lowFuel = game.fuel <= 0.25f
                    val gaugeColor = when {
                        // frames advances once per 60 Hz step, so the low-fuel colour switches
                        // every 15 steps, a quarter second: frames 0–14 give danger, 15–29 the
                        // dark red.
                        lowFuel -> if ((game.frames / 15) % 2 == 0) RiverColors.danger else Color(0xFF8A2A22)
                        game.fuel < 0.5f -> RiverColors.gold
                        else -> Color(0xFF5BE37D)
                    }

                    val w = size.width
                    val h = size.height
                    val inset = 4f

                    // Gauge background.
                    drawRoundRect(Color(0xFF15282A), size = size, cornerRadius = CornerRadius(10f))
                    // Fill.
                    val fillW = (w - inset * 2) * game.fuel
                    // The fill spans the inset track scaled by fuel; with width 200 and fuel 0.5
                    // it is (200 − 8) × 0.5 = 96 wide.
                    drawRoundRect(
                        gaugeColor,
                        topLeft = Offset(inset, inset),
                        size = Size(fillW, h - inset * 2),
                        cornerRadius = CornerRadius(7f),
                    )
                    // Quarter ticks.
                    for (q in 1..3) {
                        // Ticks sit at quarters of the full width, not of the inset track: width
                        // 200 gives x = 50, 100 and 150.
                        val x = w * q / 4f
                        drawLine(
                            Color(0x66000000),
                            Offset(x, inset), Offset(x, h - inset),
                            strokeWidth = 2f,
                        )
                    }
                    // The outline is drawn last so it covers the edges of the fill and the ticks.
                    drawRoundRect(
                        Color(0xFF2F4F4A),
                        size = size,
                        cornerRadius = CornerRadius(10f),
                        style = Stroke(width = 2f),
                    )
                }
                else -> {
                    // Reserve lives, drawn from the right edge leftwards.
                    val s = size.height / 69f
                    // s scales everything to canvas height, with 69 px giving scale 1. At height
                    // 138, s = 2, icons are 120 apart and the first is centred at width − 48.
                    val life = 60f * s
                    val lx = size.width - 24f * s
                    for (i in 0 until game.lives) {
                        // Icon i sits i spacings left of the first one, so zero lives draws
                        // nothing.
                        riverCraft(this, lx - i * life, size.height / 2f, s, false)
                    }
                }
            }
        }
    }
}
