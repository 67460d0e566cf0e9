/*
 * Wraps the On Demand backend and turns its JSON into the client's model objects. Every request
 * goes through get or post, which put PREFIX in front of the path and hand it to
 * ConfigHttp.request. The parsers below then read the response leniently: a missing field gets a
 * default, and a malformed array entry is dropped instead of failing the whole list. items,
 * itemsOf and parseItemOrNull are shared by shelves, hero items, recommendations, search results
 * and each person's knownFor. search also writes into delegate, so people for a query can be read
 * only after a search for that query has returned.
 */
package au.melnerix.tv

import au.melnerix.tv.OdFocus.odOptText
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The On Demand API helper behind [OnDemandClient.api]: every path is under `/api/ondemand` on the
 * config backend ([ConfigHttp]), failures surface as [OnDemandException]. Also holds the JSON
 * parsers the client shares (items, shelves, history entries, titles, seasons, stream sources).
 */
internal object OnDemandApi {
    /**
     * Prepended by get and post, so callers pass paths that start with "/".
     */
    private const val PREFIX = "/api/ondemand"

    /** People matches of the last searches, keyed by the normalized query ([FuzzySearch.normalize]). */
    val delegate = ConcurrentHashMap<String, List<OdSearchPerson>>()

    suspend fun get(path: String): JSONObject =
        ConfigHttp.request(method = "GET", path = PREFIX + path, onMissing = ::OnDemandException)

    /**
     * Unlike get, post takes a read timeout per call; resolve passes 30000 ms.
     */
    suspend fun post(path: String, body: JSONObject, timeoutMs: Int): JSONObject =
        ConfigHttp.request(method = "POST", path = PREFIX + path, payload = body, readTimeoutMs = timeoutMs,
            onMissing = ::OnDemandException)

    /**
     * Caller text placed in a path or query, such as mediaType, userId or the search query, goes
     * through this before being joined in.
     */
    fun enc(s: String): String = ConfigHttp.enc(s)

    /** The query string for a user's lists: `?userId=…`. */
    fun userQuery(userId: String): String = "?userId=" + enc(userId)

    /** An item JSON object (see [OdItem]); null when it lacks a tmdbId or media type. */
    fun parseItemOrNull(o: JSONObject?): OdItem? {
        if (o == null) return null
        // optInt falls back to 0 when tmdbId is missing or not a number, so that case, 0 and
        // negative ids such as -3 all reject the item.
        val tmdbId = o.optInt("tmdbId", 0).takeIf { it > 0 } ?: return null
        val mediaType = odOptText(o, "mediaType") ?: return null
        // Arguments are positional, so their order must follow OdItem's constructor.
        return OdItem(
            tmdbId,
            mediaType,
            odOptText(o, "title") ?: "",
            odOptText(o, "year"),
            odOptText(o, "posterPath"),
            odOptText(o, "backdropPath"),
            odOptText(o, "overview") ?: "",
            odOptText(o, "badge"),
            odOptText(o, "releaseDate"),
            o.optBoolean("live", false),
            odOptText(o, "character"),
            odOptText(o, "section"),
        )
    }

    /** The items of the list under [key], skipping malformed ones. */
    fun items(json: JSONObject, key: String = "items"): List<OdItem> = itemsOf(json.optJSONArray(key))

    private fun itemsOf(arr: JSONArray?): List<OdItem> {
        if (arr == null) return emptyList()
        // optJSONObject gives null for entries that are not objects, and mapNotNull drops them.
        // For example, [{valid item}, "x", {no tmdbId}] yields one item.
        return (0 until arr.length()).mapNotNull { i -> parseItemOrNull(arr.optJSONObject(i)) }
    }

