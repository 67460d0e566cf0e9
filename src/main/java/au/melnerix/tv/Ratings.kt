/*
 * Looks up a title's scores and details from OMDb and AniList and keeps the results in a map in
 * memory and in a SharedPreferences file, with stored entries lasting seven days. load and peek
 * build the same key, check the map first and then the stored JSON (unless warmed is set), and
 * only load goes to the network on a miss. Fetched results always go into the map, but they are
 * written to prefs only when at least one score was found. parse reads back the JSON format that
 * load writes and drops entries older than a week.
 */
package au.melnerix.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs

/**
 * Per-title ratings: IMDb + Rotten Tomatoes (plus genres, rating and runtime) come from OMDb; for anime the
 * AniList score is added. Everything is **cached a week** per title (in-memory + prefs), and every call is
 * best-effort — a missing source is just left out.
 */
object Ratings {
    /** Fetch (or read from cache) the ratings for a title. `mediaType` is "movie"/"tv". */
    suspend fun load(
        ctx: Context,
        title: String,
        year: String?,
        mediaType: String,
        animated: Boolean,
    ): TitleRatings {
        val k = key(title, year, mediaType)
        // The map is read and written under its own lock, since load and peek may be called from
        // different threads.
        synchronized(memory) { memory[k] }?.let { return it }
        if (!warmed) {
            // A stored entry that is too old, or fails to parse, gives null here, so the code goes
            // on to fetch fresh data and overwrite it.
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(k, null)?.let { raw ->
                parse(raw)?.let { r ->
                    synchronized(memory) { memory[k] = r }
                    return r
                }
            }
        }
        // Each source is wrapped in runCatching, so a network or JSON failure in one source
        // becomes null rather than failing the whole call.
        val fetched = withContext(Dispatchers.IO) {
            val omdbResult = runCatching { omdb(title, year, mediaType) }.getOrNull()
            val omdbData = omdbResult?.first
            val omdbAnimationCountry = omdbResult?.second ?: false
            val imdb = omdbData?.imdb
            val rt = omdbData?.rottenTomatoes
            val genres = omdbData?.genres ?: emptyList()
            val rated = omdbData?.rated
            val runtime = omdbData?.runtime
            // AniList is queried whenever the caller says the title is animated. Otherwise it is
            // queried only when OMDb reports Japanese animation and has no IMDb rating.
            val ani = if ((animated || omdbAnimationCountry) && (imdb == null || animated))
                runCatching { anilist(title, year) }.getOrNull() else null
            TitleRatings(imdb, rt, ani, genres, rated, runtime)
        }
        synchronized(memory) { memory[k] = fetched }
        // Results with no score at all still stay in the map for this process, but they are not
        // persisted.
        if (fetched.imdb != null || fetched.rottenTomatoes != null || fetched.anilist != null) {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(k, JSONObject().apply {
                put("at", System.currentTimeMillis())
                put("imdb", fetched.imdb ?: "")
                // Missing numbers are stored as -1 and missing text as "", and parse turns both
                // back into null.
                put("rt", fetched.rottenTomatoes ?: -1)
                put("al", fetched.anilist ?: -1)
                put("g", fetched.genres.joinToString(","))
                put("rated", fetched.rated ?: "")
                put("run", fetched.runtime ?: "")
            }.toString()).apply()
        }
        return fetched
    }

    /** The last known ratings for a title WITHOUT any network — in-memory, then the week-cache.
     *  Null when nothing is cached for it. */
    fun peek(ctx: Context, title: String, year: String?, mediaType: String): TitleRatings? {
        // Same lookup order as load, but a miss returns null instead of fetching.
        val k = key(title, year, mediaType)
        synchronized(memory) { memory[k] }?.let { return it }
        if (!warmed) {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(k, null)?.let { raw ->
                return parse(raw)?.also { r -> synchronized(memory) { memory[k] = r } }
            }
        }
        return null
    }

    // -- OMDb (IMDb + Rotten Tomatoes) ------------------------------------------------------------

    /** OMDb API key; while it is blank no OMDb lookups are made. */
    private const val OMDB_KEY = ""

    /** A field of OMDb's response, or null when OMDb says N/A or leaves it blank. */
    private fun JSONObject.parseOmdbSaid(field: String): String? {
        val value = optString(field)
        return value.takeIf { it.isNotBlank() && it != "N/A" }
    }

