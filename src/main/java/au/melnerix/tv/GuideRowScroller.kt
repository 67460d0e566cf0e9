package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Scrolls the guide list so that the channel at [row] is in view.
 *
 * Four placements, picked by [variant]:
 * - [VARIANT_LIST_STATE]: put [row] two rows below the top of the list.
 * - [VARIANT_ANIMATE]: scroll only as much as needed. A row that is already fully on
 *   screen is left as-is; a row cut off at the bottom is scrolled up just enough to show
 *   its bottom edge; anything else is scrolled to the top.
 * - [VARIANT_NONE]: put [row] at the top of the list.
 * - any other value: put [row] three rows below the top of the list.
 *
 * Nothing happens while there are no channels.
 */
internal class GuideRowScroller(
    private val channels: List<GuideChannel>,
    private val listState: LazyListState,
    private val row: Int,
    private val variant: Int,
) {
    /** Scrolls the list so [row] is in view; suspends until done. */
    suspend fun scroll() {
        when (variant) {
            VARIANT_LIST_STATE -> {
                if (channels.isNotEmpty()) {
                    // Clamped at both ends. Rows 0 and 1 give 0, and a row past the end gives the
                    // last index.
                    listState.scrollToItem((row - 2).coerceIn(0, channels.lastIndex))
                }
            }

            VARIANT_ANIMATE -> scrollVariant()

            VARIANT_NONE -> {
                if (channels.isNotEmpty()) {
                    listState.scrollToItem(row.coerceIn(0, channels.lastIndex))
                }
            }

            else -> {
                if (channels.isNotEmpty()) {
                    // Only the lower bound is clamped here. Row 5 gives 2, and rows 0 to 3 give 0.
                    val topIndex = (row - 3).coerceAtLeast(0)
                    listState.scrollToItem(topIndex)
                }
            }
        }
    }

    private suspend fun scrollVariant() {
        // Required: with no channels, no layout ever has visible items, so the wait below would
        // never finish.
        if (channels.isEmpty()) return
        // Wait until the list has laid out its items.
        val layout =
            snapshotFlow { listState.layoutInfo }.first {
                it.visibleItemsInfo.isNotEmpty()
            }
        // Null when the row is not laid out, including a row outside the list.
        val item = layout.visibleItemsInfo.firstOrNull { it.index == row }
        val fullyVisible =
            item != null &&
                item.offset >= layout.viewportStartOffset &&
                item.offset + item.size <= layout.viewportEndOffset
        when {
            // Target row isn't laid out: bring it to the top.
            !fullyVisible && item == null -> listState.scrollToItem(row)
            // Already fully on screen -> leave as-is.
            fullyVisible -> Unit
            // Target cut off at the bottom: keep the first visible row as anchor and scroll
            // just far enough for the target's bottom edge to reach the viewport end.
            item != null && item.offset >= layout.viewportStartOffset -> {
                val first = layout.visibleItemsInfo.first().index
                // Worked example: scroll offset 10, item.offset 900, size 120, viewport end 960
                // gives 10 + 1020 - 960 = 70, moving the list 60 px so the target's bottom meets
                // the viewport end.
                val offset =
                    listState.firstVisibleItemScrollOffset + item.offset + item.size - layout.viewportEndOffset
                listState.scrollToItem(first, offset)
            }
            // Target cut off at the top: bring it to the top.
            else -> listState.scrollToItem(row)
        }
    }

    private companion object {
        const val VARIANT_LIST_STATE = 0
        const val VARIANT_ANIMATE = 1
        const val VARIANT_NONE = 2
    }
}
