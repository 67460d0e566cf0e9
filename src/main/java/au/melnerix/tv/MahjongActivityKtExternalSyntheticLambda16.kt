/*
 * Recomposes one tile face. The composer arrives as the first argument and the second is unused.
 * Kind picks the tile, dragon, suit or wind face, and any other kind draws a patience suit icon
 * with its own flags. Each body gets id and size, and the call returns Unit.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * Merged recomposition lambdas for the tile face composables; [kind] selects the body.
 */
class MahjongActivityKtExternalSyntheticLambda16(
    val size: Float,
    val id: Int,
    changed: Int,
    val kind: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        val composerImpl = obj as ComposerImpl
        val updateChangedFlags = Updater.updateChangedFlags(1)
        when (kind) {
            0 -> OdFocus.TileFace(id, size, composerImpl, updateChangedFlags)
            1 -> OdFocus.DragonFace(id, size, composerImpl, updateChangedFlags)
            2 -> OdFocus.SuitFace(id, size, composerImpl, updateChangedFlags)
            3 -> OdFocus.WindFace(id, size, composerImpl, updateChangedFlags)
            else -> PatienceActivityKt.SuitIcon_ziNgDLE(id, size, composerImpl, Updater.updateChangedFlags(49))
        }
        return Unit
    }
}