    /** A home-like response: `{shelves:[{kind,title,items,note?,section?,comingSoon?}], seed?, hero?, recsAt?}`. */
    fun shelvesFrom(json: JSONObject): OdHome {
        // A response without shelves still gives an OdHome, with no shelves but its seed, hero and
        // recsAt.
        val arr = json.optJSONArray("shelves") ?: JSONArray()
        val shelves = (0 until arr.length()).mapNotNull { i ->
            val s = arr.optJSONObject(i) ?: return@mapNotNull null
            OdShelf(
                s.optString("kind", ""),
                s.optString("title", ""),
                items(s),
                odOptText(s, "note"),
                odOptText(s, "section"),
                s.optBoolean("comingSoon", false),
            )
        }
        // seed and recsAt become null when the key is absent or JSON null. Otherwise optLong or
        // optInt reads them, which gives 0 for a value that is not a number.
        return OdHome(
            shelves,
            if (json.isNull("seed") || !json.has("seed")) null else json.optLong("seed"),
            items(json, "hero"),
            if (json.isNull("recsAt") || !json.has("recsAt")) null else json.optInt("recsAt"),
        )
    }

    /** The `entries` of a history response (the Continue list), skipping malformed ones. */
    fun watchEntries(json: JSONObject): List<OdWatchEntry> {
        val arr = json.optJSONArray("entries") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // getInt and getString throw when tmdbId or mediaType is missing or cannot be
            // converted. runCatching turns that into null, so only that entry is dropped.
            runCatching {
                OdWatchEntry(
                    o.getInt("tmdbId"),
                    o.getString("mediaType"),
                    if (o.isNull("season")) null else o.optInt("season"),
                    if (o.isNull("episode")) null else o.optInt("episode"),
                    o.optLong("positionMs", 0L),
                    o.optLong("durationMs", 0L),
                    o.optString("title", ""),
                    odOptText(o, "posterPath"),
                    o.optLong("lastWatchedAt", 0L),
                )
            }.getOrNull()
        }
    }

    /**
     * Resolve the playable sources of a title (or of one episode: season and episode only as a pair);
     * [fill] adds the caller's fields to the request body.
     */
    suspend fun resolve(tmdbId: Int, mediaType: String, season: Int?, episode: Int?,
                        fill: (JSONObject) -> Unit): OdStreamSource {
        val body = JSONObject().put("tmdbId", tmdbId).put("mediaType", mediaType)
        // season and episode are sent only as a pair. Season 2 with a null episode sends neither,
        // which asks for the whole title.
        if (season != null && episode != null) body.put("season", season).put("episode", episode)
        // fill runs after the base fields are put, so it can add fields and can also overwrite
        // them.
        fill(body)
        val json = post("/resolve", body, 30000)
        val arr = json.optJSONArray("sources") ?: JSONArray()
        val sources = (0 until arr.length()).mapNotNull { i ->
            val s = arr.optJSONObject(i) ?: return@mapNotNull null
            // A source without a url is skipped. A missing label reads as an empty string.
            val url = odOptText(s, "url") ?: return@mapNotNull null
            OdSourceCandidate(url, s.optString("label", ""), odOptText(s, "scrubKey"))
        }
        val subs = json.optJSONArray("subtitles") ?: JSONArray()
        val subtitles = (0 until subs.length()).mapNotNull { i ->
            val s = subs.optJSONObject(i) ?: return@mapNotNull null
            val url = odOptText(s, "url") ?: return@mapNotNull null
            // A missing streamMatch gives an empty list, and non-numeric entries in it read as 0
            // through optInt.
            val match = s.optJSONArray("streamMatch") ?: JSONArray()
            OdOnlineSubtitle(
                url,
                s.optString("language", ""),
                s.optString("label", ""),
                (0 until match.length()).map { match.optInt(it) },
                s.optBoolean("forced", false),
            )
        }
        return OdStreamSource(
            sources,
            json.optString("title", ""),
            subtitles,
            json.optBoolean("subtitlesPending", false),
            odOptText(json, "audioLanguage"),
        )
    }

    /** Everything shown on a title page. */
    suspend fun title(mediaType: String, tmdbId: Int): OdDetail {
        val o = get("/title/${enc(mediaType)}/$tmdbId")
        // Local helper over the response o: a missing array gives an empty list, and entries that
        // are not objects are skipped.
        fun objects(key: String): List<JSONObject> {
            val arr = o.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
        // A missing or null seasons key gives null, while an empty array gives an empty list, so
        // the two cases stay apart.
        val seasons = if (o.has("seasons") && !o.isNull("seasons")) objects("seasons").map {
            OdSeason(it.optInt("seasonNumber"), it.optInt("episodeCount"), odOptText(it, "name"), odOptText(it, "year"))
        } else null
        // Blank genre names are dropped. A missing array gives null here, and orEmpty below turns
        // that into an empty list.
        val genres = o.optJSONArray("genres")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { g -> g.isNotBlank() } } }
        // upcoming is null unless the key holds an object. Its season and episode default to 0.
        val upcoming = o.optJSONObject("upcoming")?.let {
            OdUpcoming(odOptText(it, "airDate"), it.optInt("season"), it.optInt("episode"))
        }
        // tmdbId and mediaType fall back to the requested values when the response leaves them
        // out. A runtime of 0 or less becomes null.
        return OdDetail(
            o.optInt("tmdbId", tmdbId),
            odOptText(o, "mediaType") ?: mediaType,
            o.optString("title", ""),
            odOptText(o, "year"),
            o.optInt("runtimeMin", 0).takeIf { it > 0 },
            odOptText(o, "posterPath"),
            odOptText(o, "backdropPath"),
            o.optString("overview", ""),
            seasons,
            genres.orEmpty(),
            objects("cast").map { OdCastMember(it.optInt("id"), it.optString("name", ""), odOptText(it, "character"), odOptText(it, "profilePath")) },
            o.optBoolean("inCinemas", false),
            objects("directors").map { Director(it.optInt("id"), it.optString("name", "")) },
            odOptText(o, "originalLanguage"),
            upcoming,
            odOptText(o, "certification"),
            odOptText(o, "logoPath"),
            odOptText(o, "textlessPosterPath"),
            odOptText(o, "textlessBackdropPath"),
            odOptText(o, "releaseDate"),
        )
    }

    /** The episodes of one season. */
    suspend fun season(mediaType: String, tmdbId: Int, season: Int): List<OdEpisode> {
        // A missing episodes array gives an empty season rather than an error.
        val arr = get("/title/${enc(mediaType)}/$tmdbId/season/$season").optJSONArray("episodes") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val e = arr.optJSONObject(i) ?: return@mapNotNull null
            OdEpisode(
                e.optInt("episodeNumber"),
                e.optString("name", ""),
                e.optString("overview", ""),
                odOptText(e, "stillPath"),
                e.optInt("runtimeMin", 0).takeIf { it > 0 },
                odOptText(e, "airDate"),
            )
        }
    }

    /** Titles like this one (the title page's Similar row). */
    suspend fun recommendations(mediaType: String, tmdbId: Int, kids: Boolean): List<OdItem> =
        items(get("/recommendations/${enc(mediaType)}/$tmdbId" + (if (kids) "?kids=1" else "")))

    /**
     * One page of server search results for [q]; [soundsLike] also matches titles that sound like it.
     * The people found are kept in [delegate] under the normalized query.
     */
    suspend fun search(q: String, page: Int, soundsLike: Boolean): List<OdItem> {
        val json = get("/search?q=" + enc(q) + "&page=$page" + (if (soundsLike) "&sound=1" else ""))
        val people = json.optJSONArray("people")
        if (people != null) {
            // Replaces any earlier entry for the same trimmed, normalized query. A response
            // without a people array leaves the old entry in place. knownFor is copied into its
            // own ArrayList.
            delegate[FuzzySearch.normalize(q.trim())] = (0 until people.length()).mapNotNull { i ->
                val p = people.optJSONObject(i) ?: return@mapNotNull null
                OdSearchPerson(
                    p.optInt("id"),
                    p.optString("name", ""),
                    odOptText(p, "profilePath"),
                    ArrayList(itemsOf(p.optJSONArray("knownFor"))),
                    odOptText(p, "department"),
                )
            }
        }
        return items(json, "results")
    }
}
