package au.melnerix.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * classId picks the item kind and how bests is cast. 0 draws a GameCard from GameInfo entries and
 * reads a MutableState map keyed by game id. Any other value draws an app card from PinnedApp
 * entries and checks a Set of package names.
 */
class GamesFolderItem(
    val classId: Int,
    val games: List<Any>,
    val focusedIndex: Int,
    val bests: Any,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                val dirty = if (changed and 0x30 == 0) changed or (if (composer.changed(index)) 32 else 16) else changed
                if (dirty and 0x91 == 144 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val state = bests as MutableState<Map<String, GameCardState>>
                    // A game with no entry in the map still shows, using an empty
                    // GameCardState(null, null).
                    GameCard(games[index] as GameInfo, state.value[(games[index] as GameInfo).id] ?: GameCardState(null, null), index == focusedIndex, composer, 0)
                }
            }
            else -> {
                var dirty = if (changed and 6 == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if (changed and 0x30 == 0) {
                    dirty = dirty or (if (composer.changed(index)) 32 else 16)
                }
                if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
                    composer.startReplaceGroup(-1598849004)
                    val set = bests as Set<*>
                    GtvPace.AppCard(games[index] as PinnedApp, index == focusedIndex, set.contains((games[index] as PinnedApp).packageName), composer, 0)
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
