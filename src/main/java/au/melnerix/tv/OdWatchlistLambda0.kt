/*
 * Turns one of three entry lists into a JSON array string and stores it in a per-user
 * SharedPreferences file, with kind choosing the format. Kind 0 writes watchlist items to the
 * watchlist file under "entries_json". Kind 1 writes progress entries to the history file under
 * "entries_json". Any other kind writes watched entries to that same history file under
 * "watched_json". A null userId falls back to a "guest" file, and apply() queues the write without
 * waiting for disk.
 */
package au.melnerix.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class OdWatchlistLambda0(
    private val kind: Int,
    private val context: Context,
    private val userId: String?,
    private val entries: List<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val snapshot = entries as List<OdItem>
                val arr = JSONArray()
                snapshot.forEach {
                    arr.put(
                        JSONObject().apply {
                            put("tmdbId", it.tmdbId)
                            put("mediaType", it.mediaType)
                            put("title", it.title)
                            // JSONObject.put with a null value removes the key, so JSONObject.NULL
                            // keeps "year" present as an explicit JSON null.
                            put("year", it.year ?: JSONObject.NULL)
                            // A missing path is stored as an empty string rather than as null.
                            put("posterPath", it.posterPath ?: "")
                            put("backdropPath", it.backdropPath ?: "")
                            put("overview", it.overview)
                        }
                    )
                }
                // For userId "u42" the file is "melnerix_premium_watchlist_u42". For a null userId
                // it is "melnerix_premium_watchlist_guest". Each call replaces the whole stored
                // array.
                context.getSharedPreferences("melnerix_premium_watchlist_${userId ?: "guest"}", Context.MODE_PRIVATE)
                    .edit().putString("entries_json", arr.toString()).apply()
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val snapshot = entries as List<OdWatchEntry>
                val arr = JSONArray()
                snapshot.forEach {
                    arr.put(
                        JSONObject().apply {
                            put("tmdbId", it.tmdbId)
                            put("mediaType", it.mediaType)
                            put("season", it.season ?: JSONObject.NULL)
                            put("episode", it.episode ?: JSONObject.NULL)
                            put("positionMs", it.positionMs)
                            put("durationMs", it.durationMs)
                            put("title", it.title)
                            put("posterPath", it.posterPath ?: "")
                            put("lastWatchedAt", it.lastWatchedAt)
                        }
                    )
                }
                // This is the same file as the watched branch, but the key differs, so both lists
                // coexist there.
                context.getSharedPreferences("melnerix_premium_history_${userId ?: "guest"}", Context.MODE_PRIVATE)
                    .edit().putString("entries_json", arr.toString()).apply()
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val snapshot = entries as List<OdWatchedEntry>
                val arr = JSONArray()
                snapshot.forEach {
                    arr.put(
                        JSONObject().apply {
                            put("tmdbId", it.tmdbId)
                            put("mediaType", it.mediaType)
                            put("season", it.season ?: JSONObject.NULL)
                            put("episode", it.episode ?: JSONObject.NULL)
                            put("title", it.title)
                            put("posterPath", it.posterPath ?: "")
                            put("watchedAt", it.watchedAt)
                        }
                    )
                }
                // Writing under "watched_json" leaves the progress array in "entries_json"
                // untouched.
                context.getSharedPreferences("melnerix_premium_history_${userId ?: "guest"}", Context.MODE_PRIVATE)
                    .edit().putString("watched_json", arr.toString()).apply()
            }
        }
        return Unit
    }

}
