/*
 * Recomposes the top bar for kind 0, and the won screen for any other kind, from ui and game.
 * Unlike the other recomposition lambdas, it keeps changed and ORs in 1 before converting it to
 * flags.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * Merged recomposition lambdas for the top bar and the won screen; [kind] selects the body.
 */
class MahjongActivityKtExternalSyntheticLambda8(
    val ui: MahjongUi,
    val game: MahjongGame,
    val changed: Int,
    val kind: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        val composerImpl = obj as ComposerImpl
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        when (kind) {
            0 -> OdFocus.MahjongTopBar(ui, game, composerImpl, updateChangedFlags)
            else -> OdFocus.MahjongWon(ui, game, composerImpl, updateChangedFlags)
        }
        return Unit
    }
}
