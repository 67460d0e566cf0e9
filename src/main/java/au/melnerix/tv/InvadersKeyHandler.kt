/*
 * Routes every key event of the Invaders game through one handler that reads and writes shared
 * Compose state by phase. The menu starts games, cycles options and exits. Countdown and playing
 * set held-direction flags and fire. Pause and game over pick an item and then resume, restart or
 * leave. The returned Boolean reports whether the event was consumed, so unconsumed keys pass on.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.`_access$InvadersScreen$newGame` as newGame
import au.melnerix.tv.OdFocus.isRepeat
import au.melnerix.tv.OdFocus.menuStep

// Key dispatch for the whole game. Key-up of Left/Right clears the held flag and
// is consumed while playing or counting down. Key-down is handled per phase.
class InvadersKeyHandler(
    private val prefs: InvadersPrefs,
    private val onExit: () -> Unit,
    private val leftHeld: MutableState<Boolean>,
    private val rightHeld: MutableState<Boolean>,
    private val phase: MutableState<InvadersPhase>,
    private val game: MutableState<InvadersGame>,
    private val sound: MutableState<Boolean>,
    private val tones: ToneGenerator,
    private val pauseIdx: MutableIntState,
    private val menuIdx: MutableIntState,
    private val start: MutableState<InvadersStart>,
    private val frame: MutableIntState,
    private val newBest: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val overIdx: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only keyCode and repeatCount are read from the platform event. Key(keyCode) is rebuilt
        // for each comparison.
        val k = e.nativeKeyEvent
        if (e.type == KeyEventType.KeyUp) {
            return when (Key(k.keyCode)) {
                // The held flag is cleared in every phase, but the key-up is consumed only while
                // movement matters. For example, in MENU it returns false.
                Key.DirectionLeft -> { leftHeld.value = false; phase.value == InvadersPhase.PLAYING || phase.value == InvadersPhase.COUNTDOWN }
                Key.DirectionRight -> { rightHeld.value = false; phase.value == InvadersPhase.PLAYING || phase.value == InvadersPhase.COUNTDOWN }
                else -> false
            }
        }
        if (e.type != KeyEventType.KeyDown) return false
        // A repeatCount of 0 marks the first press. Start and confirm actions below require it, so
        // holding Enter cannot trigger them twice.
        val firstNav = k.repeatCount == 0
        val enter = Key(k.keyCode) == Key.DirectionCenter ||
                Key(k.keyCode) == Key.Enter || Key(k.keyCode) == Key.NumPadEnter
        when (phase.value) {
            InvadersPhase.MENU -> when (Key(k.keyCode)) {
                Key.DirectionUp, Key.DirectionDown -> {
                    // The menu has four items, indices 0 to 3 handled below. menuStep also
                    // receives whether this press is an auto-repeat.
                    menuIdx.intValue = menuStep(menuIdx.intValue, 4, Key(k.keyCode) == Key.DirectionUp, e.isRepeat())
                    return true
                }
                Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // Only Left counts as stepping backwards. Right, Center and Enter all step
                    // forwards through the start options.
                    val back = Key(k.keyCode) == Key.DirectionLeft
                    when (menuIdx.intValue) {
                        // Left and Right also reach this index but do nothing here. Only a
                        // first-press Enter starts a game.
                        0 -> if (enter && firstNav) newGame(prefs, game, start, frame, newBest, countdown, phase)
                        1 -> { // cycle start option
                            val all = InvadersStart.entries
                            // Adding size-1 moves one step back without going negative. With three
                            // entries at index 0, back gives (0+2)%3=2 and forward gives
                            // (0+1)%3=1.
                            val next = all[(all.indexOf(start.value) + (if (back) all.size - 1 else 1)) % all.size]
                            start.value = next
                            // The entry name is stored, so reading it back depends on the enum
                            // names staying the same.
                            prefs.p.edit().putString("start", next.name).apply()
                        }
                        2 -> { // Sound toggle
                            sound.value = !sound.value
                            prefs.p.edit().putBoolean("sound", sound.value).apply()
                        }
                        // There is no firstNav check here, so a repeated Enter on Exit also exits.
                        3 -> if (enter) onExit() // Exit
                    }
                    return true
                }
                else -> return false
            }
            // During the countdown the direction flags can already be set. Enter, Up and Down are
            // swallowed, and firing is not possible.
            InvadersPhase.COUNTDOWN -> when (Key(k.keyCode)) {
                // Setting one direction clears the other, so at most one held flag is true at a
                // time.
                Key.DirectionLeft -> { leftHeld.value = true; rightHeld.value = false; return true }
                Key.DirectionRight -> { rightHeld.value = true; leftHeld.value = false; return true }
                else -> return enter || Key(k.keyCode) == Key.DirectionUp ||
                        Key(k.keyCode) == Key.DirectionDown
            }
            InvadersPhase.PLAYING -> when (Key(k.keyCode)) {
                Key.DirectionLeft -> { leftHeld.value = true; rightHeld.value = false; return true }
                Key.DirectionRight -> { rightHeld.value = true; leftHeld.value = false; return true }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> { // fire, at most two shots in flight
                    val g = game.value
                    val shots = g._shots
                    // A shot is added only when the game is not over, there is no respawn delay,
                    // the cooldown has run out and fewer than two shots exist.
                    if (!g.over && g.respawn <= 0 && g.cooldown <= 0 && shots.size < 2) {
                        shots.add(InvadersShot(g.playerX))
                        // This resets the cooldown that the check above waits on. Held Enter
                        // repeats are still gated by it.
                        g.cooldown = 10
                        beep(sound, tones, 24, 30)
                    }
                    return true
                }
                // Up and Down are consumed so they do not leave the game while playing.
                Key.DirectionUp, Key.DirectionDown -> return true
                // Play/Pause pauses exactly as Back does in InvadersBackAction. It clears the held
                // flags and puts the pause selection on its first item.
                Key.MediaPlayPause -> {
                    leftHeld.value = false; rightHeld.value = false
                    pauseIdx.intValue = 0
                    phase.value = InvadersPhase.PAUSED
                    return true
                }
                else -> return false
            }
            InvadersPhase.PAUSED -> when (Key(k.keyCode)) {
                Key.DirectionUp, Key.DirectionDown -> {
                    // The pause menu has three items. Any index other than 0 or 1 counts as the
                    // menu choice below.
                    pauseIdx.intValue = menuStep(pauseIdx.intValue, 3, Key(k.keyCode) == Key.DirectionUp, e.isRepeat())
                    return true
                }
                else -> if (enter && firstNav) {
                    // When the key is not a first-press Enter, this when is skipped. Control falls
                    // to the final return, which consumes only a repeated Enter.
                    when (pauseIdx.intValue) {
                        0 -> { // Resume
                            // Resuming goes back through a countdown of 3 rather than straight to
                            // PLAYING.
                            countdown.intValue = 3
                            phase.value = InvadersPhase.COUNTDOWN
                        }
                        1 -> newGame(prefs, game, start, frame, newBest, countdown, phase)
                        else -> { keepBest(prefs, game); phase.value = InvadersPhase.MENU; menuIdx.intValue = 0 }
                    }
                    return true
                }
            }
            InvadersPhase.GAME_OVER -> when (Key(k.keyCode)) {
                // There are two choices and no wrap. Up or Left selects 0 and Down or Right
                // selects 1, however often they are pressed.
                Key.DirectionUp, Key.DirectionLeft -> { overIdx.intValue = 0; return true }
                Key.DirectionDown, Key.DirectionRight -> { overIdx.intValue = 1; return true }
                else -> if (enter && firstNav) {
                    if (overIdx.intValue == 0) {
                        newGame(prefs, game, start, frame, newBest, countdown, phase)
                    } else {
                        // Unlike the pause menu's exit, this path calls no keepBest before
                        // returning to the menu.
                        phase.value = InvadersPhase.MENU; menuIdx.intValue = 0
                    }
                    return true
                }
            }
        }
        // a repeated Enter is still consumed
        return enter
    }
}
