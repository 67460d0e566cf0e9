package au.melnerix.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** debounced search for the AURUM layout: waits 150ms, then matches the query
 *  on the default dispatcher and publishes the match list. */
internal suspend fun aurumSearchUpdate(
    searchQuery: State<String>, searchResults: MutableState<List<IptvChannel>>,
    guide: State<Map<String, List<IptvProgram>>>, clock: MutableLongState,
    visibleChannels: List<IptvChannel>, searchIndex: List<String>,
) {
    val queryWords = searchQuery.value.split(" ").map { iptvNorm(it) }.filter { it.isNotEmpty() }
    if (queryWords.isEmpty()) { searchResults.value = emptyList(); return }
    delay(150)
    val snapGuide = guide.value; val snapNow = clock.longValue; val snapList = visibleChannels
    searchResults.value = withContext(Dispatchers.Default) {
        val joined = queryWords.joinToString("")
        val scored = mutableListOf<Pair<Int, IptvChannel>>()
        val byShow = mutableListOf<IptvChannel>()
        snapList.indices.forEach { idx ->
            val c = snapList[idx]
            // every query word must appear in the precomputed search-index string
            val text = searchIndex[idx]
            if (queryWords.all { text.contains(it) }) {
                val startsWith = if (text.startsWith(joined)) 0 else 1_000_000
                scored.add((startsWith + text.length * 1_000 + (c.num % 1_000)) to c)
            } else if (byShow.size < 300) {
                // otherwise match against the title of the programme airing now
                val nowAt = iptvAt(snapNow, snapGuide[c.id])
                val title = nowAt?.title
                if (title != null) {
                    val progText = iptvNorm(title)
                    if (queryWords.all { progText.contains(it) }) byShow.add(c)
                }
            }
        }
        (scored.sortedBy { it.first }.map { it.second } + byShow).take(300)
    }
}
