/*
 * Reads a LazyListState's layout info on each call: classId 1 yields the total item count, and any
 * other value yields the layout info itself.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListState

private class CategoriesPanelLayoutLambda(
    private val listState: LazyListState,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> listState.layoutInfo
            1 -> listState.layoutInfo.totalItemsCount
            else -> listState.layoutInfo } }
}
