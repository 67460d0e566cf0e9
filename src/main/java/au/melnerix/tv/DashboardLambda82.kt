/*
 * Click handler that first sends a HomeEdit.Add built from the tile's id and label to onEdit, then
 * passes both states to closeEditMenu. Both classId branches run these same two steps in this
 * order.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

// Adds the tile as a home entry, then closes the edit menu.
internal class DashboardLambda82(
    val onEdit: (HomeEdit.Add) -> Unit,
    val info: HomeTileInfo,
    val expanded: MutableState<String?>,
    val lastAddedId: MutableState<List<EditMenuItem>>,
    val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (classId) {
            0 -> {
                onEdit.invoke(HomeEdit.Add(info.id, info.label))
                // The menu is closed only after onEdit has returned.
                closeEditMenu(expanded, lastAddedId)
            }
            else -> {
                onEdit.invoke(HomeEdit.Add(info.id, info.label))
                closeEditMenu(expanded, lastAddedId)
            }
        }
        return Unit
    }
}
