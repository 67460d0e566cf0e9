/*
 * Turns Compose key events into actions for the paper round screen, branching first on key-up
 * versus key-down and then on the current PaperPhase held in shared state. Every constructor field
 * except prefs, onExit and tones is a state holder shared with the screen. Key presses write the
 * held-direction flags, the menu indices, the countdown and the phase, and they change the current
 * PaperRoundGame in place. Actions that start, resume or end a round run only on a key's first
 * press, so auto-repeat cannot fire them twice. Starting a new game and returning to the menu are
 * handed to paperNewGame and paperToMenu.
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

/** Key handling for the paper round screen: D-pad, Enter keys and the media play/pause key. */
class PaperRoundKeyHandler(val prefs: PaperPrefs, val onExit: Function0<Unit>, val leftHeld: MutableState<Boolean>, val rightHeld: MutableState<Boolean>, val phase: MutableState<PaperPhase>, val game: MutableState<PaperRoundGame>, val sound: MutableState<Boolean>, val tones: ToneGenerator?, val pauseIdx: MutableIntState, val frame: MutableIntState, val countdown: MutableIntState, val menuIdx: MutableIntState, val newBest: MutableState<Boolean>, val overIdx: MutableIntState) : Function1<Any?, Boolean> {
  /**
   * Any argument that is not a KeyEvent fails the cast with a ClassCastException, so only key
   * events may be passed in.
   */
  override operator fun invoke(event: Any?): Boolean = invoke(event as KeyEvent)
  private operator fun invoke(e: KeyEvent): Boolean {
    // Key-up only clears a held direction. The release counts as handled only while playing or
    // counting down, so in other phases it is left for other handlers.
    return if (e.type == KeyEventType.KeyUp) when(e.key) {
      Key.DirectionLeft -> {
        leftHeld.value = false
        phase.value == PaperPhase.PLAYING || phase.value == PaperPhase.COUNTDOWN
      }
      Key.DirectionRight -> {
        rightHeld.value = false
        phase.value == PaperPhase.PLAYING || phase.value == PaperPhase.COUNTDOWN
      }
      else -> false
    } else if (e.type == KeyEventType.KeyDown) {
      val confirm = e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
      // Android reports a repeatCount of 0 for the initial press of a held key, and higher counts
      // for its auto-repeats.
      val firstPress = e.nativeKeyEvent.repeatCount == 0
      when(phase.value) {
        PaperPhase.MENU -> when(e.key) {
          Key.DirectionUp, Key.DirectionDown -> {
            // The main menu has three entries: 0 starts a game, 1 toggles sound and 2 exits, as
            // the confirm branch below shows.
            menuIdx.intValue = OdFocus.menuStep(menuIdx.intValue, 3, e.key == Key.DirectionUp, e.isRepeat())
            true
          }
          // Left and right change only the sound row. On the other rows they still return true, so
          // the key is consumed.
          Key.DirectionLeft, Key.DirectionRight -> when(menuIdx.intValue) {
            1 -> {
              val enabled = !sound.value
              sound.value = enabled
              // The new setting is saved under "sound" with apply(), which writes it in the
              // background.
              prefs.p.edit().putBoolean("sound", enabled).apply()
              true
            }
            else -> true
          }
          else -> if (confirm) when(menuIdx.intValue) {
            0 -> {
              if (firstPress) paperNewGame(prefs, game, frame, newBest, countdown, phase)
              true
            }
            1 -> {
              val enabled = !sound.value
              sound.value = enabled
              prefs.p.edit().putBoolean("sound", enabled).apply()
              true
            }
            2 -> {
              onExit()
              true
            }
            else -> true
          } else false
        }
        PaperPhase.PLAYING -> when(e.key) {
          // The two held flags stay mutually exclusive, so pressing the opposite direction takes
          // over at once rather than cancelling out.
          Key.DirectionLeft -> {
            leftHeld.value = true
            rightHeld.value = false
            true
          }
          Key.DirectionRight -> {
            rightHeld.value = true
            leftHeld.value = false
            true
          }
          // Up and down move one lane per key-down, and auto-repeats count too. The held flags
          // steer, while lanes change in steps.
          Key.DirectionUp -> {
            game.value.changeLane(-1)
            true
          }
          Key.DirectionDown -> {
            game.value.changeLane(1)
            true
          }
          Key.MediaPlayPause -> {
            // Both held flags are cleared and pauseIdx is reset to 0, so no direction stays held
            // into the pause and the pause menu opens on its first entry.
            leftHeld.value = false
            rightHeld.value = false
            pauseIdx.intValue = 0
            phase.value = PaperPhase.PAUSED
            true
          }
          else -> if (confirm) {
            if (firstPress) {
              val round = game.value
              // throw a paper unless the rider is down or still on cooldown
              if (!round.over && !round.dayDone && round.fallen <= 0 && round.cooldown <= 0) {
                val papers = round.papers
                // Example: with papers at 1, a throw drops it to 0, and every later confirm is
                // ignored until papers is refilled.
                if (papers > 0) {
                  round.papers = papers - 1
                  // The paper starts 40 units above the bike and carries the round's current
                  // speed.
                  round.flying.add(PaperFlight(round.bikeX, round.bikeY - 40f, round.speed))
                  // Until cooldown is back at zero or below, the check above blocks any further
                  // throw.
                  round.cooldown = 14
                  round.events.add(PaperRoundGame.Event.THROW)
                  beep(sound, tones, 24, 30)
                }
              }
            }
            true
          } else false
        }
        PaperPhase.COUNTDOWN -> {
          // During the countdown a direction can be held in advance, so it is already set when
          // play starts.
          if (e.key == Key.DirectionLeft) {
            leftHeld.value = true
            rightHeld.value = false
          }
          if (e.key == Key.DirectionRight) {
            rightHeld.value = true
            leftHeld.value = false
          }
          // Confirm and the arrows are swallowed during the countdown, but apart from setting the
          // held flags nothing else happens.
          confirm || e.key == Key.DirectionUp || e.key == Key.DirectionDown || e.key == Key.DirectionLeft || e.key == Key.DirectionRight
        }
        PaperPhase.PAUSED -> when(e.key) {
          Key.DirectionUp, Key.DirectionDown -> {
            pauseIdx.intValue = OdFocus.menuStep(pauseIdx.intValue, 3, e.key == Key.DirectionUp, e.isRepeat())
            true
          }
          else -> if (confirm) {
            if (firstPress) when(pauseIdx.intValue) {
              // Resuming skips the countdown when the day is already done and shows the summary
              // instead. Otherwise it restarts the countdown from 3.
              0 -> phase.value = if (game.value.dayDone) PaperPhase.SUMMARY else {
                countdown.intValue = 3
                PaperPhase.COUNTDOWN
              }
              1 -> paperNewGame(prefs, game, frame, newBest, countdown, phase)
              else -> paperToMenu(prefs, game, phase, menuIdx)
            }
            true
          } else false
        }
        PaperPhase.SUMMARY -> {
          // In the summary every key is consumed, but only a first confirm acts.
          if (confirm && firstPress) {
            val round = game.value
            // A new day starts only when the day is done and the round is not over. Otherwise the
            // same round simply goes back to the countdown.
            if (round.dayDone && !round.over) {
              round.day += 1
              round.startDay()
            }
            frame.intValue += 1
            countdown.intValue = 3
            phase.value = PaperPhase.COUNTDOWN
          }
          true
        }
        // game over
        else -> when(e.key) {
          Key.DirectionUp, Key.DirectionLeft -> {
            overIdx.intValue = 0
            true
          }
          Key.DirectionDown, Key.DirectionRight -> {
            overIdx.intValue = 1
            true
          }
          else -> if (confirm) {
            if (firstPress) {
              if (overIdx.intValue == 0) paperNewGame(prefs, game, frame, newBest, countdown, phase) else paperToMenu(prefs, game, phase, menuIdx)
            }
            true
          } else false
        }
      }
    } else false
  }
}
