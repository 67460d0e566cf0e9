/*
 * Fills a lazy row with one tile per item of an OdPersonRow, marking as focused only the tile
 * where the shared grid position matches this row and column.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.dp

internal class OdPersonRowContent(
    private val row: OdPersonRow,
    private val pos: GridPos,
    private val rIdx: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val items = row.items
        val itemCount = items.size
        // Items have no keys, so identity is by position, and each element is cast to OdItem,
        // which throws if it is not one.
        scope.items(
            count = itemCount,
            key = null,
            contentType = { null },
            itemContent = { index ->
                OdTile(
                    items.get(index) as OdItem,
                    pos.row == rIdx && pos.col == index,
                    220.dp,
                    null,
                )
            }
        )
    }

}
