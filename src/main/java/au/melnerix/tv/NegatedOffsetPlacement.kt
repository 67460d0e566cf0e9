/*
 * Placement callback that places one placeable at the negated stored offset, so x 12 and y -4 put
 * it at (-12, 4).
 */
package au.melnerix.tv

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope

class NegatedOffsetPlacement(private val placeable: Placeable, private val x: Int, private val y: Int) : Function1<PlacementScope, Unit> {
    override operator fun invoke(scope: PlacementScope) {
        with(scope) {
            placeable.place(-x, -y)
        }
    }
}
