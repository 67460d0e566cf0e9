/*
 * Runs one of four state updates chosen by the constructor, reusing the four untyped fields with a
 * different meaning in each. Variant 0 turns a content height and a viewport height into a maximum
 * detail scroll in density-independent units. Variant 1 filters items by fuzzy title match and
 * returns the list. Variant 2 applies a pending media-type and id request to a four-column grid
 * position. Variant 3 maps the selected panel row to its place in an order list. Only variant 1
 * returns something other than Unit.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// Keeps derived screen state in step: details scroll range, fuzzy title filter, grid focus and panel focus.
class MvDetailsStateEffect : suspend (CoroutineScope) -> Any? {
    val variant: Int
    private val mv: Any?
    private val density: Any?
    private val content: Any?
    private val viewport: Any?

    constructor(mv: IptvMultiview, density: Density, content: MutableState<*>, viewport: MutableState<*>) {
        variant = 0
        this.mv = mv
        this.density = density
        this.content = content
        this.viewport = viewport
    }

    /**
     * Variant 1 keeps the query string in density and the items in content.
     */
    constructor(s: String, list: ArrayList<*>, lambda: Any?) {
        variant = 1
        mv = null
        density = s
        content = list
        viewport = lambda
    }

    /**
     * Variant 3 keeps the order list in mv, the selected-row state in content, the rows in density
     * and the focus index state in viewport.
     */
    constructor(list: ArrayList<*>, state: MutableState<*>, list1: List<*>, state1: MutableState<*>) {
        variant = 3
        mv = list
        content = state
        density = list1
        viewport = state1
    }

    /**
     * Variant 2 keeps the items in mv, the pending request in content, the mode state in viewport
     * and the grid position state in density.
     */
    constructor(list: List<*>, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>) {
        variant = 2
        mv = list
        content = state
        viewport = state1
        density = state2
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (variant) {
            0 -> {
                val multiview = mv as IptvMultiview
                // Both values are read as pixels; for example, content 1500 and viewport 900 at
                // density 2 give detailMax 300, and a negative difference gives 0.
                val diff = ((content as State<*>).value as Number).toInt() - ((viewport as State<*>).value as Number).toInt()
                multiview.detailMax = (diff.coerceAtLeast(0) / (density as Density).density).toInt()
            }
            1 -> {
                val words = FuzzySearch.words(density as String)
                val matches = ArrayList<Any?>()
                for (item in content as ArrayList<*>) {
                    // ensureActive throws once the scope is cancelled, so a filter that has been
                    // replaced stops partway through the list.
                    scope.coroutineContext.ensureActive()
                    // The threshold is inclusive: a score of exactly 0.75 is kept.
                    if (FuzzySearch.score((item as OdItem).title, words) >= 0.75) {
                        matches.add(item)
                    }
                }
                return matches
            }
            2 -> {
                val grid = density as MutableState<GridPos>
                val items = mv as List<*>
                val pending = content as MutableState<Any?>
                val value = pending.value as Pair<*, *>?
                if (value != null) {
                    // The request is cleared before the mode and emptiness checks, so it is used
                    // up even when the grid is left unchanged.
                    pending.value = null
                    if (((viewport as State<*>).value as Number).toInt() == 2 && items.isNotEmpty()) {
                        val index = items.indexOfFirst {
                            val item = it as OdItem
                            item.mediaType == value.first && item.tmdbId == (value.second as Number).toInt()
                        }
                        grid.value = if (index >= 0) {
                            // Four columns per row, so index 9 becomes row 2, column 1.
                            GridPos(index / 4, index % 4)
                        } else {
                            // When the item is not found, the old position is clamped. With 6
                            // items, the row stays within 0..1 and the column within 0..1 on the last row.
                            val row = grid.value.row.coerceIn(0, (items.size - 1) / 4)
                            GridPos(
                                row,
                                grid.value.col.coerceIn(0, if (row == (items.size - 1) / 4) (items.size - 1) % 4 else 3),
                            )
                        }
                    }
                }
            }
            else -> {
                val order = mv as ArrayList<*>
                val selected = (content as State<*>).value as OdPanelRow?
                var found: Int? = null
                if (selected != null) {
                    val rows = density as List<*>
                    // order holds indices into rows, so this finds the position in order whose row
                    // equals the selected one.
                    val index = order.indexOfFirst { rows[(it as Number).toInt()] == selected }
                    if (index >= 0) {
                        found = index
                    }
                }
                val focus = viewport as MutableState<Int>
                // Without a match, the old focus is clamped into order, for example 5 becomes 2
                // when order has 3 entries; an empty order gives 0.
                focus.value = found ?: focus.value.coerceIn(0, (order.size - 1).coerceAtLeast(0))
            }
        }
        return Unit
    }
}
