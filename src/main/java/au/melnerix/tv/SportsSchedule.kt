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
import java.util.regex.Pattern
import kotlin.math.abs

/** Loads and parses sports schedules. */
object SportsSchedule {
    // UTC `…T…Z` dates, to minute / second / millisecond precision.
    val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoSec = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoMs = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    /** Date format for day tabs, e.g. "2026-07-01". */
    val tabDay = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** GETs [url] as JSON; null on a non-2xx reply or any failure. */
    fun get(url: String): JSONObject? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "MELNERIX-TV")
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        // Non-2xx replies return null without reading the body.
        if (conn.responseCode !in 200..299) { conn.errorStream?.close(); conn.disconnect(); return@runCatching null }
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }.getOrNull()

    suspend fun load(league: SportLeague, nowS: Long = System.currentTimeMillis() / 1000): List<SportEvent> =
        withContext(Dispatchers.IO) {
            // Racing leagues (raceTypes) come from the TAB's meetings, not ESPN.
            if (league.raceTypes.isNotEmpty()) return@withContext meetingsFor(league, nowS)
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
            // Only a total failure throws; days that failed are skipped while any day returned data.
            if (replies.all { it == null }) error("Couldn't get the ${league.label} schedule")
            // Replies stay in offset order, one per day, with null where a fetch failed. A
            // daysAhead of 3 gives 5 entries.
            parseSchedule(league, replies, nowS)
        }

    /**
     * The league's events in the day replies (null where a day failed), each once although a
     * multi-day event comes in every day's reply, in start order; events that ended before
     * yesterday ([nowS] less a day) are left out. Start, sides, broadcasts and venue come from the
     * event's first competition; a card (a fight night's bouts) lists every competition's sides.
     */
    private fun parseSchedule(league: SportLeague, replies: List<JSONObject?>, nowS: Long): List<SportEvent> {
        val out = LinkedHashMap<String, SportEvent>()
        for (reply in replies) {
            val events = reply?.optJSONArray("events") ?: continue
            for (i in 0 until events.length()) {
                val e = events.optJSONObject(i) ?: continue
                val id = e.optString("id").takeIf { it.isNotBlank() } ?: continue
                if (id in out) continue
                val type = e.optJSONObject("status")?.optJSONObject("type")
                val state = type?.optString("state") ?: "pre"
                val startS = utc(e.optString("date")) ?: continue
                if (state == "post" && startS < nowS - 86_400) continue
                val comps = e.optJSONArray("competitions")
                val first = comps?.optJSONObject(0)
                val card = if (comps == null || comps.length() < 2) emptyList() else
                    (0 until comps.length()).mapNotNull { j ->
                        comps.optJSONObject(j)?.let(::parseEventNames)?.takeIf { it.isNotEmpty() }?.joinToString(" vs ")
                    }
                val broadcasts = first?.optJSONArray("broadcasts")?.let { b ->
                    (0 until b.length()).flatMap { j ->
                        val names = b.optJSONObject(j)?.optJSONArray("names")
                        (0 until (names?.length() ?: 0)).map { names!!.optString(it) }
                    }.filter { it.isNotBlank() }.distinct()
                } ?: emptyList()
                out[id] = SportEvent(
                    id, league.id, e.optString("name"), startS, state, type?.optString("shortDetail") ?: "",
                    first?.let(::parseEventNames) ?: emptyList(), card, broadcasts,
                    first?.optJSONObject("venue")?.optString("fullName")?.takeIf { it.isNotBlank() },
                )
            }
        }
        return out.values.sortedBy { it.startS }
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

val SPORT_LEAGUES: List<SportLeague> = listOf(
    SportLeague("ufc", "UFC", "mma/ufc", 90, true, listOf("UFC"), emptySet()),
    SportLeague("nfl", "NFL", "football/nfl", 7, false, listOf("NFL", "REDZONE"), emptySet()),
    SportLeague("nba", "NBA", "basketball/nba", 7, false, listOf("NBA"), emptySet()),
    SportLeague("epl", "Premier League", "soccer/eng.1", 7, false, listOf("PREMIERLEAGUE", "EPL"), emptySet()),
    SportLeague("ucl", "Champions League", "soccer/uefa.champions", 7, false, listOf("CHAMPIONSLEAGUE", "UCL"), emptySet()),
    SportLeague("aleague", "A-League", "soccer/aus.1", 7, false, listOf("ALEAGUE"), emptySet()),
    SportLeague("f1", "Formula 1", "racing/f1", 60, true, listOf("F1", "FORMULA1", "FORMULAONE", "GRANDPRIX"), emptySet()),
    SportLeague("afl", "AFL", "australian-football/afl", 7, false, listOf("AFL"), emptySet()),
    SportLeague("nhl", "NHL", "hockey/nhl", 7, false, listOf("NHL"), emptySet()),
    SportLeague("mlb", "MLB", "baseball/mlb", 7, false, listOf("MLB"), emptySet()),
    SportLeague(
        "horses", "Horse racing", "", 1, false,
        listOf(
            "SKYRACING", "SKYTHOROUGHBRED", "THOROUGHBRED", "RACINGCOM", "TRACKSIDE",
            "RACINGTV", "ATTHERACES", "HORSERACING", "HARNESS", "TROTS",
        ),
        setOf("R", "H"),
    ),
    SportLeague("greyhounds", "Greyhounds", "", 1, false, listOf("SKYRACING", "GREYHOUND"), setOf("G")),
)

val sportTimeFmt = SimpleDateFormat("EEE d MMM  ·  h:mma", Locale.getDefault())

// Tokens this event goes by: each side's full name, each side's last word, and a UFC card number.
internal fun sportEventTokens(e: SportEvent): List<String> {
    val toks = LinkedHashSet<String>()
    for (side in e.sides) {
        // Very short names and last words are skipped to avoid matching inside unrelated titles.
        iptvNorm(side).takeIf { it.length >= 3 }?.let { toks.add(it) }
        side.trim().split(' ').lastOrNull()?.let { last ->
            iptvNorm(last).takeIf { it.length >= 4 }?.let { toks.add(it) }
        }
    }
    // A UFC card number ("UFC 312") only shows up in the event name; add it as its own token.
    Pattern.compile("UFC\\s*(\\d{3})", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(e.name).run {
        if (find()) toks.add("UFC${group(1)}")
    }
    return toks.toList()
}

/**
 * SimpleDateFormat is not thread-safe, so the shared formatter is locked; input is epoch seconds,
 * hence ×1000.
 */
fun sportTime(epochS: Long): String = synchronized(sportTimeFmt) { sportTimeFmt.format(Date(epochS * 1000)) }

// How strongly a schedule-row title reads like this event, from event tokens and league keywords.
internal fun sportTitleScore(title: String, e: SportEvent, league: SportLeague?): Int {
    val n = iptvNorm(title)
    if (n.isEmpty()) return 0
    val tokens = sportEventTokens(e)
    val hits = tokens.count { n.contains(it) }
    val leagueHit = league?.keywords?.any { n.contains(it) } == true
    // A matching UFC card number is decisive on its own.
    if (tokens.firstOrNull { it.startsWith("UFC") && it.length > 3 }?.let { n.contains(it) } == true) return 100
    // Every side named in the title (two or more sides) also counts as a sure match.
    if (e.sides.size >= 2 && e.sides.all { side ->
            sportEventTokens(e.copy(sides = listOf(side))).any { n.contains(it) }
        }) return 100
    if (hits >= 1 && leagueHit) return 70
    if (hits >= 1) return 50
    if (leagueHit) return 30
    return 0
}

// Where to watch one event.
fun sportsMatches(
    e: SportEvent,
    all: ArrayList<IptvChannel>,
    liveEvents: List<IptvLiveEvent>,
    guide: HashMap<String, List<IptvProgram>>,
    liveMap: Map<String, IptvChannel>,
    max: Int,
): List<SportMatch> {
    val s = e.startS
    val league = SPORT_LEAGUES.find { it.id == e.league }
    val out = HashMap<String, SportMatch>()
    fun offer(c: IptvChannel, score: Int, reason: String) {
        // Keeps only the best score per channel id; an equal score keeps the earlier reason.
        if (score <= 0) return; val ex = out[c.id]; if (ex == null || score > ex.score) out[c.id] = SportMatch(c, score, reason)
    }

    // 1. Live-event listings within 8 hours of the start, or live now while the event is in progress.
    for (ev in liveEvents) {
        // 28800 s is eight hours; a live listing still counts for an in-progress event however far
        // its start.
        if (abs(ev.start - s) > 28800L && !(ev.live && e.state == "in")) continue
        val c = liveMap[ev.channelId] ?: continue
        // A listing must name the event itself, not just its league; the +20 lifts it above a
        // guide match of equal score.
        val tScore = sportTitleScore(ev.title, e, league); if (tScore < 50) continue
        offer(c, tScore + 20, if (ev.live) "Live now: " + iptvStripSchedule(ev.title) else "Listed: " + iptvStripSchedule(ev.title))
    }
    // 2. Loaded guide channels — title-match programmes from an hour before to three hours after the start.
    val from = s - 3600; val to = s + 10800
    for ((cid, progs) in guide) {
        val c = liveMap[cid] ?: continue
        for (p in progs) {
            if (p.end <= from || p.start >= to) continue
            val score = sportTitleScore(p.title, e, league)
            if (score >= 50) offer(c, score, "On the guide: " + p.title)
            else if (score >= 30) offer(c, 25, "On the guide: " + p.title)
        }
    }
    // 3. Channels whose name contains one of the event's broadcasters or one of the league's keywords.
    val broadcast = e.broadcasts.map { iptvNorm(it.replace("+", "PLUS")) to it }.filter { it.first.length >= 3 }
    val leagueWords = (league?.keywords ?: emptyList()).filter { it.length >= 3 }
    for (c in all) {
        val nd = iptvNorm(c.display.replace("+", "PLUS"))
        broadcast.firstOrNull { nd.contains(it.first) }?.let { offer(c, 20, "${it.second} channel") }
        leagueWords.firstOrNull { nd.contains(it) }?.let { offer(c, 22, "${league?.label} channel") }
    }
    return out.values.sortedWith(compareByDescending<SportMatch> { it.score }.thenBy { it.channel.name }).take(max)
}
