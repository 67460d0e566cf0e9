/*
 * Back picks its action from the phase ordinal. Ordinal 0 calls onExit, 1 and 2 switch to PAUSED,
 * and 3 and 4 call riverRunScreenKeepBest, return to MENU and reset menuIdx. Any other ordinal
 * throws NoWhenBranchMatchedException.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

// Back action for the River Run screen, chosen by the RiverPhase ordinal.
class RiverRunPhaseAction(
    private val onExit: () -> Unit,
    private val phase: MutableState<RiverPhase>,
    private val rightHeld: MutableState<Boolean>,
    private val leftHeld: MutableState<Boolean>,
    private val upHeld: MutableState<Boolean>,
    private val downHeld: MutableState<Boolean>,
    private val okHeld: MutableState<Boolean>,
    private val frame: androidx.compose.runtime.MutableIntState,
    private val prefs: RiverPrefs,
    private val game: MutableState<RiverRunGame>,
    private val menuIdx: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        when (phase.value.ordinal) {
            0 -> onExit()
            // The game loop copies these flags into steer, throttle and firing, so clearing them
            // stops a key released while paused from staying held on resume.
            1, 2 -> {
                // Pauses and clears held keys.
                rightHeld.value = false; leftHeld.value = false; upHeld.value = false
                downHeld.value = false; okHeld.value = false
                frame.intValue = 0
                phase.value = RiverPhase.PAUSED
            }
            3, 4 -> {
                riverRunScreenKeepBest(prefs, game)
                phase.value = RiverPhase.MENU
                // The menu selection returns to its first entry.
                menuIdx.intValue = 0
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
