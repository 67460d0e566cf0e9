/*
 * Places a measured child within a placement scope, shifting it by offset: down for classId 0, up
 * for 1 and left for any other id.
 */
package au.melnerix.tv

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope

class GtvHomeLambda8(val offset: Int, val classId: Int, val placeable: Placeable) : Function1<PlacementScope, Unit> {
    override fun invoke(scope: PlacementScope) {
        with(scope) {
            when (classId) {
                0 -> placeable.place(0, offset)
                1 -> placeable.place(0, -offset)
                else -> placeable.place(-offset, 0)
            }
        }
    }
}
