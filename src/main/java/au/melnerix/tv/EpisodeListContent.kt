/*
 * Packs the episode list and shared watch state into a function object that a LazyList applies to
 * its scope, emitting one EpisodeItemContent per episode.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed

internal class EpisodeListContent(
    private val list: List<OdEpisode>,
    private val continueEntries: List<OdWatchEntry>,
    private val watched: List<OdWatchedEntry>,
    private val detail: OdDetail,
    private val selectedSeason: Int,
    private val pane: Int,
    private val episodeIndex: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The zero-based index is what gets compared with episodeIndex for selection.
        scope.itemsIndexed(list) { index, ep ->
            EpisodeItemContent(index, ep, continueEntries, watched, detail, selectedSeason, pane, episodeIndex)
        }
    }
}
