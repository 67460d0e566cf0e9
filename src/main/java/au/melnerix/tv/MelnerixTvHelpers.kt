package au.melnerix.tv

import android.content.Context
import org.json.JSONObject

/** The OD watch-history calls the Continue and Watched rows and the progress saver share. */
internal object MelnerixTvHelpers {
    private val api = OnDemandApi

    /** The Continue list from /history; skips the request when [stale] says the result would be dropped. */
    suspend fun recent(context: Context, userId: String, stale: () -> Boolean): List<OdWatchEntry> {
        if (stale()) return emptyList()
        return api.watchEntries(api.get("/history" + api.userQuery(userId)))
    }

    /** The Watched row from /watched; skips the request when [fresh] says the result would be dropped. */
    suspend fun watched(context: Context, userId: String, fresh: () -> Boolean): List<OdWatchedEntry> {
        if (!fresh()) return emptyList()
        return OnDemandClient.watched(userId)
    }

    /** My List from /watchlist (the titles the user saved, newest first). */
    suspend fun all(context: Context, userId: String): List<OdWatchEntry> =
        api.watchEntries(api.get("/watchlist" + api.userQuery(userId)))

    /** Adds [item] to My List, or takes it off when it is on it already (the server tells them apart). */
    suspend fun toggle(context: Context, userId: String, item: OdItem) {
        val body = JSONObject().put("tmdbId", item.tmdbId).put("mediaType", item.mediaType).put("title", item.title)
            .put("posterPath", item.posterPath ?: JSONObject.NULL)
        api.post("/watchlist" + api.userQuery(userId), body, 15000)
    }

    /** Records [entry]'s progress in the watch history. */
    suspend fun record(context: Context, userId: String, entry: OdWatchEntry) {
        val body = JSONObject()
            .put("tmdbId", entry.tmdbId).put("mediaType", entry.mediaType)
            .put("season", entry.season ?: JSONObject.NULL).put("episode", entry.episode ?: JSONObject.NULL)
            .put("positionMs", entry.positionMs).put("durationMs", entry.durationMs)
            .put("title", entry.title).put("posterPath", entry.posterPath ?: JSONObject.NULL)
            .put("lastWatchedAt", entry.lastWatchedAt)
        api.post("/history" + api.userQuery(userId), body, 15000)
    }
}
