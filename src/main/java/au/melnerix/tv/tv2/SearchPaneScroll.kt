/*
 * Suspend lambda that animates a LazyListState so the focused entry ends up a few rows below the
 * top of the visible list.
 */
package au.melnerix.tv.tv2

import androidx.compose.foundation.lazy.LazyListState

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the search pane list: [classId] 0 follows the selected result,
 * any other value follows the selected section.
 */
class SearchPaneScroll(
    private val listState: LazyListState,
    private val state: AdvancedSettingsState,
    private val classId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> {
                // Keeps two items above the result: resultIndex 5 scrolls to item 3, while 0 or 1
                // clamp to item 0.
                val index = max(0, state.resultIndex - 2)
                listState.animateScrollToItem(index)
            }

            else -> {
                // Sections keep four items above: sectionIndex 9 scrolls to item 5, and any index
                // up to 4 stays at item 0.
                val index = max(0, state.sectionIndex - 4)
                listState.animateScrollToItem(index)
            }
        }
    }
}
