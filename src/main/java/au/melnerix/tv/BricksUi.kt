package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

enum class BricksPhase { MENU, PLAYING, PAUSED, OVER }

class BricksUi(
    val prefs: BricksPrefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    /**
     * Replaced whole on each new game; run() keeps stepping the instance it captured at its start.
     */
    var game by mutableStateOf(BricksGame())
        private set
    var phase by mutableStateOf(BricksPhase.MENU)
        private set
    var frame by mutableIntStateOf(0)
        private set
    var sound by mutableStateOf(prefs.sound)
        private set
    var newBest by mutableStateOf(false)
        private set

    val menu = CalmMenu()
    val panel = CalmMenu()
    val ok = OkPress()

    var leftHeld = false
    var rightHeld = false

    fun menuRows(): List<GameMenuRow> = listOf(
        GameMenuRow("Play", onSelect = { newGame() }),
        GameMenuRow("Sound", value = if (sound) "On" else "Off", onSelect = { sound = !sound; prefs.sound = sound; sounds.on = sound }),
        GameMenuRow("Leave", onSelect = { onExit() }),
    )
    /**
     * Only the paused and finished states have a panel.
     */
    fun panelRows(): List<GameMenuRow> = when (phase) {
        BricksPhase.PAUSED -> listOf(
            GameMenuRow("Carry on", onSelect = { phase = BricksPhase.PLAYING }),
            GameMenuRow("Start again", onSelect = { newGame() }),
            GameMenuRow("Menu", onSelect = { menu.idx = 0; phase = BricksPhase.MENU }),
        )
        BricksPhase.OVER -> listOf(
            GameMenuRow("Play again", onSelect = { newGame() }),
            GameMenuRow("Menu", onSelect = { menu.idx = 0; phase = BricksPhase.MENU }),
        )
        else -> emptyList()
    }

    /**
     * Clears held keys so an earlier press does not steer the new game. frame is bumped so
     * observers redraw.
     */
    fun newGame() {
        game = BricksGame()
        newBest = false
        leftHeld = false
        rightHeld = false
        frame++
        phase = BricksPhase.PLAYING
    }

    // The fixed-timestep frame clock.
    suspend fun run() {
        // The first frame only sets the baseline time.
        var last = withFrameNanos { it }
        val g = game
        // One 60Hz step is 16,666,666 ns.
        val dt = 1_000_000_000L / 60
        var acc = 0L
        while (phase == BricksPhase.PLAYING && !g.over) {
            val now = withFrameNanos { it }
            // Backwards time counts as zero, and a gap over 100ms counts as 100ms, about six
            // steps.
            acc += (now - last).coerceIn(0, 100_000_000)   // clamp: survive frame hiccups
            last = now
            g.steer = (if (rightHeld) 1 else 0) - (if (leftHeld) 1 else 0)
            var n = 0
            while (acc >= dt && n < 6 && !g.over) {
                // This is the same set as g.events, not a copy: it is cleared here and filled by
                // step().
                val before = g.events
                before.clear()
                g.step()
                // One sound per step, highest priority first; a loss outranks a level, power,
                // break or bounce.
                when {
                    g.over || BricksGame.Event.LIFE_LOST in before -> sounds.nope()
                    BricksGame.Event.LEVEL in before -> sounds.win()
                    BricksGame.Event.POWER in before -> sounds.good()
                    BricksGame.Event.BREAK in before -> sounds.pick()
                    BricksGame.Event.HIT in before || BricksGame.Event.BOUNCE in before -> sounds.move()
                }
                acc -= dt
                n++
            }
            // Time beyond six steps is discarded instead of carried over.
            if (n == 6) acc = 0   // too far behind: drop the backlog
            frame++
        }
        // Records are saved only when the game ended, not when play was paused or left.
        if (g.over && phase == BricksPhase.PLAYING) {
            val p = prefs.p
            if (g.score > p.getInt("best", 0)) { p.edit().putInt("best", g.score).apply(); newBest = true }
            if (g.level > p.getInt("best_level", 0)) p.edit().putInt("best_level", g.level).apply()
            // A short hold on the final state before the results panel appears.
            delay(900)
            panel.idx = 0
            phase = BricksPhase.OVER
        }
    }
}
