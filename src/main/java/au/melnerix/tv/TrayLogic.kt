package au.melnerix.tv

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure logic behind the notification tray: which entries it shows, how premium
 * badges parse, and the JSON round-trip of follows and reminders.
 */
internal object TrayLogic {
    /** The user-visible name of the "melnerix_tray" notification channel (TrayAlarms.post). */
    const val NOTIF_CHANNEL_NAME = "Followed games and reminders"


    /**
     * Assemble the tray's rows: NEW = unread [items] (newest first), a row per followed
     * event less than four hours past its start (soonest first), one row per saved
     * premium reminder (by badge date), then EARLIER = read items (newest first).
     */
    internal fun entries(
        items: List<TrayItem>,
        follows: List<FollowedSport>,
        premium: List<PremiumRef>,
        now: Long,
        fmt: (Long) -> String,
    ): List<TrayEntry> {
        val nowS = now / 1000

        // The four-hour live window matches the one that keeps follows in the tray.
        fun entry(item: TrayItem, nowS: Long, section: TraySection): TrayEntry {
            val sport = item.sport
            return TrayEntry(
                id = item.id, section = section, kind = item.kind, title = item.title,
                detail = item.body, countdown = null,
                live = sport != null && nowS >= sport.startS && nowS - sport.startS < 14_400L,
                unread = !item.read, sport = item.sport, premium = item.premium,
            )
        }

        val new = buildList {
            // 1. Unread items, newest first.
            items.filter { !it.read }.sortedByDescending { it.createdAtMs }.forEach { i ->
                add(entry(i, nowS, TraySection.NEW))
            }
            // 2. A row per followed event that is upcoming or started less than
            //    four hours ago.
            follows.filter { nowS - it.startS < 14_400L }
                .sortedBy { it.startS }
                .forEach { f ->
                    val live = nowS >= f.startS && nowS - f.startS < 14_400L
                    add(TrayEntry(
                        id = "follow:${f.key}", section = TraySection.UPCOMING,
                        kind = TrayKind.SPORT, title = f.name,
                        detail = listOf(
                            SPORT_LEAGUES.firstOrNull { it.id == f.league }?.label,
                            fmt(f.startS).ifBlank { null },
                        ).filterNotNull().joinToString("  ·  "),
                        // Countdown: minutes under an hour, hours (with minutes under
                        // six hours) under a day, days beyond.
                        countdown = (f.startS - nowS).let { left ->
                            when {
                                left <= 0L -> "Live now"
                                // Minutes round up, so 61 s left shows "Live in 2m" and any
                                // positive remainder shows at least 1m.
                                left < 3600L -> "Live in ${((left + 59) / 60).coerceAtLeast(1L)}m"
                                left < 86400L -> {
                                    val h = left / 3600
                                    val m = left % 3600 / 60
                                    // Minutes are shown only under six hours and when at least 5
                                    // remain. For example, 9000 s gives "Live in 2h 30m", while
                                    // 25200 s gives "Live in 7h".
                                    if (h < 6L && m >= 5L) "Live in ${h}h ${m}m" else "Live in ${h}h"
                                }
                                else -> "Live in ${left / 86400}d"
                            }
                        },
                        live = live, unread = false,
                        sport = f, premium = null,
                    ))
                }
            // 3. Saved premium reminders — one row each, clock parsed from the stored
            //    badge, soonest badge date first.
            premium.sortedBy {
                // Badges without a parsable date sort after all dated ones.
                badgeDateMs(now, it.badge) ?: Long.MAX_VALUE
            }.forEach { f ->
                val badge = f.badge?.trim().orEmpty()
                add(TrayEntry(
                    id = "remind:${f.key}", section = TraySection.UPCOMING,
                    kind = TrayKind.PREMIUM, title = f.title,
                    detail = "MELNERIX Premium  ·  Reminder set",
                    countdown = when {
                        // Status badges carry no date.
                        badge.equals("OUT NOW", ignoreCase = true) ||
                            badge.equals("NEW EPISODE", ignoreCase = true) ||
                            badge.equals("NEW SEASON", ignoreCase = true) -> "Out now"
                        badge.equals("IN CINEMAS", ignoreCase = true) -> "In cinemas"
                        else -> {
                            // badgeDate only returns months 1..12, so MONTHS[m - 1] stays in
                            // range. "Tue 20 Jul" gives "20 Jul".
                            val b = badgeDate(badge)
                            val date = b?.let { (d, m) ->
                                "$d ${MONTHS[m - 1].lowercase(Locale.US).replaceFirstChar(Char::uppercase)}"
                            }
                            // An episode marker like "S2 · E5" becomes "S2 E5".
                            val ep = EPISODE.find(badge)
                                ?.let { "S${it.groupValues[1]} E${it.groupValues[2]}" }
                            when {
                                ep != null && date != null -> "$ep · $date"
                                date != null -> "Out $date"
                                else -> ep ?: "Coming soon"
                            }
                        }
                    },
                    live = false, unread = false, sport = null, premium = f,
                ))
            }
        }
        // 4. EARLIER — read items, newest first.
        val earlier = items.filter { it.read }.sortedByDescending { it.createdAtMs }
            .map { entry(it, nowS, TraySection.EARLIER) }
        // NEW rows always come before EARLIER rows, whatever their timestamps.
        return new + earlier
    }

