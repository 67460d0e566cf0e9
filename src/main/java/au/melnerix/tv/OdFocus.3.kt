@file:JvmName("OdFocus")

package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InvadersHud(game: InvadersGame, best: Int) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 96.dp, vertical = 36.dp),
    ) {
        Text(
            text = "INVADERS",
            color = InvadersColors.accent,
            fontSize = 40.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 6.sp,
        )
        // weight(1f) takes all leftover width, pushing the stats and lives to the right edge
        // despite Arrangement.Start.
        Text(
            text = "   " + game.start.label,
            color = InvadersColors.dim,
            fontSize = 28.sp,
            modifier = Modifier.weight(1f),
        )
        InvadersStat("Score", game.score.toString())
        InvadersStat("Wave", game.wave.toString())
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(start = 56.dp),
        ) {
            Text("LIVES", color = InvadersColors.dim, fontSize = 18.sp, letterSpacing = 2.sp)
            // More than five lives are shown as a number, otherwise as ship icons.
            if (game.lives > 5) {
                Text(
                    game.lives.toString(),
                    color = InvadersColors.text,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                // Five slots of 260 / 5 = 52dp each sit across this canvas, so at most five ships
                // fit, which is why larger counts switch to a number. With zero lives nothing is
                // drawn, but the space is still kept.
                Canvas(modifier = Modifier.size(260.dp, 48.dp)) {
                    // Scaling by the smaller side, the 48dp height, makes InvadersArt.PIXELS units
                    // span 48dp, which is narrower than a 52dp slot.
                    val scale = size.minDimension / InvadersArt.PIXELS
                    repeat(game.lives) { index ->
                        translate(left = index * size.width / 5) {
                            InvadersArt.drawHi(
                                this,
                                scale,
                                InvadersColors.ship,
                                InvadersArt.ship,
                            )
                        }
                    }
                }
            }
        }
        InvadersStat("Best", best.toString())
    }
}

@Composable
fun InvadersMenu(selected: Int, start: InvadersStart, soundOn: Boolean, best: Int) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier.fillMaxSize(),
    ) {
        // The invaders in their colours, with their point values.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(44.dp),
        ) {
            // Each entry pairs art, colour and the label shown after "=". The UFO shows "?" rather
            // than a number.
            val cast =
                listOf(
                    Triple(InvadersArt.ufo, InvadersColors.ufo, "?"),
                    Triple(
                        InvadersArt.squid[0],
                        InvadersColors.of(InvaderKind.SQUID),
                        "30",
                    ),
                    Triple(
                        InvadersArt.crab[0],
                        InvadersColors.of(InvaderKind.CRAB),
                        "20",
                    ),
                    Triple(
                        InvadersArt.octopus[0],
                        InvadersColors.of(InvaderKind.OCTOPUS),
                        "10",
                    ),
                )
            for ((art, colour, score) in cast) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Canvas(modifier = Modifier.size(100.dp, 60.dp)) {
                        // Unlike the HUD ships, this scales by InvadersArt.SIZE against the 60dp
                        // height, so SIZE units span 60dp inside the 100dp-wide box.
                        InvadersArt.draw(this, size.minDimension / InvadersArt.SIZE, colour, art)
                    }
                    Text(
                        "= $score",
                        color = InvadersColors.dim,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = "INVADERS",
            color = InvadersColors.text,
            fontSize = 110.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 14.sp,
        )
        Text(
            "Stop them before they land. They speed up as they thin out.",
            color = InvadersColors.dim,
            fontSize = 28.sp,
        )
        Spacer(Modifier.height(40.dp))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The selected index follows this order, from 0 for Play to 3 for Leave. Any other
            // value highlights no button.
            InvadersButton("Play", selected == 0)
            InvadersButton("Difficulty", selected == 1, start.label)
            InvadersButton("Sound", selected == 2, if (soundOn) "On" else "Off")
            InvadersButton("Leave", selected == 3)
        }
        Spacer(Modifier.height(28.dp))
        Text(
            "${start.blurb}.   Best: ${best}",
            color = InvadersColors.dim,
            fontSize = 24.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            "\u2190 \u2192 move  \u00B7  OK fire  \u00B7  Back pause",
            color = InvadersColors.dim,
            fontSize = 22.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
fun InvadersOverlay(content: @Composable () -> Unit) {
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            Modifier.fillMaxSize().background(Color(0xB3000000), RectangleShape),
    ) { content() }
}
