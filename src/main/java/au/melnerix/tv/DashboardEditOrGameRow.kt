/*
 * Builds a composable function object from a title, an item list and an index, and on each
 * composition passes all three, in the same order, to one of two composables chosen by classId.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable

// Re-invokes EditMenu (classId 0) or GameRow with the same captured arguments.
class DashboardEditOrGameRow(
    private val editMenuTitle: String,
    private val editMenuItems: List<*>,
    private val editMenuPremiumIndex: Int,
    changed: Int,
    private val classId: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (classId == 0) {
            EditMenu(
                editMenuTitle,
                editMenuItems,
                editMenuPremiumIndex,
            )
            // The early return keeps classId 0 from also composing GameRow; every other classId,
            // not only 1, falls through to GameRow.
            return
        }
        GameRow(
            editMenuTitle,
            editMenuItems,
            editMenuPremiumIndex,
        )
    }
}
