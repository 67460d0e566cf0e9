/*
 * Fetches TMDB meta through OnDemandClient and memoizes it in a concurrent map keyed
 * "id:mediaType"; only non-null results are stored, so failed or empty lookups are retried on
 * later calls.
 */
package au.melnerix.tv

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** Best-effort meta loader that caches successful results. */
internal object OdMetas {
    internal val cache = ConcurrentHashMap<String, OdMeta>()

    fun key(tmdbId: Int, mediaType: String): String = "$tmdbId:$mediaType"

    suspend fun load(mediaType: String, tmdbId: Int): OdMeta? {
        cache[key(tmdbId, mediaType)]?.let { return it }
        val meta = try {
            OnDemandClient.meta(mediaType, tmdbId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        if (meta != null) cache[key(tmdbId, mediaType)] = meta
        return meta
    }
}
