/*
 * Fills a lazy list scope with one item per element of items. Each item is drawn by a fresh
 * DashboardItemContent, which gets extraItems, the whole list and a variant number, then the item
 * scope and index.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListScope

// Item setup for a LazyColumn (classId 0) or a LazyRow (classId 1 with keys, otherwise without).
class DashboardListContent(
    private val extraItems: Int,
    private val classId: Int,
    private val items: List<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(
        p: LazyListScope,
    ) {
        when (classId) {
            0 -> {
                p.items(
                    count = items.size,
                    itemContent = { DashboardItemContent(extraItems, 0, items)(this, it) },
                )
            }
            // Keys come from each element's hashCode. Since the lazy list rejects duplicate keys,
            // no two elements may share a hash code.
            1 -> {
                p.items(
                    count = items.size,
                    key = { index -> items[index].hashCode() },
                    contentType = { null },
                    itemContent = { DashboardItemContent(extraItems, 1, items)(this, it) },
                )
            }
            else -> {
                // Every classId other than 0 and 1 uses variant 2, and with no keys the items are
                // identified by position only.
                p.items(
                    count = items.size,
                    key = null,
                    contentType = { null },
                    itemContent = { DashboardItemContent(extraItems, 2, items)(this, it) },
                )
            }
        }
    }
}
