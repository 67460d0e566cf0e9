/*
 * Handles one edit-menu choice for an ExtraTile: it closes the menu held in f$2 and f$3, then
 * sends a HomeEdit for the tile's id to f$0, MakeBig for classId 0 and Remove for any other.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

internal class `DashboardKt$$ExternalSyntheticLambda67`(
    @JvmField val `f$0`: Function1<HomeEdit, Unit>,
    @JvmField val `f$1`: ExtraTile,
    @JvmField val `f$2`: MutableState<String?>,
    @JvmField val `f$3`: MutableState<List<EditMenuItem>>,
    @JvmField val `$r8$classId`: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (`$r8$classId`) {
            0 -> {
                // closeEditMenu runs before the edit is sent, so the callback runs after the menu
                // states have been updated.
                closeEditMenu(`f$2`, `f$3`)
                val big = HomeEdit.MakeBig(`f$1`.id)
                `f$0`.invoke(big)
            }
            else -> {
                closeEditMenu(`f$2`, `f$3`)
                val remove = HomeEdit.Remove(`f$1`.id)
                `f$0`.invoke(remove)
            }
        }
        return Unit
    }
}
