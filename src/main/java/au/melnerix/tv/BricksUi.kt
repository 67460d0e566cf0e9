/*
 * Drives a BricksGame from a TV remote and the Compose frame clock, and moves between menu, play,
 * pause and results. While playing, key events set held-direction flags and launch the stuck ball;
 * in other phases they go through OdFocus.routeRemote to dpad and okShort, which pass them to one
 * of the two CalmMenu instances depending on the phase. run steps the game at 60 steps a second,
 * plays one sound per step from its events, and at game over saves the best score and level before
 * showing the results panel. Values the screen reads are Compose state, so changing them triggers
 * recomposition.
 */
package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay

enum class BricksPhase { MENU, PLAYING, PAUSED, OVER }

class BricksUi(
    val prefs: BricksPrefs,
    val sounds: CalmSounds,
    val onExit: () -> Unit,
) {
    /**
     * Replaced whole by newGame; run keeps the instance it started with.
     */
    var game by mutableStateOf(BricksGame())
        private set
    var phase by mutableStateOf(BricksPhase.MENU)
        private set
    /**
     * Bumped once per rendered frame in run and on each new game, so readers see a changing value
     * even though BricksGame's own fields are plain.
     */
    var frame by mutableIntStateOf(0)
        private set
    /**
     * Toggling it in the menu writes back to prefs.sound and sounds.on.
     */
    var sound by mutableStateOf(prefs.sound)
        private set
    var newBest by mutableStateOf(false)
        private set

    val menu = CalmMenu()
    val panel = CalmMenu()
    val ok = OkPress()

    /**
     * Pressing one direction clears the other, so the latest press wins instead of both cancelling
     * to zero steer.
     */
    var leftHeld = false
    var rightHeld = false

    fun menuRows(): List<GameMenuRow> = listOf(
        GameMenuRow("Play", onSelect = { newGame() }),
        GameMenuRow("Sound", value = if (sound) "On" else "Off", onSelect = { sound = !sound; prefs.sound = sound; sounds.on = sound }),
        GameMenuRow("Leave", onSelect = { onExit() }),
    )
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

    fun newGame() {
        game = BricksGame()
        // Held flags are cleared so a press left over from the menu can't steer the new game.
        newBest = false
        leftHeld = false
        rightHeld = false
        frame++
        phase = BricksPhase.PLAYING
    }

    /** The remote: while playing, held left/right steer and OK launches; otherwise the menus. */
    fun onKey(e: KeyEvent): Boolean {
        val event = e.nativeKeyEvent
        var handled: Boolean
        // While playing, every key event is treated as handled except keys other than left, right,
        // OK, up and down; up and down are swallowed. Event types other than down and up fall
        // through as unhandled.
        if (phase == BricksPhase.PLAYING) {
            handled = true
            val down = e.type == KeyEventType.KeyDown
            if (e.type == KeyEventType.KeyDown || e.type == KeyEventType.KeyUp) {
                if (e.key == Key.DirectionLeft) {
                    leftHeld = down
                    if (down) {
                        rightHeld = false
                    }
                } else if (e.key == Key.DirectionRight) {
                    rightHeld = down
                    if (down) {
                        leftHeld = false
                    }
                } else if (isOk(e)) {
                    // OK launches the stuck balls at +/-20 degrees from vertical.
                    if (down && event.repeatCount == 0) {
                        val game = game
                        if (game.stuck && !game.over) {
                            game.stuck = false
                            game.resting = 0
                            // All balls share one random sign. At level 1 the speed is 9, so vx ≈
                            // 3.08 and vy ≈ -8.46 (upward).
                            val angle = Math.toRadians(if (game.random.nextBoolean()) 20.0 else -20.0).toFloat()
                            for (ball in game.balls) {
                                val speed = game.speed
                                val radians = angle.toDouble()
                                ball.vx = speed * Math.sin(radians).toFloat()
                                ball.vy = -game.speed * Math.cos(radians).toFloat()
                            }
                            sounds.pick()
                        }
                    }
                } else if (e.key != Key.DirectionUp && e.key != Key.DirectionDown) {
                    handled = false
                }
            } else {
                handled = false
            }
        } else {
            handled = OdFocus.routeRemote(e, ok, ::dpad, ::okShort) {}
        }
        return handled
    }

    /** D-pad in the menu and the panels. */
    fun dpad(dx: Int, dy: Int) {
        when (phase) {
            BricksPhase.MENU -> menu.dpad(menuRows(), dx, dy)
            BricksPhase.PAUSED, BricksPhase.OVER -> panel.dpad(panelRows(), dx, dy)
            BricksPhase.PLAYING -> {}
        }
        // The move sound plays on every call, including during play when nothing moves.
        sounds.move()
    }

    /** OK in the menu and the panels. */
    fun okShort() {
        when (phase) {
            BricksPhase.MENU -> menu.ok(menuRows())
            BricksPhase.PAUSED, BricksPhase.OVER -> panel.ok(panelRows())
            BricksPhase.PLAYING -> {}
        }
    }

    /** Back: the menu leaves, play pauses, a paused game carries on, the results go to the menu. */
    fun back() {
        // Cleared so resuming from pause doesn't steer with a stale press.
        leftHeld = false
        rightHeld = false
        when (phase) {
            BricksPhase.MENU -> onExit()
            BricksPhase.PLAYING -> { panel.idx = 0; phase = BricksPhase.PAUSED }
            BricksPhase.PAUSED -> phase = BricksPhase.PLAYING
            BricksPhase.OVER -> { menu.idx = 0; phase = BricksPhase.MENU }
        }
    }

    // The fixed-timestep frame clock.
    suspend fun run() {
        var last = withFrameNanos { it }
        // The loop steps this captured game and stops once phase leaves PLAYING, which is how
        // pausing halts play.
        val g = game
        val dt = 1_000_000_000L / 60
        var acc = 0L
        while (phase == BricksPhase.PLAYING && !g.over) {
            val now = withFrameNanos { it }
            // dt is 16,666,666 ns; the 100 ms clamp is worth at most 6 steps.
            acc += (now - last).coerceIn(0, 100_000_000)   // clamp: survive frame hiccups
            last = now
            g.steer = (if (rightHeld) 1 else 0) - (if (leftHeld) 1 else 0)
            var n = 0
            // Example: a 40 ms gap runs 2 steps and carries about 6.7 ms to the next frame.
            while (acc >= dt && n < 6 && !g.over) {
                val before = g.events
                // step only adds events, so the set is cleared here first; the same set is read
                // after the step.
                before.clear()
                g.step()
                // Only one sound per step, checked in priority order: a lost life or game over
                // first, then level, power, break, hit or bounce.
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
            if (n == 6) acc = 0   // too far behind: drop the backlog
            frame++
        }
        // Only saves if play ended on its own, not after a pause or a menu change.
        if (g.over && phase == BricksPhase.PLAYING) {
            val p = prefs.p
            if (g.score > p.getInt("best", 0)) { p.edit().putInt("best", g.score).apply(); newBest = true }
            if (g.level > p.getInt("best_level", 0)) p.edit().putInt("best_level", g.level).apply()
            delay(900)
            panel.idx = 0
            phase = BricksPhase.OVER
        }
    }
}
