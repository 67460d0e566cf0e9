/*
 * Caches episode titles and overviews, keyed by media type, id, season and episode, filled by
 * remember from item lists or lazily by load. load first looks for the matching episode in a TV
 * season listing, then falls back to the show-level overview from cache or the title endpoint.
 */
package au.melnerix.tv

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

object OdOverviews {
    /** (mediaType, tmdbId, season?, episode?) -> (episodeTitle?, overview?) */
    internal val cache = ConcurrentHashMap<String, Pair<String?, String?>>()
    /**
     * Null season and episode print as the text null, so a show-level key looks like
     * tv:42:null:null.
     */
    internal fun key(mediaType: String, tmdbId: Int, season: Int?, episode: Int?) =
        "$mediaType:$tmdbId:$season:$episode"

    /** Seeds show-level overviews from the given items; never overwrites existing entries. */
    fun remember(rows: ArrayList<OdItem>) {
        rows.forEach { it ->
            if (!it.overview.isBlank()) cache.putIfAbsent(key(it.mediaType, it.tmdbId, null, null), null to it.overview)
        }
    }

    suspend fun load(mediaType: String, tmdbId: Int, season: Int?, episode: Int?): Pair<String?, String?> {
        val k = key(mediaType, tmdbId, season, episode)
        cache[k]?.let { return it }
        // API failures become null and fall through to the show fallback, while cancellation is
        // rethrown so coroutine cancellation still propagates.
        var result: Pair<String?, String?>? = runCatching {
            if (mediaType == "tv" && season != null && episode != null) {
                val hit = OnDemandClient.api.season(mediaType, tmdbId, season)
                    .firstOrNull { it.episodeNumber == episode }
                if (hit != null) {
                    // Episode fields only: a blank episode overview yields no
                    // overview rather than falling back to the show-level one.
                    return@runCatching (hit.name.takeIf { it.isNotBlank() }) to (hit.overview.takeIf { it.isNotBlank() })
                }
            }
            // Movies, a missing season or episode, or no matching episode number all reach the
            // show fallback.
            null
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (result == null) {
            val show = cache[key(mediaType, tmdbId, null, null)]?.second
                ?: runCatching { OnDemandClient.api.title(mediaType, tmdbId).overview.takeIf { it.isNotBlank() } }
                    .onFailure { if (it is CancellationException) throw it }.getOrNull()
            result = null to show
        }
        // Results with both parts null are not cached, so a later call tries the network again.
        if (result.first != null || result.second != null) cache[k] = result
        return result
    }
}
