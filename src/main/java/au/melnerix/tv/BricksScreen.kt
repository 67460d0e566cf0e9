package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bricks: its preferences ("bricks"), sounds and UI state, the 60 Hz loop while playing, and the
 *  remote routed to the UI. */
@Composable
fun BricksScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { BricksPrefs(context, "bricks") }
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    val ui = remember { BricksUi(prefs, sounds, onExit) }
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    // The loop runs while playing; a pause, the end or a new game restarts it.
    LaunchedEffect(ui.phase, ui.game) { if (ui.phase == BricksPhase.PLAYING) ui.run() }
    OdFocus.GameKeyBox(BricksColors.bg, ui::onKey, ui::back) {
        BricksScreenContent(ui, prefs, BricksColors.palette)
    }
}

/** The Bricks menu: Play, Sound, Leave, with the best score and level. */
@Composable
fun BricksMenu(ui: BricksUi, prefs: BricksPrefs) {
    OdFocus.GameMenuScreen(
        "Bricks", "Break every brick. Catch the falling powers.",
        ui.menuRows(), ui.menu.idx, BricksColors.palette,
        listOf(
            "Best ${prefs.p.getInt("best", 0)}  \u00b7  best level ${prefs.p.getInt("best_level", 0)}",
            "Hold \u25c0 \u25b6 to steer  \u00b7  OK launches the ball  \u00b7  Back pauses",
        ),
    ) {
        // A small wall in the row colours.
        Canvas(Modifier.size(480.dp, 120.dp)) {
            val w = size.width / 8f
            val h = size.height / 4f
            for (r in 0 until 4) for (c in 0 until 8) {
                drawRoundRect(BricksColors.rows[(r + c) % BricksColors.rows.size], Offset(c * w + 3f, r * h + 3f),
                    Size(w - 6f, h - 6f), CornerRadius(6f, 6f))
            }
        }
    }
}

/** The play screen: the top bar with score, lives and best, and the field. */
@Composable
fun BricksPlay(ui: BricksUi, prefs: BricksPrefs) {
    val g = ui.game
    // Reading frame redraws the field each step.
    ui.frame
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        OdFocus.GameTopBar(
            "Bricks", "Level ${g.level}",
            listOf("Score" to g.score.toString(), "Lives" to g.lives.toString(),
                "Best" to maxOf(prefs.p.getInt("best", 0), g.score).toString()),
            BricksColors.palette,
        )
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            BricksField(g, ui.frame)
            // The level's name shows while the new wall rests.
            if (g.resting > 0 && g.stuck) {
                Text("Level ${g.level}", color = BricksColors.palette.text, fontSize = 64.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/** The playfield, BRICKS_W by BRICKS_H: bricks by row colour (fainter as they weaken), falling
 *  powers, the paddle and the balls. */
@Composable
fun BricksField(g: BricksGame, frame: Int) {
    Canvas(Modifier.size(BRICKS_W.dp, BRICKS_H.dp).background(BricksColors.field)) {
        frame
        for (b in g.bricks) {
            val c = BricksColors.rows[b.row % BricksColors.rows.size]
            drawRoundRect(c.copy(alpha = 0.45f + 0.55f * b.hp / b.maxHp), Offset(b.x, b.y), Size(b.w, b.h), CornerRadius(8f, 8f))
        }
        for (d in g.drops) {
            drawCircle(BricksColors.power[d.power] ?: Color.White, 16f, Offset(d.x, d.y))
        }
        val wide = g.wideFrames > 0
        val pad = if (wide) 300f else 190f
        drawRoundRect(if (wide) BricksColors.paddleWide else BricksColors.paddle,
            Offset(g.paddleX - pad / 2f, PADDLE_Y), Size(pad, PADDLE_H), CornerRadius(11f, 11f))
        for (ball in g.balls) drawCircle(BricksColors.ball, BALL_R, Offset(ball.x, ball.y))
    }
}
