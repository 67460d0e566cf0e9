/*
 * Searches several query variants, merging remote hits with locally ranked items and reporting an
 * early partial result. Also loads a TV season's episodes into Compose state and selects a pending
 * episode, and fetches a title's source and then its subtitles after a pause. The class keeps no
 * fields, so callers pass in every state holder, the mutex and the source map.
 */
package au.melnerix.tv

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class FuzzySearchSearch3 {
    suspend fun <T> searchVariants(
        local: List<T>,
        onProgress: (List<T>) -> Unit,
        variants: List<String>,
        fetch: suspend (String) -> List<T>?,
        query: String,
        title: (T) -> String,
        key: (T) -> String,
        scope: CoroutineScope,
    ): List<T> {
        // The first variant's fetch runs while local items are ranked off the main thread, so
        // onProgress gets a merged partial list before any other variant is queried.
        val preferredBlock = scope.async { fetch(variants.first()) }
        val preferred = if (local.isEmpty()) emptyList() else withContext(Dispatchers.Default) {
            rankLocal(query, local, title)
        }
        val preferredResults = preferredBlock.await()
        onProgress(withContext(Dispatchers.Default) {
            mergeResults(query, preferredResults, key, title, preferred)
        })
        // The remaining variants are only queried when the first one returned few hits.
        val remaining = if ((preferredResults?.size ?: 0) < 8) {
            variants.drop(1).map { s ->
                scope.async { fetch(s) }
            }
        } else emptyList()
        val results = listOf(preferredResults) + remaining.awaitAll()
        // The list always holds the first result, so it is never empty. The exception fires only
        // when every fetch returned null and there were no local matches.
        if (results.isEmpty() || results.all { it == null }) {
            if (preferred.isEmpty()) throw IllegalStateException("search failed")
        }
        // The final merge covers every variant's result, including nulls.
        return withContext(Dispatchers.Default) {
            mergeResults(query, results, key, title, preferred)
        }
    }

    suspend fun loadSeason(
        detail: State<OdDetail?>,
        showLoading: MutableState<Boolean>,
        loadError: MutableState<String?>,
        season: State<Int>,
        episodes: MutableState<List<OdEpisode>>,
        selected: MutableState<Pair<Int, Int>?>,
        pendingEpisode: State<Int?>,
        selectedEpisode: MutableState<Int>,
    ) {
        val show = detail.value
        // A missing detail or a non-TV title clears the episodes and the selection instead of
        // loading.
        if (show == null || show.mediaType != "tv") {
            episodes.value = emptyList()
            selected.value = null
            return
        }
        showLoading.value = true
        loadError.value = null
        // On failure the message is stored and the episodes become empty, but the selection and
        // loading flag are still updated below.
        episodes.value = try {
            OnDemandClient.api.season(show.mediaType, show.tmdbId, season.value)
        } catch (e: Exception) {
            loadError.value = e.message ?: "no answer from the server"
            emptyList()
        }
        selected.value = show.tmdbId to season.value
        showLoading.value = false
        // Jump to the requested episode once the season has been loaded.
        val wanted = pendingEpisode.value ?: return
        // If the pending episode number is absent, selectedEpisode keeps its old value.
        val index = episodes.value.indexOfFirst { it.episodeNumber == wanted }.takeIf { it >= 0 }
        if (index != null) selectedEpisode.value = index
    }

    suspend fun loadDetail(
        entry: OdWatchEntry?,
        episode: Int?,
        details: State<OdDetail?>,
        season: State<Int>,
        mutex: Mutex,
        sources: HashMap<Any?, Any?>,
        context: Context,
    ) {
        val d = details.value ?: return
        if (d.inCinemas) return
        // Waits 800 ms before looking up the source.
        delay(800)
        // An explicit episode on TV pairs with the current season, for example season 2 and
        // episode 3 give (2, 3). Otherwise the watch entry is used, then episode 1 for TV, and
        // null for movies.
        val (s: Int?, e: Int?) = when {
            episode != null && d.mediaType == "tv" -> season.value to episode
            entry != null -> entry.season to entry.episode
            d.mediaType == "tv" -> season.value to 1
            else -> null to null
        }
        val source = lightSource(mutex, sources, context, d.tmdbId, d.mediaType, s, e) { }
        // Subtitles are requested only when a source exists and still marks them pending.
        if (source == null || !source.subtitlesPending) return
        // Subtitles are still pending; wait briefly before requesting them.
        delay(1200)
        withSubtitles(sources, context, d.tmdbId, d.mediaType, s, e, source)
    }
}
