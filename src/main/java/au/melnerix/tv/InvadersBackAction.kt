package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Back steps out one level: the menu exits, a running game pauses,
// pause and game over return to the menu.
class InvadersBackAction(
    private val prefs: InvadersPrefs,
    private val onExit: () -> Unit,
    private val leftHeld: MutableState<Boolean>,
    private val rightHeld: MutableState<Boolean>,
    private val pauseIdx: MutableIntState,
    private val phase: MutableState<InvadersPhase>,
    private val game: MutableState<InvadersGame>,
    private val menuIdx: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        when (phase.value) {
            InvadersPhase.MENU -> onExit()
            // A countdown pauses just like a running game. The held flags are cleared so no
            // direction stays active after resuming.
            InvadersPhase.PLAYING, InvadersPhase.COUNTDOWN -> {
                leftHeld.value = false; rightHeld.value = false
                pauseIdx.intValue = 0; phase.value = InvadersPhase.PAUSED
            }
            // keepBest runs before the switch to the menu, whether leaving pause or game over.
            InvadersPhase.PAUSED, InvadersPhase.GAME_OVER -> {
                keepBest(prefs, game); phase.value = InvadersPhase.MENU; menuIdx.intValue = 0
            }
        }
    }
}

/** Banks the finished game's score as the best when it beats the stored one. */
internal fun keepBest(prefs: InvadersPrefs, game: MutableState<InvadersGame>) = prefs.keepBest(game.value.score)
