/*
 * Keeps the picker state and its layout weight element, so that recomposition can redraw the grid
 * with the same values.
 */
package au.melnerix.tv.tv2

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

/** Restarts the avatar grid on recomposition. */
class AvatarPickerLambda2(
private val state: AvatarPickerState,
    private val element: LayoutWeightElement
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(composer: ComposerImpl, flags: Int) {
        // The incoming flags are not used here.
        val changed = updateChangedFlags(1)
        Grid(state, element, composer, changed)
    }
}