    private fun omdb(title: String, year: String?, mediaType: String): Pair<TitleRatings, Boolean>? {
        // When the key is blank, the lookup returns before any request, and the AniList choice
        // then rests only on the animated flag.
        if (OMDB_KEY.isBlank()) return null
        val type = if (mediaType == "tv") "series" else "movie"
        // Try with the year first; fall back to a bare title lookup.
        val obj = omdbAsk(type, title, year, useYear = true)
            ?: omdbAsk(type, title, year, useYear = false)
            ?: return null
        val imdb = obj.optString("imdbRating").takeIf { it.isNotBlank() && it != "N/A" }
        var rt: Int? = null
        obj.optJSONArray("Ratings")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                if (r.optString("Source") == "Rotten Tomatoes") {
                    // "93%" becomes 93. If more than one Rotten Tomatoes entry appears, the last
                    // one wins.
                    rt = r.optString("Value").removeSuffix("%").toIntOrNull()
                }
            }
        }
        // This flag needs both an Animation genre and Japan among the countries. It feeds the
        // AniList decision in load.
        val isAnimated = obj.optString("Genre").contains("Animation", ignoreCase = true) &&
            obj.optString("Country").contains("Japan", ignoreCase = true)
        val genres = obj.parseOmdbSaid("Genre")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: emptyList()
        val rated = obj.parseOmdbSaid("Rated")?.takeIf { !it.equals("Not Rated", true) && !it.equals("Unrated", true) }
        val runtimeRaw = obj.parseOmdbSaid("Runtime")
        var runtime = runtimeRaw
        if (runtimeRaw != null) {
            // Convert "117 min" → "1 hr 57 mins" for readability
            val totalMin = runtimeRaw.trim().removeSuffix("min").trim().toIntOrNull()
            // "117 min" gives h=1 and m=57, which becomes "1 hr 57 mins". "60 min" becomes "1 hr",
            // and "1 min" stays singular. "0 min" builds an empty string, so ifBlank keeps the raw
            // text. Text that does not parse as minutes is kept as it is.
            runtime = if (totalMin != null) {
                val h = totalMin / 60
                val m = totalMin % 60
                buildString {
                    if (h > 0) append("$h hr")
                    if (m > 0) { if (isNotEmpty()) append(" "); append("$m min" + if (m != 1) "s" else "") }
                }.ifBlank { runtimeRaw }
            } else runtimeRaw
        }
        return Pair(TitleRatings(imdb, rt, null, genres, rated, runtime), isAnimated)
    }

    private fun omdbAsk(type: String, title: String, year: String?, useYear: Boolean): JSONObject? {
        // Only the first four characters of the year are sent, so "2019-05-03" is sent as 2019.
        val yearParam = if (useYear && !year.isNullOrBlank()) "&y=${URLEncoder.encode(year.take(4), "UTF-8")}" else ""
        val url = "https://www.omdbapi.com/?apikey=${URLEncoder.encode(OMDB_KEY, "UTF-8")}&type=$type" +
            "&t=${URLEncoder.encode(title, "UTF-8")}$yearParam"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 8000
        }
        val text = try {
            // A non-2xx status gives null. Connection and read exceptions escape to the
            // runCatching in load.
            if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
        } finally { conn.disconnect() }
            ?: return null
        // OMDb reports a failed match with a Response value other than "True". The null returned
        // here lets omdb retry without the year.
        return JSONObject(text).takeIf { it.optString("Response") == "True" }
    }

    // -- AniList (anime average) -------------------------------------------------------------------

    private fun anilist(title: String, year: String?): Int? {
        val query = "query(\$s:String){Media(search:\$s,type:ANIME){averageScore seasonYear title{romaji english}}}"
        val body = JSONObject()
            .put("query", query)
            .put("variables", JSONObject().put("s", title))
            .toString()
        val conn = (URL("https://graphql.anilist.co").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 6000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        val text = try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
        } finally { conn.disconnect() }
            ?: return null
        // The query asks for a single best Media match, so only that one result is checked below.
        val media = JSONObject(text).optJSONObject("data")?.optJSONObject("Media") ?: return null
        // Wrong-hit guard: the title must resemble one of AniList's names, and the release year be close.
        val names = media.optJSONObject("title")?.let { t ->
            listOf(t.optString("english"), t.optString("romaji"))
        }?.filter { it.isNotBlank() && it != "null" }.orEmpty()
        // The match is accepted only if FuzzySearch.score against the English or romaji title
        // reaches 0.8. Blank names and the literal text "null" were filtered out just above.
        if (names.none { FuzzySearch.score(title, it) >= 0.8 }) return null
        val besYear = media.optInt("seasonYear", 0)
        val wantYear = year?.take(4)?.toIntOrNull()
        // Wanting 2014 accepts a seasonYear of 2013 to 2015 and rejects 2016. A missing seasonYear
        // (0) or an unparsable wanted year skips the check.
        if (wantYear != null && besYear > 0 && abs(besYear - wantYear) > 1) return null
        // A missing or zero averageScore gives null.
        return media.optInt("averageScore", 0).takeIf { it > 0 }
    }

    // -- cache plumbing ---------------------------------------------------------------------------

    private const val FILE = "melnerix_ratings"
    /**
     * This map has no expiry of its own. Entries stay for the life of the process, even after
     * their stored copy goes stale.
     */
    internal val memory = HashMap<String, TitleRatings>()
    @Volatile internal var warmed = false

    /**
     * For example, "tv|frieren|2023". Lowercasing lets titles that differ only in case share an
     * entry, and a null year gives the same key as an empty one.
     */
    private fun key(title: String, year: String?, mediaType: String) =
        "$mediaType|${title.lowercase()}|${year ?: ""}"

    internal fun parse(raw: String): TitleRatings? = runCatching {
        val o = JSONObject(raw)
        // The limit is 604,800,000 ms. An entry without "at" reads as 0 and so always counts as
        // expired.
        if (System.currentTimeMillis() - o.optLong("at") > 7L * 24 * 3600_000) return@runCatching null
        TitleRatings(
            imdb = o.optString("imdb").takeIf { it.isNotBlank() },
            rottenTomatoes = o.optInt("rt", -1).takeIf { it >= 0 },
            anilist = o.optInt("al", -1).takeIf { it >= 0 },
            genres = o.optString("g").split(',').map { it.trim() }.filter { it.isNotEmpty() },
            rated = o.optString("rated").takeIf { it.isNotBlank() },
            runtime = o.optString("run").takeIf { it.isNotBlank() },
        )
    }.getOrNull()
}
