/*
 * Turns remote-control key events for the burrow game into changes of the shared Compose state it
 * is built with, and returns true when an event is consumed. Each call maps the D-pad to a
 * BurrowDir and handles key releases first. It then dispatches key presses on the current phase.
 * The menu and pause lists move a focus index and act on confirm, the play phases steer and throw,
 * and the game-over screen picks between two choices. Menu settings are written to prefs at once,
 * and starting, resuming or leaving a game goes through burrowNewGame, the countdown or
 * burrowKeepBest.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.isRepeat

/**
 * The handler keeps no state of its own: every decision is read fresh from these caller-owned
 * holders on each event.
 */
class BurrowKeyHandler(
    private val prefs: BurrowPrefs,
    private val onExit: () -> Unit,
    private val game: MutableState<BurrowGame>,
    private val phase: MutableState<BurrowPhase>,
    private val soundOn: MutableState<Boolean>,
    private val tone: ToneGenerator,
    private val pauseIdx: MutableIntState,
    private val menuIdx: MutableIntState,
    private val start: MutableState<BurrowStart>,
    private val frame: MutableIntState,
    private val newBest: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val overIdx: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Only the four D-pad arrows give a direction; every other key leaves dir null and falls
        // through to the confirm or fallback branches.
        val dir = when (event.key) {
            Key.DirectionUp -> BurrowDir.UP
            Key.DirectionDown -> BurrowDir.DOWN
            Key.DirectionLeft -> BurrowDir.LEFT
            Key.DirectionRight -> BurrowDir.RIGHT
            else -> null
        }
        when (event.type) {
            // Releasing the held direction stops the movement it drives.
            KeyEventType.KeyUp -> {
                if (dir == null) return false
                // Held is cleared only if it still matches, so releasing an older arrow after
                // pressing a newer one does not stop the newer movement.
                if (game.value.held == dir) game.value.held = null
                // Releases are consumed only while a game runs; in the menus they pass on to the
                // caller.
                return phase.value == BurrowPhase.PLAYING || phase.value == BurrowPhase.COUNTDOWN
            }
            KeyEventType.KeyDown -> Unit
            else -> return false
        }
        val confirm = event.key == Key.DirectionCenter ||
            event.key == Key.Enter ||
            event.key == Key.NumPadEnter
        // A repeatCount of 0 marks the initial press; a held key sends further presses with a
        // higher count, and most actions below run only on the first.
        val first = native.repeatCount == 0
        when (phase.value) {
            BurrowPhase.MENU -> when {
                event.key == Key.DirectionLeft ||
                    event.key == Key.DirectionRight ||
                    confirm ->
                    when (menuIdx.intValue) {
                        0 -> if (confirm && first) {
                            burrowNewGame(prefs, game, start, frame, newBest, countdown, phase)
                        }
                        1 -> {
                            val entries = BurrowStart.entries
                            // Left steps back, right or confirm steps forward; from the first
                            // entry, left gives -1, which mod turns into the last index.
                            val next = entries.indexOf(start.value) + if (event.key != Key.DirectionLeft) 1 else -1
                            start.value = entries[next.mod(entries.size)]
                            // The new start is saved by enum name under "start" straight away.
                            prefs.p.edit().putString("start", start.value.name).apply()
                        }
                        2 -> {
                            // Left, right and confirm all toggle the sound, and each repeat of a
                            // held key toggles it again.
                            val on = !soundOn.value
                            soundOn.value = on
                            prefs.p.edit().putBoolean("sound", on).apply()
                        }
                        3 -> if (confirm) onExit()
                    }
                event.key == Key.DirectionUp ||
                    event.key == Key.DirectionDown ->
                    menuIdx.intValue = OdFocus.menuStep(menuIdx.intValue, 4, event.key == Key.DirectionUp, event.isRepeat())
                else -> return false
            }
            BurrowPhase.PLAYING, BurrowPhase.COUNTDOWN -> when {
                // Repeats of a held arrow are consumed but ignored. This branch also runs in the
                // countdown, so a direction can be set before play starts.
                dir != null -> if (first) {
                    game.value.held = dir
                    game.value.queued = dir
                }
                // Throw a pebble from the player's position in the facing direction.
                confirm -> {
                    // During the countdown, confirm is consumed but nothing is thrown.
                    if (phase.value == BurrowPhase.PLAYING && first) {
                        val state = game.value
                        val side = state.player
                        // A throw needs no pebble already out, reload at zero, and no death,
                        // clearing or intro still running.
                        if (!state.over && state.dying <= 0 && state.clearing <= 0 &&
                            state.intro <= 0 && state.pebble == null && state.reload == 0
                        ) {
                            val p = BurrowPebble(side.nearX, side.nearY, 0)
                            // Only when routePebble returns true is the pebble stored, announced
                            // and sounded; otherwise the press is still consumed with no effect.
                            if (state.routePebble(p, state.facing, true)) {
                                state.pebble = p
                                state.events.add(BurrowGame.Event.PEBBLE)
                                state.hitWithPebble(p)
                                burrowBeep(soundOn, tone, ToneGenerator.TONE_PROP_BEEP, 30)
                            }
                        }
                    }
                }
                // Play/pause pauses the game.
                event.key == Key.MediaPlayPause -> {
                    // Clearing held and queued stops a stale direction from carrying into play
                    // after resuming.
                    game.value.held = null; game.value.queued = null
                    pauseIdx.intValue = 0; phase.value = BurrowPhase.PAUSED
                }
                else -> return false
            }
            BurrowPhase.PAUSED -> when {
                event.key == Key.DirectionUp || event.key == Key.DirectionDown ->
                    pauseIdx.intValue = OdFocus.menuStep(pauseIdx.intValue, 3, event.key == Key.DirectionUp, event.isRepeat())
                !confirm -> return false
                // A repeated confirm is consumed without acting.
                !first -> Unit
                // Resuming goes through a countdown of 3 rather than straight back to PLAYING.
                pauseIdx.intValue == 0 -> { countdown.intValue = 3; phase.value = BurrowPhase.COUNTDOWN }
                pauseIdx.intValue == 1 ->
                    burrowNewGame(prefs, game, start, frame, newBest, countdown, phase)
                else -> {
                    // The best score is stored before leaving for the menu, whose focus returns to
                    // its first row.
                    burrowKeepBest(prefs, game)
                    phase.value = BurrowPhase.MENU; menuIdx.intValue = 0
                }
            }
            BurrowPhase.OVER -> when {
                // Up and left select the first choice, down and right the second, so repeats just
                // set the same index again.
                event.key == Key.DirectionUp || event.key == Key.DirectionLeft -> overIdx.intValue = 0
                event.key == Key.DirectionDown ||
                    event.key == Key.DirectionRight -> overIdx.intValue = 1
                !confirm -> return false
                // A repeated confirm is consumed without acting.
                !first -> Unit
                overIdx.intValue == 0 ->
                    burrowNewGame(prefs, game, start, frame, newBest, countdown, phase)
                else -> { phase.value = BurrowPhase.MENU; menuIdx.intValue = 0 }
            }
        }
        // Every path that reaches here has handled the key, so it is reported as consumed.
        return true
    }
}
