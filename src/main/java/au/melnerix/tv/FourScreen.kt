/*
 * Draws the Four in a Row screen. FourScreen creates the preferences, the sounds and a FourUi
 * once. It reruns TuneSuspendLambda_8 whenever ui.phase changes and sends remote keys to ui.onKey
 * and ui.back. Over FourScreenContent it adds a GamePanel in the PAUSED and OVER phases. FourPlay
 * puts FourSide next to FourBoard, and FourMenu draws the menu rows with the fourTally line.
 * Everything drawn reads FourUi state, so when FourUi changes phase, game or frame, the screen
 * recomposes.
 */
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Four in a Row against the TV: its preferences ("four"), the TV's turn and the ending run by
 *  TuneSuspendLambda_8 on each phase, the remote routed to the UI. */
@Composable
fun FourScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The preferences, the sounds and the FourUi are remembered, so a recomposition keeps the same
    // game. The sounds start on or off from the saved sound setting.
    val prefs = remember { FourPrefs(context, "four") }
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    // Releases the sound players when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val ui = remember { FourUi(prefs, sounds, onBack) }
    // Keyed on ui.phase: each phase change cancels the running effect and starts it again for the
    // new phase.
    LaunchedEffect(ui.phase) { TuneSuspendLambda_8(ui).invoke(this) }
    OdFocus.GameKeyBox(FourColors.bg, ui::onKey, ui::back) {
        val game = ui.game
        // Play is shown only outside MENU with a game; otherwise the menu.
        FourScreenContent(ui, 0, prefs)(this)
        val p = FourColors.palette
        // The panel is drawn after the content, so it sits over the board. The other phases add
        // nothing.
        when (ui.phase) {
            FourPhase.PAUSED -> OdFocus.GamePanel("Paused", ui.panelRows(), ui.panel.idx, p)
            // Winner 1 is you and winner 2 is the TV. Any other value, including a null game,
            // reads as a draw.
            FourPhase.OVER -> OdFocus.GamePanel(
                when (game?.winner) { 1 -> "You win!"; 2 -> "The TV wins"; else -> "A draw" },
                ui.panelRows(), ui.panel.idx, p, fourTally(prefs, ui.level),
            )
            else -> {}
        }
    }
}

/** Your wins, the TV's and the draws at [level]. */
fun fourTally(prefs: FourPrefs, level: FourLevel): String =
    "${level.label}: you ${prefs.count("won", level)}  \u00b7  TV ${prefs.count("lost", level)}  \u00b7  drawn ${prefs.count("drawn", level)}"

/** The menu: Carry on, New game, Level, Sound, Leave, with the tally at the level. */
@Composable
fun FourMenu(ui: FourUi, prefs: FourPrefs) {
    OdFocus.GameMenuScreen(
        "Four in a Row", "Line up four of your discs before the TV does.",
        ui.menuRows(), ui.menu.idx, FourColors.palette,
        listOf(fourTally(prefs, ui.level), "\u25c0 \u25b6 picks a column  \u00b7  OK drops  \u00b7  Back pauses"),
    ) {
        Canvas(Modifier.size(280.dp, 60.dp)) {
            // Four discs alternate your colour and the TV's, spaced 70 px from x = 35, so their
            // centres are at 35, 105, 175 and 245.
            for (i in 0 until 4) drawCircle(if (i % 2 == 0) FourColors.you else FourColors.tv, 26f, Offset(35f + i * 70f, 30f))
        }
    }
}

/** The play screen: the side panel and the board. */
@Composable
fun FourPlay(ui: FourUi, game: FourGame, prefs: FourPrefs) {
    // The side panel and the board are centred as a pair, with a 60 dp gap between them.
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        FourSide(ui, game, prefs)
        Spacer(Modifier.width(60.dp))
        FourBoard(ui, game)
    }
}

/** Whose turn it is, the level and the tally. */
@Composable
fun FourSide(ui: FourUi, game: FourGame, prefs: FourPrefs) {
    val p = FourColors.palette
    Column(Modifier.width(420.dp).fillMaxHeight().padding(vertical = 80.dp)) {
        Text("FOUR IN A ROW", color = p.accent, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
        Text(ui.level.label, color = p.dim, fontSize = 28.sp)
        Spacer(Modifier.height(30.dp))
        Text(
            when {
                // A finished game shows its result as soon as game.over is set, so the result is
                // already shown during ENDING, before OVER.
                game.over -> when (game.winner) { 1 -> "You win!"; 2 -> "The TV wins"; else -> "A draw" }
                ui.phase == FourPhase.TV_MOVE -> "The TV is thinking\u2026"
                else -> "Your turn"
            },
            color = if (ui.phase == FourPhase.TV_MOVE) FourColors.tv else FourColors.you,
            fontSize = 40.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(30.dp))
        // Your wins are counted under "won" and the TV's under "lost", the same keys fourTally
        // uses.
        OdFocus.GameStat("You", prefs.count("won", ui.level).toString(), p)
        OdFocus.GameStat("TV", prefs.count("lost", ui.level).toString(), p)
        OdFocus.GameStat("Drawn", prefs.count("drawn", ui.level).toString(), p)
        Spacer(Modifier.height(20.dp))
        OdFocus.GameHelp("\u25c0 \u25b6  pick a column\nOK  drop\nBack  pause", p)
    }
}

/** The 7x6 board with your disc waiting over the chosen column and the winning line ringed. */
@Composable
fun FourBoard(ui: FourUi, game: FourGame) {
    // Reading frame redraws after every drop.
    ui.frame
    // cell is used as dp for the layout sizes and is multiplied by density for the waiting disc's
    // pixels. At density 2, column 3 puts the disc's centre at 3.5 × 240 = 840 px.
    val cell = 120f
    Column(horizontalAlignment = Alignment.Start) {
        Canvas(Modifier.size((cell * 7).dp, cell.dp)) {
            if (ui.phase == FourPhase.PLAYING) {
                // The waiting disc is drawn only in PLAYING, so it disappears while the TV moves
                // and after the game ends.
                drawCircle(FourColors.you, cell * 0.4f * density, Offset((ui.col + 0.5f) * cell * density, size.height / 2f))
            }
        }
        Canvas(Modifier.size((cell * 7).dp, (cell * 6).dp)) {
            // s is one cell's width in pixels, taken from the canvas size, so the grid fills
            // whatever size the canvas actually gets.
            val s = size.width / 7f
            drawRoundRect(FourColors.board, size = size, cornerRadius = CornerRadius(s * 0.2f))
            drawRoundRect(FourColors.boardEdge, size = size, cornerRadius = CornerRadius(s * 0.2f), style = Stroke(s * 0.06f))
            val line = game.winLine
            for (i in 0 until 42) {
                // Cells are row-major with 7 to a row. For example, i = 23 is row 3, column 2, and
                // is centred at (2.5 s, 3.5 s).
                val centre = Offset((i % 7 + 0.5f) * s, (i / 7 + 0.5f) * s)
                val colour = when (game.cells[i]) { 1 -> FourColors.you; 2 -> FourColors.tv; else -> FourColors.hole }
                drawCircle(colour, s * 0.4f, centre)
                // Each cell in the winning line gets a ring in the win colour drawn over its disc.
                if (i in line) drawCircle(FourColors.win, s * 0.4f, centre, style = Stroke(s * 0.08f))
            }
        }
    }
}
