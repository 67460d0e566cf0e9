/*
 * Turns key-down events into state changes for the maze screen, branching on the current phase
 * held in shared mutable state. In the menu, keys move focus, change the start setting and the
 * sound setting and save both through prefs, or start or leave the game. During the countdown and
 * play, d-pad presses steer the game, and while playing a fresh OK starts a dash. The pause and
 * game-over phases choose among their own items and either call glowMazeNewGame or go back to the
 * menu. Each branch returns true for the keys it handles and false for all others.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.isRepeat

/** Remote and d-pad handling for the maze screen; returns whether the key was consumed. */
class GlowMazeKeyListener(
    private val prefs: GlowPrefs,
    private val onExit: () -> Unit,
    private val phase: MutableState<GlowPhase>,
    private val game: MutableState<GlowMazeGame>,
    private val pauseIdx: MutableIntState,
    private val menuIdx: MutableIntState,
    private val start: MutableState<GlowStart>,
    private val frame: MutableIntState,
    private val newBest: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val sound: MutableState<Boolean>,
    private val overIdx: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
    val ev = e.nativeKeyEvent
    // Only key-down events are handled; key-ups and other event types fall through as not
    // consumed.
    if (e.type != KeyEventType.KeyDown) return false
    val ok = e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
    // fresh is false for auto-repeated presses, so holding OK cannot start games, dash or choose
    // items again and again.
    val fresh = ev.repeatCount == 0
    val dir = when (e.key) {
      Key.DirectionUp -> GlowDir.UP
      Key.DirectionDown -> GlowDir.DOWN
      Key.DirectionLeft -> GlowDir.LEFT
      Key.DirectionRight -> GlowDir.RIGHT
      else -> null
    }
    // Each phase consumes the keys it knows and returns false for the rest, so other handlers
    // still see them.
    return when (phase.value.ordinal) {
      // main menu
      0 -> {
        when (e.key) {
          // OdFocus.menuStep gets the current index, the item count of four, whether the move is
          // upward and the repeat flag; its result becomes the new focus.
          Key.DirectionUp, Key.DirectionDown -> menuIdx.intValue = OdFocus.menuStep(menuIdx.intValue, 4, e.key == Key.DirectionUp, e.isRepeat())
          Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            val back = e.key == Key.DirectionLeft
            when (menuIdx.intValue) {
              // Only a fresh OK starts a game here; left and right on this item do nothing.
              0 -> if (ok && fresh) glowMazeNewGame(prefs, game, start, frame, newBest, countdown, phase)
              1 -> {
                // Steps through the GlowStart entries and wraps at both ends; the double modulo
                // keeps a negative index in range, e.g. with three entries stepping back from 0
                // gives ((-1 % 3) + 3) % 3 = 2.
                val v = GlowStart.entries; start.value = v[((v.indexOf(start.value) + (if (back) -1 else 1)) % v.size + v.size) % v.size]
                // The choice is saved by entry name under the key start.
                prefs.p.edit().putString("start", start.value.name).apply()
              }
              // Left, right and OK all toggle sound, repeats included, and each toggle is saved at
              // once.
              2 -> { sound.value = !sound.value; prefs.p.edit().putBoolean("sound", sound.value).apply() }
              // Leaving needs OK; left and right on this item are consumed without effect.
              3 -> if (ok) onExit()
            }
          }
          else -> return false
        }
        true
      }
      // countdown: a direction can be queued before play starts
      1 -> {
        if (dir != null) game.value.turn(dir)
        // OK is consumed during the countdown but has no effect.
        dir != null || ok
      }
      // playing
      2 -> {
        if (dir != null) game.value.turn(dir)
        else when (e.key) {
          Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            if (fresh) { val g = game.value
              // A dash begins only when the game is not over and every timer (dashLeft,
              // dashCooldown, resting, dying, clearing) is at zero or below; it then sets dashLeft
              // to 50 and queues a DASH event.
              if (!g.over && g.dashLeft <= 0 && g.dashCooldown <= 0 && g.resting <= 0 && g.dying <= 0 && g.clearing <= 0) { g.dashLeft = 50; g.events.add(GlowMazeGame.Event.DASH) } }
          }
          // Pausing always puts focus on the first pause item, Carry on.
          Key.MediaPlayPause -> { pauseIdx.intValue = 0; phase.value = GlowPhase.PAUSED }
          else -> return false
        }
        true
      }
      // paused
      3 -> {
        when (e.key) {
          Key.DirectionUp, Key.DirectionDown -> pauseIdx.intValue = OdFocus.menuStep(pauseIdx.intValue, 3, e.key == Key.DirectionUp, e.isRepeat())
          Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            // Carry on resumes through a new three-count countdown rather than going straight into
            // play; Start again restarts; any other index calls glowMazeKeepBest and returns to
            // the menu focused on its first item.
            if (fresh) when (pauseIdx.intValue) {
              0 -> { countdown.intValue = 3; phase.value = GlowPhase.COUNTDOWN }
              1 -> glowMazeNewGame(prefs, game, start, frame, newBest, countdown, phase)
              else -> { glowMazeKeepBest(prefs, game); phase.value = GlowPhase.MENU; menuIdx.intValue = 0 }
            }
          }
          // consumed without action
          Key.MediaPlayPause -> {}
          else -> return false
        }
        true
      }
      // game over
      4 -> {
        when (e.key) {
          // There are two choices: up or left selects 0, a new game, and down or right selects 1,
          // the menu.
          Key.DirectionUp, Key.DirectionLeft -> overIdx.intValue = 0
          Key.DirectionDown, Key.DirectionRight -> overIdx.intValue = 1
          Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            if (fresh) {
              if (overIdx.intValue == 0) glowMazeNewGame(prefs, game, start, frame, newBest, countdown, phase)
              else { phase.value = GlowPhase.MENU; menuIdx.intValue = 0 }
            }
          }
          else -> return false
        }
        true
      }
      else -> throw NoWhenBranchMatchedException()
    }
    }
}
