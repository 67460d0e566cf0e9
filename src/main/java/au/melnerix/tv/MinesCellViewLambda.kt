/*
 * Stores the arguments for one mines cell and, when invoked with a composer, draws it through
 * OdFocus.MinesCellView; the int passed to invoke is ignored.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class MinesCellViewLambda(
    private val look: MinesLook,
    private val number: Int,
    private val focused: Boolean,
    private val size: Float,
    private val marked: Boolean,
    private val changed: Int,
    private val defaults: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composerImpl: ComposerImpl, i: Int) {
        // The stored changed flags get bit 1 set before Updater.updateChangedFlags adjusts them.
        OdFocus.MinesCellView(
            look,
            number,
            focused,
            size,
            marked,
            composerImpl,
            Updater.updateChangedFlags(changed or 1),
            defaults
        )
    }
}
