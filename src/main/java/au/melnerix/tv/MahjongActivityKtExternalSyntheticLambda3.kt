/*
 * Recomposes the mahjong effects, menu rows or whole menu for the shared ui, depending on kind.
 * The composer is the first argument and the second is ignored. The flags are always
 * updateChangedFlags(1), whatever changed value was passed in.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * Merged recomposition lambdas for the mahjong effects and menu; [kind] selects the body.
 */
class MahjongActivityKtExternalSyntheticLambda3(
    val ui: MahjongUi,
    changed: Int,
    val kind: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        val composerImpl = obj as ComposerImpl
        val updateChangedFlags = Updater.updateChangedFlags(1)
        when (kind) {
            0 -> OdFocus.MahjongEffects(ui, composerImpl, updateChangedFlags)
            1 -> OdFocus.MahjongMenuRows(ui, composerImpl, updateChangedFlags)
            else -> OdFocus.MahjongMenu(ui, composerImpl, updateChangedFlags)
        }
        return Unit
    }
}
