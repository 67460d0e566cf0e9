/*
 * Placement callback that places one placeable at the stored x and y exactly, with no centring or
 * negation.
 */
package au.melnerix.tv

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope

class PlacedAt(private val placeable: Placeable, private val x: Int, private val y: Int) : Function1<PlacementScope, Unit> {
    override operator fun invoke(scope: PlacementScope) {
        with(scope) {
            placeable.place(x, y)
        }
    }
}
