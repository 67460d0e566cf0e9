/*
 * Turns remote-control key presses for the snake game into changes of the shared Compose state
 * handed to it, and returns whether each press was consumed. Key releases are ignored outright.
 * Each press is mapped to a SnakeDir and a confirm flag, then dispatched on the current phase. The
 * menu cycles settings and saves each change to prefs at once, play and countdown turn the snake,
 * and the pause and game-over lists resume through a countdown, start over through snakeNewGame,
 * or return to the menu. Play/pause counts as confirm here, so it both pauses play and selects
 * list items.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.isRepeat
import kotlin.enums.EnumEntries

class SnakeKeyHandler(
    private val prefs: SnakePrefs,
    private val onExit: () -> Unit,
    private val phase: MutableState<SnakePhase>,
    private val game: MutableState<SnakeGame>,
    private val pauseIdx: MutableIntState,
    private val menuIdx: MutableIntState,
    private val mode: MutableState<SnakeMode>,
    private val start: MutableState<SnakeStart>,
    private val frame: MutableIntState,
    private val newBest: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val sound: MutableState<Boolean>,
    private val overIdx: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        if (event.type != KeyEventType.KeyDown) return false
        val confirm = event.key == Key.DirectionCenter ||
                event.key == Key.Enter ||
                event.key == Key.NumPadEnter ||
                event.key == Key.MediaPlayPause
        // Only the countdown changes used; every other unhandled key leaves through an early
        // return false.
        var used = true
        val dir = when (event.key) {
            Key.DirectionUp -> SnakeDir.UP
            Key.DirectionDown -> SnakeDir.DOWN
            Key.DirectionLeft -> SnakeDir.LEFT
            Key.DirectionRight -> SnakeDir.RIGHT
            else -> null
        }

        // Moves one entry forward or back, wrapping around at both ends.
        fun <T : Enum<T>> step(forward: Boolean, entries: EnumEntries<T>, current: T): T =
            entries[(entries.indexOf(current) + if (forward) 1 else -1).mod(entries.size)]

        when (phase.value) {
            // Menu: up/down moves the focus, left/right changes the focused option.
            SnakePhase.MENU -> {
                if (event.key == Key.DirectionUp || event.key == Key.DirectionDown) {
                    // The menu has five rows, indices 0 to 4.
                    menuIdx.intValue = OdFocus.menuStep(menuIdx.intValue, 5, event.key == Key.DirectionUp, event.isRepeat())
                } else {
                    if (dir != SnakeDir.LEFT && dir != SnakeDir.RIGHT && !confirm) return false
                    // Anything but left steps forward.
                    val dirKey = dir != SnakeDir.LEFT
                    when (menuIdx.intValue) {
                        // A new game starts on any confirm, repeats included, since this branch
                        // makes no repeat check.
                        0 -> if (confirm) snakeNewGame(prefs, game, mode, start, frame, newBest, countdown, phase)
                        // Mode and start are each saved by enum name, under "mode" and "start",
                        // right after the change.
                        1 -> { mode.value = step(dirKey, SnakeMode.entries, mode.value); prefs.p.edit().putString("mode", mode.value.name).apply() }
                        2 -> { start.value = step(dirKey, SnakeStart.entries, start.value); prefs.p.edit().putString("start", start.value.name).apply() }
                        3 -> {
                            // Left, right and confirm all toggle the sound.
                            val on = !sound.value
                            sound.value = on
                            prefs.p.edit().putBoolean("sound", on).apply()
                        }
                        4 -> if (confirm) onExit()
                    }
                }
            }
            // Steering is allowed during the countdown.
            SnakePhase.COUNTDOWN -> {
                // Turn is applied without a repeat check, so a held arrow turns again on each
                // repeat; the same holds in PLAYING.
                dir?.let { game.value.turn(it) }
                // Confirm is consumed here without effect, and all other keys are left to the
                // caller.
                used = dir != null || confirm
            }
            // Steer the snake; confirm pauses.
            SnakePhase.PLAYING -> if (dir != null) {
                game.value.turn(dir)
            } else {
                // Only the first press of confirm pauses. Its repeats then meet the PAUSED branch,
                // which rejects them as repeats, so holding the key does not select a pause row.
                if (!confirm || native.repeatCount != 0) return false
                // The pause focus always starts on the first row, which resumes.
                pauseIdx.intValue = 0
                phase.value = SnakePhase.PAUSED
            }
            SnakePhase.PAUSED -> if (event.key == Key.DirectionUp || event.key == Key.DirectionDown) {
                pauseIdx.intValue = OdFocus.menuStep(pauseIdx.intValue, 3, event.key == Key.DirectionUp, event.isRepeat())
            } else {
                if (!confirm || event.isRepeat()) return false
                when (pauseIdx.intValue) {
                    // Resuming waits through a countdown of 3 before play goes on.
                    0 -> { countdown.intValue = 3; phase.value = SnakePhase.COUNTDOWN }
                    1 -> snakeNewGame(prefs, game, mode, start, frame, newBest, countdown, phase)
                    else -> {
                        // The best score for the current mode is stored before going back to the
                        // menu, whose focus returns to its first row.
                        snakeKeepBest(prefs, game, mode)
                        phase.value = SnakePhase.MENU
                        menuIdx.intValue = 0
                    }
                }
            }
            SnakePhase.OVER -> when {
                // Up and left select the first choice, down and right the second.
                event.key == Key.DirectionUp || event.key == Key.DirectionLeft -> overIdx.intValue = 0
                event.key == Key.DirectionDown ||
                    event.key == Key.DirectionRight -> overIdx.intValue = 1
                // Repeated confirms are not consumed here, unlike in the menu, where they still
                // start a game.
                !confirm || event.isRepeat() -> return false
                overIdx.intValue == 0 -> {
                    snakeNewGame(prefs, game, mode, start, frame, newBest, countdown, phase)
                }
                else -> { phase.value = SnakePhase.MENU; menuIdx.intValue = 0 }
            }
        }
        // This is true for every phase except a countdown key that is neither an arrow nor
        // confirm.
        return used
    }
}
