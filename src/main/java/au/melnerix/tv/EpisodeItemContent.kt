/*
 * Works out one episode row's progress fraction and whether it is selected, then passes both to
 * OdEpisodeRow to draw.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable

@Composable
internal fun EpisodeItemContent(
    index: Int,
    ep: OdEpisode,
    continueEntries: List<OdWatchEntry>,
    watched: List<OdWatchedEntry>,
    detail: OdDetail,
    selectedSeason: Int,
    pane: Int,
    episodeIndex: Int,
) {
    // An entry applies only when tmdbId, mediaType, season and episode number all match; e.g.
    // positionMs 30000 over durationMs 120000 gives 0.25, and a zero duration gives 0.
    val tmdbId = detail.tmdbId
    val mediaType = detail.mediaType
    // A watched episode counts as complete; otherwise the saved resume position gives the progress.
    val resumeProgress = continueEntries.firstOrNull { it.tmdbId == tmdbId && it.mediaType == mediaType && it.season == selectedSeason && it.episode == ep.episodeNumber }.let { resumeProgress ->
        if (watched.any { it.tmdbId == tmdbId && it.mediaType == mediaType && it.season == selectedSeason && it.episode == ep.episodeNumber }) 1f
        else if (resumeProgress == null || resumeProgress.durationMs <= 0) 0f
        else (resumeProgress.positionMs.toFloat() / resumeProgress.durationMs.toFloat()).coerceIn(0f, 1f)
    }
    // The highlight needs pane 1 and a matching index, so episodeIndex 3 selects the fourth row.
    val selected = pane == 1 && index == episodeIndex
    OdEpisodeRow(selectedSeason, ep, selected, resumeProgress)
}
