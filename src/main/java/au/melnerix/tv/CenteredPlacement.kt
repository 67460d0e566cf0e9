/*
 * Placement callback that centres one placeable inside a box of the stored outer width and height.
 */
package au.melnerix.tv

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import kotlin.math.roundToInt

class CenteredPlacement(private val outerWidth: Int, private val outerHeight: Int, private val placeable: Placeable) : Function1<PlacementScope, Unit> {
    override operator fun invoke(scope: PlacementScope) {
        with(scope) {
            // Each axis gets half the leftover space, rounded: outer 100 and width 41 give 29.5,
            // placed at 30; a child wider than the box gets a negative offset.
            placeable.place(
                ((outerWidth - placeable.width) / 2.0f).roundToInt(),
                ((outerHeight - placeable.height) / 2.0f).roundToInt()
            )
        }
    }
}
