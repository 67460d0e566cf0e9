/*
 * Wraps a remote On Demand service: each suspend function builds a path with query parameters or a
 * JSON body, sends it through api or ConfigHttp.request, and turns the returned JSONObject into
 * Od* values. Parsing is lenient throughout. Blank strings, the literal text "null" and
 * non-positive numbers mostly become null, and list parsers drop bad elements instead of failing
 * the whole list. Write calls answer with a list parsed from the response. The home, watched and
 * reminder loaders fetch first and then parse on Dispatchers.Default.
 */
package au.melnerix.tv

import au.melnerix.tv.OdFocus.odOptText
import au.melnerix.tv.OdFocus.odParseScrubManifest

import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client for the On Demand API: home and category rows, title metadata,
 * trailers, skip segments and the per-user watched / reminder lists.
 */
object OnDemandClient {

    /**
     * Most helpers below go through this handle; removeHistoryTitle and scrubRequest call
     * ConfigHttp.request directly with the /api/ondemand prefix.
     */
    internal val api = OnDemandApi

    /** Decode a /meta response; absent, blank or "null" strings become null. */
    internal fun parseMeta(o: JSONObject): OdMeta {
        // The "" default makes a missing key fail the filter, so absent, whitespace-only and
        // "null" values all become null.
        fun str(key: String): String? =
            o.optString(key, "").takeIf { it.isNotBlank() && it != "null" }

        // isNull and has are checked first so that a missing or JSON-null number yields null
        // rather than optInt's 0. takeIf then drops 0 and negatives, so runtimeMin 95 stays 95
        // while 0 or -5 become null.
        return OdMeta(
            str("typeLabel"),
            str("genre"),
            str("year"),
            // Only positive minutes are meaningful; 0 = unknown.
            o.takeIf { !it.isNull("runtimeMin") && it.has("runtimeMin") }
                ?.optInt("runtimeMin")?.takeIf { it > 0 },
            o.takeIf { !it.isNull("seasons") && it.has("seasons") }
                ?.optInt("seasons")?.takeIf { it > 0 },
            str("certification"),
            str("logoPath"),
            str("textlessPosterPath"),
            str("textlessBackdropPath"),
        )
    }

    /**
     * getInt and getString throw when tmdbId or mediaType is missing or unconvertible.
     * watchedEntries relies on that to skip such entries. season and episode are null when absent
     * or JSON null, and watchedAt defaults to 0.
     */
    fun parseWatchedEntry(o: JSONObject): OdWatchedEntry = OdWatchedEntry(
        o.getInt("tmdbId"),
        o.getString("mediaType"),
        if (o.isNull("season")) null else o.optInt("season"),
        if (o.isNull("episode")) null else o.optInt("episode"),
        o.optString("title", ""),
        odOptText(o, "posterPath"),
        o.optLong("watchedAt", 0L),
    )

