/*
 * Renders one grid cell, choosing a game card or an app card by classId and highlighting the cell
 * whose index equals focusedIndex; bests carries the lookup data that each kind of card needs.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GamesFolderItem(
    val classId: Int,
    val games: List<Any>,
    val focusedIndex: Int,
    val bests: Any,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val state = bests as MutableState<Map<String, GameCardState>>
                // A game with no entry in the map keyed by id falls back to an empty
                // GameCardState.
                GameCard(games[index] as GameInfo, state.value[(games[index] as GameInfo).id] ?: GameCardState(null, null), index == focusedIndex)
            }
            else -> {
                val set = bests as Set<*>
                // The app card is flagged when the app's package name is in the set.
                AppCard(games[index] as PinnedApp, index == focusedIndex, set.contains((games[index] as PinnedApp).packageName))
            }
        }
    }
}
