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
) : () -> Unit {
    override fun invoke() {
        when (phase.value) {
            DeepPhase.MENU -> onExit()
            // Leaving the how-to screen stores "howto" as true, then pauses instead of returning
            // to the menu.
            DeepPhase.HOWTO -> { prefs.p.edit().putBoolean("howto", true).apply(); pause(leftHeld, prefs, rightHeld, pauseIdx, phase) }
            DeepPhase.PLAYING -> pause(leftHeld, prefs, rightHeld, pauseIdx, phase)
            // Back from pause calls save and resumes play directly, without a countdown.
            DeepPhase.PAUSED -> { save(prefs, leftHeld, rightHeld); phase.value = DeepPhase.PLAYING }
            DeepPhase.OVER, DeepPhase.WON -> toMenu(prefs, leftHeld, rightHeld, heldFalling, menuIdx, phase)
        }
    }
}