    /** Parse the `items` list of a reminders response, skipping malformed entries. */
    fun reminders(json: JSONObject): List<OdReminder> {
        // A response without an items array yields an empty list, not an error.
        val arr = json.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Non-object elements and items that parseItemOrNull rejects are dropped, so the
            // result can be shorter than the array.
            val item = api.parseItemOrNull(o) ?: return@mapNotNull null
            // Only status "out" counts as released. A season or episode of 0 or less becomes null
            // just like a missing one, so season 0 gives null.
            OdReminder(
                // Fall back to airDate when the item has no release date.
                item.copy(releaseDate = item.releaseDate ?: odOptText(o, "airDate")),
                o.optString("status") == "out",
                if (o.isNull("season")) null else o.optInt("season", 0).takeIf { it > 0 },
                if (o.isNull("episode")) null else o.optInt("episode", 0).takeIf { it > 0 },
                o.optBoolean("announced", false),
                o.optBoolean("seen", false),
            )
        }
    }

    /**
     * The lambda adds the caller's query and both flags to the body that api.resolve passes in;
     * forceRefresh is false unless asked for.
     */
    suspend fun resolve(tmdbId: Int, mediaType: String, season: Int?, episode: Int?,
                        query: JSONObject, includeUncached: Boolean, forceRefresh: Boolean = false) =
        api.resolve(tmdbId, mediaType, season, episode) { body ->
            body.put("query", query)
                .put("includeUncached", includeUncached)
                .put("forceRefresh", forceRefresh)
        }

    /** The title fields sent with trailer and reminder writes. */
    fun titleJson(item: OdItem): JSONObject {
        // title is cut to 300 characters and overview to 2000. Nullable fields are written as
        // JSONObject.NULL so the keys stay present, whereas putting a plain null would remove
        // them.
        val obj = JSONObject()
        obj.put("tmdbId", item.tmdbId)
        obj.put("mediaType", item.mediaType)
        obj.put("title", item.title.take(300))
        obj.put("year", item.year ?: JSONObject.NULL)
        obj.put("posterPath", item.posterPath ?: JSONObject.NULL)
        obj.put("backdropPath", item.backdropPath ?: JSONObject.NULL)
        obj.put("overview", item.overview.take(2000))
        return obj
    }

    /** Parse the `entries` list of a watched response, skipping entries that fail to parse. */
    fun watchedEntries(json: JSONObject): List<OdWatchedEntry> {
        // runCatching catches the throw from parseWatchedEntry, so one broken entry is skipped
        // while the rest still parse.
        val arr = json.optJSONArray("entries") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { runCatching { parseWatchedEntry(it) }.getOrNull() }
        }
    }

    /** Badge labels for a title; any failure yields an empty list. */
    suspend fun badges(tmdbId: Int, mediaType: String, season: Int?, episode: Int?,
                       display: JSONObject?): List<String> = runCatching {
        // The whole request sits inside runCatching, so a network error or bad response both end
        // in an empty list. Season, episode and display are only sent when non-null.
        val body = JSONObject()
        body.put("tmdbId", tmdbId)
        body.put("mediaType", mediaType)
        if (season != null) body.put("season", season)
        if (episode != null) body.put("episode", episode)
        if (display != null) body.put("display", display)
        // A missing badges array gives an empty list, and blank labels are filtered out.
        val arr = api.post("/badges", body, 25000).optJSONArray("badges")
            ?: return@runCatching emptyList<String>()
        (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
    }.getOrDefault(emptyList())

    suspend fun billboard(userId: String, type: String?, kids: Boolean): OdBillboardPick? {
        // The type and kids filters are appended after the user query as &type= and &kids=1. A
        // null type or kids=false adds nothing.
        val typeParam = type?.let { "&type=" + api.enc(it) } ?: ""
        val json = api.get("/billboard" + api.userQuery(userId) + typeParam + (if (kids) "&kids=1" else ""))
        // Without a parsable item there is no pick at all; meta is optional and may be null.
        val item = api.parseItemOrNull(json.optJSONObject("item")) ?: return null
        val meta = json.optJSONObject("meta")?.let { parseMeta(it) }
        // Blank or "null" reasons fall back to the fixed text "Picked for you".
        val reason = json.optString("reason", "")
            .takeIf { it.isNotBlank() && it != "null" } ?: "Picked for you"
        return OdBillboardPick(item, reason, meta)
    }

    suspend fun category(category: OdCategory, type: String?, kids: Boolean): List<OdShelf> {
        // Each optional filter becomes an &key=value fragment only when set. For example,
        // movieGenreId 28 with kids true gives /category?name=…&movieGenre=28&kids=1.
        val movieGenre = category.movieGenreId?.let { "&movieGenre=$it" } ?: ""
        val tvGenre = category.tvGenreId?.let { "&tvGenre=$it" } ?: ""
        val typeParam = type?.let { "&type=" + api.enc(it) } ?: ""
        val path = "/category?name=" + api.enc(category.name) + movieGenre + tvGenre + typeParam +
            (if (kids) "&kids=1" else "")
        return api.shelvesFrom(api.get(path)).shelves
    }

    suspend fun cinemas(): OdHome = api.shelvesFrom(api.get("/cinemas"))

    /** Coming-soon titles; falls back to the "coming" shelves of /cinemas when the list fails or is empty. */
    suspend fun comingSoon(): List<OdItem> {
        // Any failure of the coming-soon request is swallowed here. The fallback call to cinemas
        // is not wrapped, so its failure does propagate.
        val items = runCatching { api.items(api.get("/coming-soon")) }.getOrNull()
        if (!items.isNullOrEmpty()) return items
        return cinemas().shelves.filter { it.kind == "coming" }.flatMap { it.items }
    }

    suspend fun home(userId: String?, kids: Boolean): OdHome {
        // rows=full always opens the query, so userId and kids are added with &. The JSON is
        // fetched first and the shelves are then parsed on Dispatchers.Default.
        val userParam = userId?.let { "&userId=" + api.enc(it) } ?: ""
        val json = api.get("/home?rows=full" + userParam + (if (kids) "&kids=1" else ""))
        return withContext(Dispatchers.Default) { api.shelvesFrom(json) }
    }

    /** The subset of [keys] the server classifies as suitable for kids. */
    suspend fun kidsCheck(keys: List<String>): Set<String> {
        // An empty key list returns at once without a request. Otherwise all keys are joined with
        // commas into a single encoded parameter, so ["a","b"] is sent as one keys value "a,b".
        if (keys.isEmpty()) return emptySet()
        val json = api.get("/kids/check?keys=" + api.enc(keys.joinToString(",")))
        val arr = json.optJSONArray("kids") ?: return emptySet()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optString(i, "").takeIf { it.isNotBlank() && it != "null" }
        }.toSet()
    }

    suspend fun meta(mediaType: String, tmdbId: Int): OdMeta {
        // mediaType is encoded because it is placed into a path segment.
        val obj = api.get("/meta/${api.enc(mediaType)}/$tmdbId")
        return parseMeta(obj)
    }

    suspend fun outNow(userId: String): List<OdItem> =
        api.items(api.get("/outnow?userId=" + api.enc(userId)))

    suspend fun person(personId: Int, kids: Boolean): OdPerson {
        // kids uses "?" here because no other query parameter is present.
        val json = api.get("/person/$personId" + (if (kids) "?kids=1" else ""))

        fun str(key: String): String? =
            json.optString(key, "").takeIf { it.isNotBlank() && it != "null" }

        // The id falls back to the requested personId. name and biography default to "" while the
        // other text fields become null.
        return OdPerson(
            json.optInt("id", personId),
            odOptText(json, "name") ?: "",
            odOptText(json, "biography") ?: "",
            str("birthday"),
            str("deathday"),
            str("placeOfBirth"),
            str("profilePath"),
            str("knownForDepartment"),
            api.items(json, "movies"),
            api.items(json, "tv"),
        )
    }

    /**
     * The body is the same titleJson used by setReminder.
     */
    suspend fun recordTrailer(userId: String, item: OdItem): List<OdItem> =
        api.items(api.post("/trailers/seen" + api.userQuery(userId), titleJson(item), 15000))

    suspend fun remindersSeen(userId: String, what: String): List<OdReminder> =
        reminders(api.post("/reminders/seen" + api.userQuery(userId), JSONObject().put("what", what), 15000))

    /** Remove a whole title from the watch history; returns the updated entries. */
    suspend fun removeHistoryTitle(userId: String, tmdbId: Int): List<OdWatchEntry> {
        // scope "title" asks for the whole title to be removed, and the body travels with a
        // DELETE. The reply is parsed by api.watchEntries, not by watchedEntries.
        val body = JSONObject()
        body.put("tmdbId", tmdbId)
        body.put("scope", "title")
        val path = "/history" + api.userQuery(userId)
        val json = ConfigHttp.request(
            method = "DELETE",
            path = "/api/ondemand$path",
            payload = body,
            onMissing = ::OnDemandException,
        )
        return api.watchEntries(json)
    }

    /**
     * Only an OnDemandException whose message exactly equals "scrub sheets: not known" becomes
     * null. Every other exception, including other OnDemandException messages, is rethrown.
     */
    suspend fun scrubRequest(method: String, path: String, body: JSONObject?) = try {
        odParseScrubManifest(
            ConfigHttp.request(
                method = method,
                path = "/api/ondemand$path",
                payload = body,
                onMissing = ::OnDemandException,
            )
        )
    } catch (e: OnDemandException) {
        // A title without scrub sheets yields null instead of an error.
        if (e.message != "scrub sheets: not known") throw e
        null
    }

    suspend fun segments(mediaType: String, tmdbId: Int, season: Int?,
                         episode: Int?, durationMs: Long): OdSegments {
        // season and episode are sent only as a pair; if either one is null, neither is appended.
        val q = buildString {
            append("/segments?tmdbId=$tmdbId&mediaType=${api.enc(mediaType)}&durationMs=$durationMs")
            if (season != null && episode != null) append("&season=$season&episode=$episode")
        }
        val obj = api.get(q)

        // Start (clamped to >= 0) and optional positive end of one marker block.
        fun range(key: String): Pair<Long, Long?>? {
            // A missing block, or a missing or null startMs, gives no range. A negative start
            // clamps to 0, so -200 becomes 0. An endMs that is missing, null or 0 or less leaves
            // end null, so startMs 5000 with endMs 0 gives (5000, null).
            val block = obj.optJSONObject(key)
            if (block == null || !block.has("startMs") || block.isNull("startMs")) return null
            val start = block.optLong("startMs", 0L).coerceAtLeast(0L)
            val end = if (block.has("endMs") && !block.isNull("endMs")) {
                block.optLong("endMs").takeIf { it > 0L }
            } else null
            return Pair(start, end)
        }

        // Intro and recap keep both ends, but credits keeps only its start.
        return OdSegments(
            range("intro"),
            range("recap"),
            range("credits")?.first,
        )
    }

    /**
     * The remind flag is added to the titleJson body, and the response is parsed as a reminders
     * list.
     */
    suspend fun setReminder(userId: String, item: OdItem, remind: Boolean): List<OdReminder> =
        reminders(api.post("/reminders" + api.userQuery(userId), titleJson(item).put("remind", remind), 15000))

    suspend fun setWatched(userId: String, entry: OdWatchedEntry, watched: Boolean): List<OdWatchedEntry> {
        // season and episode go in only when both are present. posterPath is sent as "" rather
        // than JSON null, unlike titleJson.
        val body = JSONObject()
        body.put("tmdbId", entry.tmdbId)
        body.put("mediaType", entry.mediaType)
        val season = entry.season
        val episode = entry.episode
        if (season != null && episode != null) {
            body.put("season", season)
            body.put("episode", episode)
        }
        body.put("title", entry.title)
        body.put("posterPath", entry.posterPath ?: "")
        body.put("watched", watched)
        return watchedEntries(api.post("/watched" + api.userQuery(userId), body, 15000))
    }

    suspend fun trailer(mediaType: String, tmdbId: Int, hq: Boolean): OdTrailer? {
        // A null, missing or blank url means there is no trailer. startMs defaults to 0 and clamps
        // negatives to 0.
        val obj = api.get("/trailer/${api.enc(mediaType)}/$tmdbId" + (if (hq) "?hq=1" else ""))
        if (obj.isNull("url")) return null
        val url = obj.optString("url").takeIf { it.isNotBlank() } ?: return null
        return OdTrailer(obj.optLong("startMs", 0L).coerceAtLeast(0L), url)
    }

    suspend fun watched(userId: String): List<OdWatchedEntry> {
        // Same pattern as home: fetch, then parse on Dispatchers.Default.
        val json = api.get("/watched" + api.userQuery(userId))
        return withContext(Dispatchers.Default) { watchedEntries(json) }
    }

    suspend fun reminders(userId: String): List<OdReminder> {
        val json = api.get("/reminders" + api.userQuery(userId))
        return withContext(Dispatchers.Default) { reminders(json) }
    }
}
