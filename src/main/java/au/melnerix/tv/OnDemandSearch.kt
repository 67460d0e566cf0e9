package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * The debounced search step of the on-demand search screen. A blank query clears
 * results, people and the loading flag; otherwise it waits 300ms, fuzzy-searches the
 * local catalogue, re-anchors the grid focus, looks up cached people matches and
 * moves focus into the results when a jump is pending.
 * NOTE: the query is read from the snapshot state again AFTER the delay(300).
 */
internal suspend fun runOnDemandSearch(
    searchGrid: List<OdItem>,
    query: MutableState<String>,
    searchResults: MutableState<List<OdItem>>,
    searchPeopleFound: MutableState<List<OdSearchPerson>>,
    searchLoading: MutableState<Boolean>,
    kids: MutableState<Boolean>,
    home: MutableState<OdHome?>,
    cinemasHome: MutableState<OdHome?>,
    recRails: MutableState<List<OdShelf>>,
    outNowItems: MutableState<List<OdItem>>,
    searchZone: MutableState<Int>,
    pos: MutableState<GridPos>,
    searchAnchor: MutableState<Pair<String, Int>?>,
    jumpToResults: MutableState<Boolean>,
    kbReturnPos: MutableState<GridPos>,
) {
    if (query.value.isBlank()) {
        searchResults.value = emptyList(); searchPeopleFound.value = emptyList(); searchLoading.value = false; return
    }
    searchLoading.value = true
    // Debounce. The query is read again after this wait, so the search always uses the latest text
    // rather than the text that started the call.
    delay(300)
    val corpus = if (kids.value) (home.value?.shelves.orEmpty().flatMap { it.items } + home.value?.hero.orEmpty())
                     else ((home.value?.shelves.orEmpty() + cinemasHome.value?.shelves.orEmpty() + recRails.value).flatMap { it.items } + outNowItems.value)
    // Any search failure leaves an empty hit list, which replaces the current results.
    val hits = try {
        // Partial results are shown as they arrive, but not while focus is in the results grid
        // (zone 2), so the grid does not shift under the focused tile.
        FuzzySearch.search(
            query.value.trim(),
            { kids.value },
            { it.title },
            { it.mediaType to it.tmdbId },
            corpus,
            { partial -> if (searchZone.value != 2) searchResults.value = partial },
        )
    } catch (_: Exception) { emptyList() }
    if (hits != searchResults.value) {
        // Zone 2 is the results grid: remember the focused title so focus can follow it.
        if (searchZone.value == 2) {
            // Assumes a 4-column grid. For example, pos (1, 2) maps to searchGrid[6].
            val rows = searchGrid.chunked(4)
            // The anchor becomes null when pos lies outside the current grid.
            searchAnchor.value = rows.getOrNull(pos.value.row)?.getOrNull(pos.value.col)?.let { it.mediaType to it.tmdbId }
        }
        searchResults.value = hits
    }
    // People matches come from the cached map keyed by the normalized query. Kids mode never shows
    // people.
    searchPeopleFound.value = if (kids.value) emptyList() else OnDemandClient.api.delegate[FuzzySearch.normalize(query.value.trim())].orEmpty()
    searchLoading.value = false
    // Pending jump -> move into the results, remembering the keyboard position (zone 0) to return to.
    if (jumpToResults.value) {
        // A pending jump is used up even when there are no results to jump into.
        jumpToResults.value = false
        // The keyboard return position is updated only when leaving zone 0; otherwise the earlier
        // value is kept.
        if (searchResults.value.isNotEmpty()) { kbReturnPos.value = pos.value.takeIf { searchZone.value == 0 } ?: kbReturnPos.value; searchZone.value = 2; pos.value = GridPos(0, 0) }
    }
}
