/*
 * Captures every argument of one avatar cell, so that recomposition can call AvatarCell again with
 * the same values and the composer it is given.
 */
package au.melnerix.tv.tv2

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

/** Restarts a single avatar cell on recomposition. */
class AvatarPickerLambda10(
    private val choice: AvatarChoice,
    private val choiceKey: String,
    private val selected: Boolean,
    private val current: Boolean,
    private val sub: Boolean,
    private val label: String
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(composer: ComposerImpl, flags: Int) {
        // The changed flags are built from 1, not from the incoming flags.
        val changed = updateChangedFlags(1)
        AvatarCell(choice, choiceKey, selected, current, sub, label, composer, changed)
    }
}
