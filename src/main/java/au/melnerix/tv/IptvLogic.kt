package au.melnerix.tv

/**
 * "UK | BBC One" displays as "BBC One".
 */
val iptvNamePrefix: Regex = "^[A-Z0-9]{2,4}\\s*[|:]\\s*".toRegex()
val iptvScheduleSuffix: Regex = "\\s*\\|\\s*(?:Mon|Tue|Wed|Thu|Fri|Sat|Sun)\\b.*$".toRegex()
val iptvSearchFiller: Set<String> = setOf("CHANNEL", "CHANNELS", "TV", "HD", "FHD", "UHD", "SD", "NETWORK", "THE", "LIVE", "STREAM")
val iptvNumberWords: Map<String, String> = mapOf(
    "ONE" to "1", "TWO" to "2", "THREE" to "3", "FOUR" to "4", "FIVE" to "5",
    "SIX" to "6", "SEVEN" to "7", "EIGHT" to "8", "NINE" to "9", "TEN" to "10",
)
val iptvQualityWords: Regex = "\\b(?:HD|FHD|UHD|SD|4K|HEVC|RAW|BACKUP|60FPS|50FPS)\\b".toRegex()

val IptvChannel.display: String get() = name.replace(iptvNamePrefix, "").ifBlank { name }

fun iptvNorm(s: String): String = s.uppercase().filter { it.isLetterOrDigit() }

fun iptvStripSchedule(value: String): String = value.replace(iptvScheduleSuffix, "").trim()

fun iptvNumLabel(n: Int): String = if (n > 0) n.toString() else "—"

/**
 * Only five digits kept; later ones are dropped.
 */
fun iptvNumAppend(buf: String, digit: Char): String = (buf + digit).take(5)

fun iptvIsBuiltInGroup(g: String): Boolean =
    g == "Live Sports" || g == "Live TV" || g == "Favourites" ||
        g == "Recent" || g == "All channels" || g == "\u0000hidden"

/**
 * The provider group that Hide acts on while [group] is listed: the group itself, or null for a
 * built-in group or a genre, sport or country key (then the channel's own group is hidden).
 */
fun hideTargetOf(group: String): String? = group.takeUnless { iptvIsBuiltInGroup(it) || it.startsWith("\u0000") }

fun iptvSportOfGroup(g: String): String? =
    if (g.startsWith("\u0000sport:")) g.removePrefix("\u0000sport:") else null

/** The country of a country folder's key ("\u0000country:UK" → "UK"); null for any other group. */
fun iptvCountryOfGroup(g: String): String? =
    if (g.startsWith("\u0000country:")) g.removePrefix("\u0000country:") else null

fun iptvAt(now: Long, programmes: List<IptvProgram>?): IptvProgram? =
    programmes?.firstOrNull { it.start <= now && it.end > now }

fun iptvProgress(start: Long?, end: Long?, now: Long): Float? =
    if (start != null && end != null && end > start) {
        ((now - start).toFloat() / (end - start)).coerceIn(0f, 1f)
    } else {
        null
    }

fun iptvMinutesLeft(end: Long, now: Long): Int =
    ((end - now + 59) / 60).toInt().takeIf { it >= 0 } ?: 0

fun iptvEventSource(channelName: String, eventTitle: String): String? =
    iptvStripSchedule(channelName).let { clean ->
        val title = iptvStripSchedule(eventTitle)
        // Null when the name is empty or equals the title ignoring case and punctuation.
        clean.takeIf { it.isNotEmpty() && iptvNorm(clean) != iptvNorm(title) }
    }

inline fun iptvResolveNumber(
    number: Int,
    channels: List<IptvChannel>?,
    matches: (IptvChannel) -> Boolean,
): IptvNumResult = when {
    // Hidden means channels exist but none matched.
    number <= 0 || channels.isNullOrEmpty() -> IptvNumResult.NoChannel(number)
    else -> channels.firstOrNull(matches)
        ?.let { IptvNumResult.Tune(it) }
        ?: IptvNumResult.Hidden
}

