package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The menu: Carry on, Play, Mode, Sound, Leave, with the best of the mode. */
@Composable
fun GemsMenu(ui: GemsUi, prefs: GemsPrefs) {
    OdFocus.GameMenuScreen(
        "Gems", "Swap neighbouring gems to line up three or more.",
        ui.menuRows(), ui.menu.idx, GemsColors.palette,
        listOf("Best (${ui.mode.label}): ${prefs.best(ui.mode)}", "OK picks up a gem  \u00b7  the d-pad swaps it  \u00b7  Back pauses"),
    ) {
        Canvas(Modifier.size(420.dp, 70.dp)) {
            // Laid out in the canvas's 420 x 70 dp, not in pixels.
            val u = size.width / 420f
            for (i in GemsColors.gems.indices) drawGem(i, Offset((35f + i * 70f) * u, 35f * u), 28f * u)
        }
    }
}

/** The play screen: the side panel and the board. */
@Composable
fun GemsPlay(ui: GemsUi, game: GemsGame, prefs: GemsPrefs) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        GemsSide(ui, game, prefs)
        Spacer(Modifier.width(60.dp))
        GemsBoard(ui, game)
    }
}

/** The score, the time left (timed mode), the best and the help. */
@Composable
fun GemsSide(ui: GemsUi, game: GemsGame, prefs: GemsPrefs) {
    val p = GemsColors.palette
    // Reading ver redraws the score after each step of a cascade (the untimed mode has no clock to do it).
    ui.ver
    Column(Modifier.width(420.dp).fillMaxHeight().padding(vertical = 80.dp)) {
        Text("GEMS", color = p.accent, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
        Text(ui.mode.label, color = p.dim, fontSize = 28.sp)
        Spacer(Modifier.height(30.dp))
        OdFocus.GameStat("Score", game.score.toString(), p)
        if (ui.timed) OdFocus.GameStat("Time", ui.timeLeft.toString(), p)
        OdFocus.GameStat("Best", maxOf(prefs.best(ui.mode), game.score).toString(), p)
        ui.message?.let { Text(it, color = GemsColors.cursor, fontSize = 28.sp) }
        Spacer(Modifier.height(20.dp))
        OdFocus.GameHelp("D-pad  move\nOK  pick up / put back\nD-pad with a gem  swap\nBack  pause", p)
    }
}

/** The 8x8 board: cells, the cursor, the gems, the pops, sparks and labels of the last cascade. */
@Composable
fun GemsBoard(ui: GemsUi, game: GemsGame) {
    // Reading frame and ver redraws on every frame step and every turn of the hand.
    ui.frame; ui.ver
    val fx = ui.fx
    val hand = ui.hand ?: return
    val measurer = rememberTextMeasurer()
    Canvas(Modifier.size((110 * game.w).dp, (110 * game.h).dp)) {
        val cell = size.width / game.w
        drawRoundRect(GemsColors.board, size = size, cornerRadius = CornerRadius(cell * 0.2f))
        for (i in 0 until game.w * game.h) {
            val x = i % game.w; val y = i / game.w
            drawRect(if ((x + y) % 2 == 0) GemsColors.cellA else GemsColors.cellB, Offset(x * cell, y * cell), Size(cell, cell))
        }
        drawBoardGems(game, fx, hand, cell)
        for (pop in fx.pops) {
            // A popped gem swells and fades over its 330 ms.
            val t = ((fx.now - pop.start) / 330f).coerceIn(0f, 1f)
            drawGem(pop.kind, Offset((pop.cell % game.w + .5f) * cell, (pop.cell / game.w + .5f) * cell),
                cell * .36f * (1f + .4f * t), alpha = 1f - t, flash = 1f - t, shadow = false)
        }
        val s = fx.sparks
        for (i in 0 until s.count) {
            drawCircle(GemsColors.gems[s.kind[i]].copy(alpha = 1f - s.age[i] / s.life[i]), s.size[i] * cell, Offset(s.x[i] * cell, s.y[i] * cell))
        }
        val c = hand.cursor
        drawRoundRect(if (hand.selected != null) GemsColors.selected else GemsColors.cursor,
            Offset(c % game.w * cell, c / game.w * cell), Size(cell, cell), CornerRadius(cell * .15f), style = Stroke(cell * .06f))
        for (l in fx.labels) {
            // Labels rise a little as they fade.
            val t = ((fx.now - l.start).toFloat() / l.life).coerceIn(0f, 1f)
            val layout = measurer.measure(l.text, if (l.big) comboStyle else scoreStyle)
            drawText(layout, alpha = 1f - t, topLeft = Offset(l.x * cell - layout.size.width / 2f,
                (l.y - .6f * t) * cell - layout.size.height / 2f))
        }
    }
}