    //  ── badge parsing ───────────────────────────────────────────────────────

    val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN",
        "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
    // Badge dates are day-month, e.g. "20 Jul".
    val DAY_MONTH = Regex("""\b(\d{1,2})\s+([A-Za-z]{3})\b""")
    val EPISODE = Regex("""S(\d+)\s*·\s*E(\d+)""")

    /** Day-month from a badge value like "Tue 20 Jul" → (20, 7); null if absent. */
    internal fun badgeDate(badge: String?): Pair<Int, Int>? {
        // A null badge returns null before matching. Only the first day-month match counts.
        val m = DAY_MONTH.find(badge ?: return null) ?: return null
        // An unknown month name gives indexOf -1, which becomes month 0 and is rejected by the
        // range check below.
        val month = MONTHS.indexOf(m.groupValues[2].uppercase(Locale.US)) + 1
        val day = m.groupValues[1].toInt()
        return if (month in 1..12 && day in 1..31) day to month else null
    }

    /** Epoch-ms of [badge]'s date in [now]'s year, moved to the next year when it
     *  lies more than 31 days before [now]; null if the badge has no date. */
    fun badgeDateMs(now: Long, badge: String?, zone: TimeZone = TimeZone.getDefault()): Long? {
        val (d, m) = badgeDate(badge) ?: return null
        // This calendar only supplies now's year in the given zone.
        val cal = Calendar.getInstance(zone).apply { timeInMillis = now }
        return Calendar.getInstance(zone).apply {
            // clear() zeroes the time fields, so the result is midnight of the badge day in the
            // zone. The current time of day never carries over.
            clear()
            set(cal.get(Calendar.YEAR), m - 1, d)
            // 2_678_400_000 ms is 31 days. With now in mid-December, a "5 Jan" badge falls more
            // than 31 days behind now in this year, so it moves to next January.
            if (timeInMillis < now - 2_678_400_000L) add(Calendar.YEAR, 1)
        }.timeInMillis
    }

    //  ── JSON round-trips ────────────────────────────────────────────────────

    fun JSONArray?.strings(): List<String> = if (this == null) emptyList()
    else buildList { for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(::add) }

    fun followToJson(f: FollowedSport): JSONObject = JSONObject()
        .put("league", f.league).put("eventId", f.eventId).put("name", f.name)
        .put("startS", f.startS).put("sides", JSONArray(f.sides))
        .put("broadcasts", JSONArray(f.broadcasts)).apply {
            // The field is written only when set. followFromJson checks has() so that a missing
            // value reads back as null rather than 0.
            f.firedAtMs?.let { put("firedAtMs", it) }
        }

