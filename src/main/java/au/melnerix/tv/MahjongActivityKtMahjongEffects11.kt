/*
 * Runs one of two coroutine bodies on the shared MahjongUi: a play clock while the phase is
 * PLAYING, or a one-time clearing of the flash highlight.
 */
package au.melnerix.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Background effects of the mahjong screen; [kind] selects the body.
 */
class MahjongActivityKtMahjongEffects11(
    val ui: MahjongUi,
    val kind: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        when (kind) {
            0 -> {
                // Counts play time each second and saves every ten seconds.
                while (ui.phase == MjPhase.PLAYING) {
                    OdFocus.gameSecond()
                    val mahjongGame = ui.game
                    if (mahjongGame != null) {
                        mahjongGame.seconds = mahjongGame.seconds + 1
                        ui.frame += 1
                        if (mahjongGame.seconds % 10 == 0L) {
                            ui.save()
                        }
                    }
                }
            }
            else -> {
                // Clears the flash highlight after a short delay.
                if (ui.flash != null) {
                    delay(420L)
                    ui.flash = null
                }
            }
        }
    }
}

/** Runs [effect] on [ui]: the play clock of a deal (kind 0) or clearing the flash (kind 1). */
suspend fun CoroutineScope.runMahjongEffect(ui: MahjongUi, effect: MahjongEffect) =
    MahjongActivityKtMahjongEffects11(ui, if (effect == MahjongEffect.DEAL) 0 else 1).invoke(this)
