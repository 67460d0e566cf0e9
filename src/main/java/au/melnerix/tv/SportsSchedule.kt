package au.melnerix.tv

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Loads and parses sports schedules. */
object SportsSchedule {
    // UTC `…T…Z` dates, to minute / second / millisecond precision.
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoSec = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoMs = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    /** Date format for day tabs, e.g. "2026-07-01". */
    val tabDay = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** GETs [url] as JSON; null on a non-2xx reply or any failure. */
    private fun get(url: String): JSONObject? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "MELNERIX-TV")
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        // Non-2xx replies return null without reading the body.
        if (conn.responseCode !in 200..299) return@runCatching null
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }.getOrNull()

    suspend fun load(league: SportLeague, nowS: Long = System.currentTimeMillis() / 1000): ScheduleLoad =
        withContext(Dispatchers.IO) {
            val base = "https://site.api.espn.com/apis/site/v2/sports/${league.path}/scoreboard"
            // One request per day, from yesterday up to daysAhead, fetched in parallel.
            val replies = coroutineScope {
                (-1..league.daysAhead).map { offset ->
                    async {
                        // SimpleDateFormat is not thread-safe and these blocks run in parallel on
                        // IO, so access is serialized. No time zone is set on day, so dates follow
                        // the device zone.
                        val date = synchronized(day) { day.format(Date((nowS + offset * 86_400L) * 1000)) }
                        get("$base?dates=$date")
                    }
                }.awaitAll()
            }
            // Replies stay in offset order, one per day, with null where a fetch failed. A
            // daysAhead of 3 gives 5 entries.
            ScheduleLoad(league, replies, nowS)
        }

    /** Competitor (team or athlete) display names of an event. */
    fun parseEventNames(event: JSONObject): List<String> {
        val arr = event.optJSONArray("competitors") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            (c.optJSONObject("team")?.optString("displayName") ?: c.optJSONObject("athlete")?.optString("displayName"))
                ?.takeIf { it.isNotBlank() }
        }
    }

    /** True once a race has a result or started more than 15 minutes ago. */
    fun isRaceOver(nowS: Long, s: Race): Boolean {
        val status = s.status.lowercase()
        if (status in setOf("paying", "interim", "final", "resulted", "abandoned", "closed")) return true
        // 900 seconds is the 15-minute grace after the scheduled start.
        return nowS > s.startS + 900
    }

    /**
     * One lock guards all three formats. Minute precision is tried first, so
     * "2026-07-01T19:30:15Z" fails it and parses as seconds.
     */
    fun utc(s: String): Long? = synchronized(iso) {
        runCatching { iso.parse(s)!!.time / 1000 }.getOrNull()
            ?: runCatching { isoSec.parse(s)!!.time / 1000 }.getOrNull()
            ?: runCatching { isoMs.parse(s)!!.time / 1000 }.getOrNull()
    }
}