    fun followFromJson(o: JSONObject): FollowedSport? {
        // Follows without a league or eventId are rejected, and listFromJson then drops them.
        val league = o.optString("league").takeIf { it.isNotBlank() } ?: return null
        val eventId = o.optString("eventId").takeIf { it.isNotBlank() } ?: return null
        return FollowedSport(
            league = league, eventId = eventId, name = o.optString("name"),
            startS = o.optLong("startS", 0), sides = o.optJSONArray("sides").strings(),
            broadcasts = o.optJSONArray("broadcasts").strings(),
            firedAtMs = if (o.has("firedAtMs")) o.optLong("firedAtMs") else null,
        )
    }

    fun refToJson(r: PremiumRef): JSONObject = JSONObject()
        .put("tmdbId", r.tmdbId).put("mediaType", r.mediaType).put("title", r.title)
        .apply {
            // Null optionals are omitted. refFromJson turns absent or blank values back into null.
            r.posterPath?.let { put("posterPath", it) }
            r.badge?.let { put("badge", it) }
        }

    fun refFromJson(o: JSONObject): PremiumRef? {
        // A tmdbId that is missing, zero or negative rejects the whole reference.
        val id = o.optInt("tmdbId", 0).takeIf { it > 0 } ?: return null
        // Media type clamped to movie|tv.
        return PremiumRef(id,
            mediaType = if (o.optString("mediaType") == "tv") "tv" else "movie",
            title = o.optString("title"),
            posterPath = o.optString("posterPath").ifBlank { null },
            badge = o.optString("badge").ifBlank { null })
    }

    fun itemToJson(i: TrayItem): JSONObject = JSONObject()
        .put("id", i.id).put("kind", i.kind.name).put("title", i.title).put("body", i.body)
        .put("createdAtMs", i.createdAtMs).put("read", i.read).apply {
            // The attached follow or reminder is written only when there is one.
            i.sport?.let { put("sport", followToJson(it)) }
            i.premium?.let { put("premium", refToJson(it)) }
        }

    fun itemFromJson(o: JSONObject): TrayItem? {
        // Items without an id or with a kind this version does not know are rejected.
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        val kind = TrayKind.entries.firstOrNull { it.name == o.optString("kind") } ?: return null
        return TrayItem(id, kind, o.optString("title"), o.optString("body"), o.optLong("createdAtMs", 0),
            read = o.optBoolean("read", false),
            sport = o.optJSONObject("sport")?.let(::followFromJson),
            premium = o.optJSONObject("premium")?.let(::refFromJson))
    }

    /** Parses a JSON array of objects, skipping entries that aren't objects or that
     *  [parse] rejects; empty if [raw] is null or not a JSON array. */
    fun <T> listFromJson(raw: String?, parse: (JSONObject) -> T?): List<T> {
        // Malformed text or a non-array gives an empty list instead of throwing. A null raw
        // returns empty before parsing.
        val arr = runCatching { JSONArray(raw ?: return emptyList()) }.getOrNull() ?: return emptyList()
        return buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(parse)?.let(::add) }
    }

    //  ── refresh rules ───────────────────────────────────────────────────────

    enum class SportAction { NONE, FIRE, SCHEDULE }

    /** Not yet fired: schedule before the start, fire from the start up to three
     *  hours after it, otherwise nothing. */
    fun sportAction(f: FollowedSport, nowS: Long): SportAction = when {
        // A follow that has already fired never acts again.
        f.firedAtMs != null -> SportAction.NONE
        nowS < f.startS -> SportAction.SCHEDULE
        // The three-hour fire window is shorter than the four-hour live window in the tray.
        nowS - f.startS <= 10_800L -> SportAction.FIRE
        else -> SportAction.NONE
    }

}
