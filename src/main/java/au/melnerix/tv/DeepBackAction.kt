/*
 * Turns the Back key into a single phase step for the shaft game. It holds the Compose state its
 * creator hands in and chooses the step from the current phase on each invoke.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Back never quits mid-run: always exactly one level out
// (except Menu, where it exits).
class DeepBackAction(
    private val prefs: DeepPrefs,
    private val onExit: () -> Unit,
    private val phase: MutableState<DeepPhase>,
    private val leftHeld: MutableState<Boolean>,
    private val rightHeld: MutableState<Boolean>,
    private val pauseIdx: MutableIntState,
    private val heldFalling: MutableState<Boolean>,
    private val menuIdx: MutableIntState,
    private val game: MutableState<DeepShaftGame>,
) : () -> Unit {
    override fun invoke() {
        when (phase.value) {
            DeepPhase.MENU -> onExit()
            // The howto flag is written as true with an asynchronous apply, then the help screen
            // leaves through the same pause path as PLAYING.
            DeepPhase.HOWTO -> { prefs.p.edit().putBoolean("howto", true).apply(); deepPause(leftHeld, prefs, rightHeld, pauseIdx, phase, game) }
            DeepPhase.PLAYING -> deepPause(leftHeld, prefs, rightHeld, pauseIdx, phase, game)
            // From the pause screen, Back returns to play after deepSave runs. It does not go to
            // the menu.
            DeepPhase.PAUSED -> { deepSave(prefs, leftHeld, rightHeld, game); phase.value = DeepPhase.PLAYING }
            DeepPhase.OVER, DeepPhase.WON -> deepToMenu(prefs, leftHeld, rightHeld, heldFalling, menuIdx, phase, game)
        }
    }
}