// Keeps the focused row inside the visible window of [visible] rows.
fun iptvScrollTop(top: Int, focus: Int, visible: Int, count: Int): Int {
    val maxTop = (count - visible).coerceAtLeast(0)
    val newTop = when {
        focus < top -> focus
        focus >= top + visible -> focus - visible + 1
        else -> top
    }
    return newTop.coerceIn(0, maxTop)
}

// Moves the focus by whole pages, keeping its on-screen offset; returns (focus, scroll top).
fun iptvPageMove(focus: Int, top: Int, pages: Int, pageSize: Int, count: Int): Pair<Int, Int> {
    if (count <= 0) return 0 to 0
    // Clamping keeps the on-page offset valid when focus sits outside the window. Example: focus
    // 25, top 20, page 10, count 100, one page gives focus 35, top 30.
    val offset = (focus - top).coerceIn(0, pageSize - 1)
    val target = (pages * pageSize + focus).coerceIn(0, count - 1)
    val newTop = (target - offset).coerceIn(0, (count - pageSize).coerceAtLeast(0))
    return target to iptvScrollTop(newTop, target, pageSize, count)
}

// Fresh programmes replace overlapping old ones; a missing description is taken from the matching old entry.
fun iptvMergeProgrammes(existing: List<IptvProgram>?, incoming: List<IptvProgram>, now: Long): List<IptvProgram> {
    val fresh = incoming.map { p ->
        val old = existing?.firstOrNull { it.start == p.start && it.end == p.end && it.title == p.title }
        if (p.desc == null && old?.desc != null) p.copy(desc = old.desc) else p
    }
    val kept = (existing ?: emptyList()).filter { o ->
        o.end > now && fresh.none { n -> n.start < o.end && o.start < n.end }
    }
    return (kept + fresh).sortedWith(compareBy<IptvProgram> { it.start }.thenBy { it.end })
}

/**
 * What [ch] shows now, for search by programme: its live event's title without the schedule,
 * else the guide's programme on [now]; null when neither is known or the title is blank.
 */
fun iptvNowTitle(ch: IptvChannel, live: Map<String, IptvLiveEvent>, guide: IptvGuideStore, now: Long): String? =
    live[ch.id]?.let { iptvStripSchedule(it.title) }?.takeIf { it.isNotBlank() }
        ?: iptvAt(now, guide[ch.id])?.title?.takeIf { it.isNotBlank() }

// Channels whose key holds every term come first, ranked by prefix match, key length and number;
// channels matched only by their current event follow.
fun iptvSearch(
    query: String,
    channels: ArrayList<IptvChannel>,
    keys: ArrayList<String>,
    eventOf: (IptvChannel) -> String?,
): List<IptvChannel> {
    val terms = query.split(' ').map { iptvNorm(it) }.filter { it.isNotEmpty() }
    if (terms.isEmpty()) return emptyList()
    val joined = terms.joinToString("")
    val ranked = ArrayList<Pair<Int, IptvChannel>>()
    val byEvent = ArrayList<IptvChannel>()
    for (i in 0 until channels.size) {
        val key = keys[i]
        // keys must be index-aligned with channels and at least as long.
        if (!terms.all { key.contains(it) }) {
            // Event matches stop being collected at 300, the final cap.
            if (byEvent.size < 300) {
                val event = eventOf(channels[i])
                if (event != null) {
                    val norm = iptvNorm(event)
                    if (terms.all { norm.contains(it) }) byEvent.add(channels[i])
                }
            }
            continue
        }
        // Missing the prefix costs 1,000,000 and each key character 1000, so prefix outranks
        // length, which outranks number; num % 1000 stops numbers overriding length. Example: num
        // 7, five-character key, prefix match gives 5007.
        val score = channels[i].num % 1000 + key.length * 1000 + if (key.startsWith(joined)) 0 else 1000000
        ranked.add(score to channels[i])
    }
    return (ranked.sortedBy { it.first }.map { it.second } + byEvent).take(300)
}
