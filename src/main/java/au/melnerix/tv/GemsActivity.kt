package au.melnerix.tv

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private suspend fun GemsUi.frameLoop() {
    while (true) {
        if (phase != GemsPhase.PLAYING && fx.sparks.count <= 0 && fx.pops.isEmpty() &&
            fx.labels.isEmpty()) {
            // Idle and no effects: park until the next game can run.
            snapshotFlow { canRun }.first { it }
            continue
        }
        withFrameNanos { t ->
            fx.now = t / 1_000_000L
            // The first frame after a reset steps with dt 0.
            if (fx.lastNanos == 0L) fx.lastNanos = t
            // Clamp the frame gap to 0..50 ms and convert it to seconds, so a long pause never
            // makes one huge step. A 16.7 ms frame gives 0.0167 s.
            val dt = (t - fx.lastNanos).coerceIn(0L, 50_000_000L) / 1_000_000_000f
            fx.lastNanos = t
            fx.sparks.step(dt, bursts())
        }
    }
}

private suspend fun GemsUi.resolveLoop() = resolve()

/** The countdown: ticks once a second while the game is playing. */
private suspend fun GemsUi.timerLoop() {
    while (phase == GemsPhase.PLAYING) {
        OdFocus.gameSecond()
        if (timed && timeLeft > 0) {
            timeLeft -= 1
            // Tick out the final five seconds.
            if (timeLeft in 1..5) sounds.move()
            // Time runs out only once the board has settled, so a cascade is never cut short.
            if (timeLeft <= 0 && phase == GemsPhase.PLAYING) {
                // With no hand the board counts as unlocked. Otherwise time ends only when nothing
                // is playing and the stage is SETTLED.
                val locked = hand?.let { it.playing || it.game.stage != GemsStage.SETTLED } ?: false
                if (!locked) endGame()
            }
        }
    }
}

/** Gems: its preferences ("gems"), the frame, resolve and timer loops, the remote routed to the UI. */
@Composable
fun GemsScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { GemsPrefs(context, "gems") }
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val ui = remember { GemsUi(prefs, sounds, onExit) }
    LaunchedEffect(Unit) { ui.frameLoop() }
    LaunchedEffect(ui.phase) { ui.timerLoop() }
    // Each turn of the hand (ver) may have started a cascade to play out.
    LaunchedEffect(Unit) { snapshotFlow { ui.ver }.collect { ui.resolveLoop() } }
    OdFocus.GameKeyBox(GemsColors.bg, ui::onKey, ui::back) {
        FourScreenContent(ui, 1, prefs)(this)
        val p = GemsColors.palette
        when (ui.phase) {
            GemsPhase.PAUSED -> OdFocus.GamePanel("Paused", ui.panelRows(), ui.panel.idx, p)
            GemsPhase.OVER -> OdFocus.GamePanel(if (ui.newBest) "New best!" else "Time's up", ui.panelRows(), ui.panel.idx, p,
                "Score ${ui.game?.score ?: 0}  \u00b7  best ${prefs.best(ui.mode)}")
            else -> {}
        }
    }
}

/** Hosts Gems on a 1920x1080 canvas; leaving the screen finishes the activity. */
class GemsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake while you're playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { ScreenFit(1920f, 1080f, GemsColors.bg) { GemsScreen(::finish) } }
    }
}
