/*
 * Calls HintChip with the stored text; unlike the similar classes here, it passes 7 rather than 1
 * to updateChangedFlags.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class HintChipContent(private val text: String) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        HintChip(text, composer, Updater.updateChangedFlags(7))
    }
}
