/*
 * Wraps one MahjongUi step as a plain function object, so OkPress can run it on a held OK and Back
 * can invoke it directly.
 */
package au.melnerix.tv

// Kind 0 asks for a hint while playing; any other kind steps back out of the current screen.
internal class MahjongUiAction(
    private val ui: MahjongUi,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> if (ui.phase == MjPhase.PLAYING) ui.showHint()
            else -> when (ui.phase) {
                MjPhase.PLAYING -> {
                    // Back with a tile picked only drops the pick; a second Back then opens the
                    // pause screen.
                    if (ui.pickedState.intValue >= 0) {
                        ui.picked = -1
                        ui.frame += 1
                    } else {
                        ui.pauseIdxState.intValue = 0
                        ui.phaseState.value = MjPhase.PAUSED
                    }
                }
                MjPhase.PAUSED, MjPhase.STUCK, MjPhase.WON -> {
                    // Saving first lets the menu offer to carry on an unfinished game.
                    ui.save()
                    ui.menuIdxState.intValue = 0
                    ui.phaseState.value = MjPhase.MENU
                }
                MjPhase.MENU -> ui.onExit()
            }
        }
    }
}
