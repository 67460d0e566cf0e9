package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Back only goes out one level: the menu exits, a running round pauses,
// everything else returns to the menu.
class PaperBackAction(
    private val prefs: PaperPrefs,
    private val onExit: () -> Unit,
    private val phase: MutableState<PaperPhase>,
    private val leftHeld: MutableState<Boolean>,
    private val rightHeld: MutableState<Boolean>,
    private val pauseIdx: MutableIntState,
    private val game: MutableState<PaperRoundGame>,
    private val menuIdx: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        when (phase.value) {
            PaperPhase.MENU -> onExit()
            // FALLING counts as a running round, so Back pauses it too. The held flags are cleared
            // first. Every other phase goes through toMenu.
            PaperPhase.PLAYING, PaperPhase.COUNTDOWN, PaperPhase.FALLING -> {
                leftHeld.value = false; rightHeld.value = false
                pauseIdx.intValue = 0; phase.value = PaperPhase.PAUSED
            }
            else -> paperToMenu(prefs, game, phase, menuIdx)
        }
    }
}
