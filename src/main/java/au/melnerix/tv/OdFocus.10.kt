package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MinesPlay(ui: MinesUi, game: MinesGame, prefs: MinesPrefs) {
    val palette = MinesColors.palette
    // Read the frame counter so this screen recomposes on every animation frame.
    ui.frame
    val panel = ui.panel
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        val best = prefs.best(ui.level)
        // Mines left is the mine count minus the flags placed, for example 10 mines and 3 flags
        // shows 7. It goes negative when there are more flags than mines. A best of 0 shows as
        // "-".
        GameTopBar("Mines", ui.level.label, listOf(
            "Mines left" to (game.mineCount - game.flag.count { it }).toString(),
            "Time" to calmClock(game.seconds),
            "Best" to (best.takeIf { it > 0L }?.let { calmClock(it) } ?: "-")), palette)
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            MinesBoard(game, ui.cursor, ui.frame)
        }
        GameHelp("OK opens  \u00b7  Hold OK flags  \u00b7  OK on a finished number clears round it  \u00b7  Back pauses",
            palette, Modifier.padding(bottom = 22.dp))
    }
    when (ui.phase) {
        MinesPhase.Paused -> GamePanel("Paused", ui.panelRows(), panel.index, palette)
        // On a loss, the count is out of the safe squares only, for example 81 squares with 10
        // mines reads "n of 71".
        MinesPhase.Over -> GamePanel(if (game.won) "Cleared!" else "Boom!", ui.panelRows(), panel.index, palette,
            if (game.won) "${ui.level.label} in ${calmClock(game.seconds)}" +
                (if (ui.newBest) "  \u00b7  your best time!" else "")
            else "${game.opened} of ${game.size - game.mineCount} safe squares opened")
        else -> {}
    }
}

@Composable
fun MinesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { MinesPrefs(context, "mines") }
    // The sound setting is read once, when the screen is first composed.
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    // Frees the sounds when this screen leaves composition.
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val ui = remember { MinesUi(prefs, sounds, onBack) }
    val phase = ui.phase
    val game = ui.game
    // Keyed on game as well as phase, so a new game restarts the timer even while the phase stays
    // Play. Leaving Play cancels the loop.
    LaunchedEffect(phase, game) { if (phase == MinesPhase.Play) ui.timerLoop() }
    // Frames only tick during Play, so Paused and Over screens stop redrawing every frame.
    LaunchedEffect(ui.phase) { if (ui.phase == MinesPhase.Play) ui.frameLoop() }
    GameKeyBox(MinesColors.bg, ui::onKey, ui::back) {
        MinesPlay(ui, ui.game, prefs)
    }
}

@Composable
fun MelnerixMaintenanceBanner(message: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Text(message,
            modifier = Modifier
                .fillMaxWidth()
                .background(MelnerixColors.gold.copy(alpha = 0.94f))
                .padding(horizontal = 24.dp, vertical = 8.dp),
            color = MelnerixColors.black,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2)
    }
}
