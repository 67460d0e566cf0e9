/*
 * Shows one premium tile per item. The tile's card is built from the item, with a poster focal
 * value looked up by media type and tmdbId.
 */
package au.melnerix.tv.tv2

import androidx.compose.runtime.Composable

import au.melnerix.tv.GridPos
import au.melnerix.tv.OdItem
import au.melnerix.tv.PremiumTile
import au.melnerix.tv.card

import kotlin.Pair

import androidx.compose.foundation.lazy.LazyItemScope

class PremiumTileItem(
    private val items: List<OdItem>,
    private val posterScores: Map<Pair<String, Int?>, Float?>,
    private val pos: GridPos,
    private val from: Int,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // A missing (mediaType, tmdbId) key yields null. Focus needs pos.row to equal from and
        // pos.col to equal index.
        PremiumTile(
            card(item).copy(
                posterFocalPct = posterScores[Pair(item.mediaType, item.tmdbId)]),
            pos.row == from && pos.col == index,
            300
        )
    }
}
