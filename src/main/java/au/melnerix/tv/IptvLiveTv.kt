package au.melnerix.tv

/** The bundled catalog of well-known live channels, by country. */
val IPTV_LIVE_TV_TABLE: List<IptvLtEntry> = listOf(
    // ── Australia ────────────────────────────────────────────────────────
    e("AU", "Seven", "SEVEN, CHANNEL 7, 7, 7 NETWORK", "SYDNEY, MELBOURNE"),
    e("AU", "Nine", "NINE, CHANNEL 9, 9", "SYDNEY, MELBOURNE"),
    e("AU", "ABC TV", "ABC, ABC TV, ABC1", "SYDNEY, MELBOURNE, NATIONAL"),
    e("AU", "10", "TEN, CHANNEL 10, 10, NETWORK 10", "SYDNEY, MELBOURNE"),
    e("AU", "SBS", "SBS, SBS ONE, SBS TV", "SYDNEY, MELBOURNE, NATIONAL"),
    e("AU", "ABC News", "ABC NEWS, ABC NEWS 24", "SYDNEY, NATIONAL"),
    e("AU", "Sky News Australia", "SKY NEWS, SKY NEWS AUSTRALIA"),
    e("AU", "7two", "7TWO, CHANNEL 7TWO, 7 TWO", "SYDNEY, MELBOURNE"),
    e("AU", "7mate", "7MATE, 7 MATE", "SYDNEY, MELBOURNE"),
    e("AU", "9Gem", "9GEM, GEM, 9NOW 9GEM", "NSW, SYDNEY, VIC, MELBOURNE"),
    e("AU", "9Go!", "9GO, GO, 9NOW 9GO", "NSW, SYDNEY, VIC, MELBOURNE"),
    e("AU", "10 Bold", "10 BOLD, BOLD", "SYDNEY, MELBOURNE"),
    e("AU", "10 Peach", "10 PEACH, PEACH", "SYDNEY, MELBOURNE"),
    e("AU", "SBS Viceland", "SBS VICELAND, VICELAND", "NATIONAL, SYDNEY"),
    e("AU", "SBS World Movies", "SBS WORLD MOVIES, WORLD MOVIES", "NATIONAL, SYDNEY"),
    e("AU", "7flix", "7FLIX, 7 FLIX", "SYDNEY, MELBOURNE"),
    e("AU", "SBS Food", "SBS FOOD", "NATIONAL, SYDNEY"),
    e("AU", "ABC Kids", "ABC KIDS, ABC KIDS ABC TV PLUS, ABC FAMILY", "NATIONAL, SYDNEY"),
    // ── United States ────────────────────────────────────────────────────
    e("US", "CBS", "CBS", "EAST, NEW YORK", true),
    e("US", "ABC", "ABC", "EAST, NEW YORK", true),
    e("US", "NBC", "NBC", "EAST, NEW YORK", true),
    e("US", "FOX", "FOX", "EAST, NEW YORK", true),
    e("US", "PBS", "PBS"),
    e("US", "The CW", "CW, THE CW", "NEW YORK, ATLANTA"),
    e("US", "CNN", "CNN"),
    e("US", "Fox News", "FOX NEWS, FOX NEWS CHANNEL"),
    e("US", "MSNBC", "MSNBC, MS NOW"),
    e("US", "CNBC", "CNBC"),
    e("US", "USA Network", "USA NETWORK, USA", "EAST"),
    e("US", "TNT", "TNT", "EAST"),
    e("US", "TBS", "TBS", "EAST"),
    e("US", "FX", "FX", "EAST"),
    e("US", "Discovery", "DISCOVERY, DISCOVERY CHANNEL", "EAST"),
    e("US", "HGTV", "HGTV", "EAST"),
    e("US", "Food Network", "FOOD NETWORK", "EAST"),
    e("US", "History", "HISTORY, HISTORY CHANNEL", "EAST"),
    e("US", "A&E", "A&E, A AND E", "EAST"),
    e("US", "AMC", "AMC", "EAST"),
    e("US", "Bravo", "BRAVO", "EAST"),
    e("US", "Comedy Central", "COMEDY CENTRAL", "EAST"),
    // ── United Kingdom ───────────────────────────────────────────────────
    e("UK", "BBC One", "BBC ONE, BBC 1, BBC1", "LONDON"),
    e("UK", "ITV1", "ITV1, ITV 1, ITV", "LONDON"),
    e("UK", "Channel 4", "CHANNEL 4, C4", "LONDON"),
    e("UK", "BBC Two", "BBC TWO, BBC 2, BBC2"),
    e("UK", "Channel 5", "CHANNEL 5, C5, 5"),
    e("UK", "ITV2", "ITV2, ITV 2"),
    e("UK", "BBC News", "BBC NEWS"),
    e("UK", "Sky News", "SKY NEWS"),
    e("UK", "Film4", "FILM4, FILM 4"),
    e("UK", "E4", "E4"),
    e("UK", "Dave", "DAVE, U&DAVE, U DAVE"),
    e("UK", "Drama", "DRAMA, U&DRAMA, U DRAMA"),
    e("UK", "ITV3", "ITV3, ITV 3"),
    e("UK", "5USA", "5USA, 5 USA"),
    e("UK", "Sky Showcase", "SKY SHOWCASE"),
    e("UK", "Sky Atlantic", "SKY ATLANTIC"),
    e("UK", "Sky Witness", "SKY WITNESS"),
    e("UK", "More4", "MORE4, MORE 4"),
    e("UK", "Yesterday", "YESTERDAY, U&YESTERDAY, U YESTERDAY"),
    // ── Canada ───────────────────────────────────────────────────────────
    e("CA", "CTV", "CTV", "TORONTO, EAST"),
    e("CA", "CBC", "CBC", "TORONTO, EAST"),
    e("CA", "Global", "GLOBAL, GLOBAL TV", "TORONTO, EAST"),
    e("CA", "Citytv", "CITY TV, CITYTV, CITY", "TORONTO"),
    e("CA", "CTV News Channel", "CTV NEWS, CTV NEWS CHANNEL, CTV NEWS NETWORK"),
    e("CA", "CBC News Network", "CBC NEWS, CBC NEWS NETWORK"),
    e("CA", "CP24", "CP24"),
    e("CA", "BNN Bloomberg", "BNN, BNN BLOOMBERG"),
    e("CA", "CHCH", "CHCH"),
    e("CA", "Discovery", "DISCOVERY"),
    e("CA", "HGTV", "HGTV"),
    e("CA", "Food Network", "FOOD NETWORK"),
    e("CA", "History", "HISTORY"),
    e("CA", "W Network", "W NETWORK, W"),
    e("CA", "Showcase", "SHOWCASE"),
    e("CA", "CTV Drama", "CTV DRAMA, CTV DRAMA CHANNEL"),
    e("CA", "CTV Comedy", "CTV COMEDY, CTV COMEDY CHANNEL", "EAST"),
    e("CA", "CTV Sci-Fi", "CTV SCIFI, CTV SCI FI")
)

// ── Matching internals ───────────────────────────────────────────────────

/** Country → channel-name prefixes. */
val prefixesOf: Map<String, Set<String>> = mapOf(
    "AU" to setOf("AU"),
    "UK" to setOf("UK", "UK-BBCI"),
    "US" to setOf("US"),
    "CA" to setOf("CA")
)

/** Country → words naming that country. */
val countryWordsOf: Map<String, Set<String>> = mapOf(
    "AU" to setOf("AU", "AUSTRALIA"),
    "UK" to setOf("UK"),
    "US" to setOf("US", "USA", "AMERICA"),
    "CA" to setOf("CA", "CANADA")
)

/** Region and suffix words accepted for any entry, whatever its own regions. */
val genericSuffix = setOf(
    "CHANNEL", "NETWORK", "NATIONAL", "EAST", "WEST", "SYDNEY", "MELBOURNE", "BRISBANE",
    "PERTH", "ADELAIDE", "CANBERRA", "NSW", "VIC", "QLD", "LONDON", "NEW YORK",
    "TORONTO", "ATLANTA"
)

/** Quality and backup tokens that don't name a channel. */
val dropTokens = setOf(
    "HD", "FHD", "UHD", "SD", "4K", "HEVC", "H265", "RAW", "50FPS", "60FPS",
    "1080P", "720P", "VIP", "\u1d34\u1d30", "\u1d41\u1d34\u1d30", "\u1d3f\u1d2c\u1d42",
    "\u02b3\u1d43\u02b7", "BK", "BACKUP", "ALT"
)

/** Timeshift markers such as "+1" or "PLUS 2". */
val timeshift = Regex("\\+\\s?\\d|\\bPLUS\\s?\\d")
/**
 * '&' and '+' are not in this class, so they survive punctuation stripping. "A&E" and "U&DAVE"
 * keep their ampersand, and "+1" stays visible to timeshift.
 */
val punct = Regex("[!.'()\\[\\]\\-,]")
/**
 * Any run of spaces, tabs or newlines counts as one separator.
 */
val whitespace = Regex("\\s+")
/** Anything but letters, digits and the superscript HD/UHD letters. */
val nonQualityChars = Regex("[^\\p{L}\\p{N}\u1d34\u1d30\u1d41]+")

/** Builds one table entry: aliases and optional regions come comma-separated; empty regions are dropped. */
fun e(
    region: String,
    name: String,
    aliases: String,
    regions: String = "",
    live: Boolean = false
): IptvLtEntry = IptvLtEntry(
    region,
    name,
    aliases.split(",").mapTo(ArrayList()) { it.trim() },
    regions.split(",").map { it.trim() }.filterTo(ArrayList()) { it.isNotEmpty() },
    live
)

/**
 * For each [entry index, rank] pair listed under [key], records the lowest rank seen
 * and the region it came with. A non-null [region] must be one of the entry's regions
 * or a generic suffix.
 */
fun visit(
    index: HashMap<String, List<IntArray>>,
    table: List<IptvLtEntry>,
    bestRank: HashMap<Int, Int>,
    bestRegion: HashMap<Int, String?>,
    key: String,
    region: String?
) {
    // A key with no index entry records nothing and leaves both maps untouched.
    val hits = index[key] ?: return
    for (hit in hits) {
        // Each hit is a two-element array: its position in table, then the rank. Lower rank means
        // a better match.
        val entryIndex = hit[0]
        val rank = hit[1]
        // A null region skips this filter entirely. Otherwise the region must be one of the
        // entry's own regions or a generic suffix. For example, "BRISBANE" is accepted for "Seven"
        // even though Seven lists only Sydney and Melbourne, because it is generic. A word in
        // neither set rejects the hit.
        if (region != null && !table[entryIndex].regions.contains(region) && !genericSuffix.contains(region)) {
            continue
        }
        val best = bestRank[entryIndex]
        // Equal ranks are skipped, so on a tie the first hit recorded keeps its rank and region.
        // The order of visit calls therefore decides tie-breaks.
        if (best != null && rank >= best) {
            continue
        }
        // Both maps are written together, so bestRegion always holds the region that came with the
        // rank now in bestRank. A better-ranked hit with a null region replaces an earlier region
        // with null.
        bestRank[entryIndex] = rank
        bestRegion[entryIndex] = region
    }
}

/**
 * The "Live TV" picks: for each entry of [IPTV_LIVE_TV_TABLE], in table order, the lineup channel
 * that carries it best. A channel's name is read as an optional country prefix ("UK: …",
 * "AU | …", per [prefixesOf]; else the country words of its group, [countryWordsOf]), then words
 * without punctuation and quality or backup tokens ([dropTokens]); timeshift feeds never count.
 * The whole name, and the name less its last one or two words taken as a region, are looked up
 * among the entries' aliases ([visit]); an entry of another country is skipped, and a border
 * entry (a network whose affiliates share its name) counts only with one of its regions. Among
 * the channels matching an entry the best alias rank wins, then a main feed over a backup, then
 * the higher quality, then the lower number.
 */
fun pickLiveTv(index: IptvIndex): List<IptvLtPick> {
    val table = IPTV_LIVE_TV_TABLE
    // Alias -> [entry index, rank]; an entry's first alias ranks 0, the next 1, and so on.
    val aliasIndex = HashMap<String, List<IntArray>>()
    table.forEachIndexed { i, entry ->
        entry.aliases.forEachIndexed { rank, alias ->
            aliasIndex[alias] = (aliasIndex[alias] ?: emptyList()) + intArrayOf(i, rank)
        }
    }
    val best = HashMap<Int, Pair<Int, Cand>>()
    for (ch in index.channels) {
        val upper = ch.name.uppercase()
        if (timeshift.containsMatchIn(upper)) continue
        val sep = upper.indexOfFirst { it == ':' || it == '|' }
        val head = if (sep > 0) upper.substring(0, sep).trim() else upper.substringBefore(' ')
        val prefix = prefixesOf.entries.firstOrNull { head in it.value }?.key
        val rest = if (prefix == null) upper else upper.substring(if (sep > 0) sep + 1 else head.length)
        val groupWords = whitespace.split(punct.replace(ch.group.uppercase(), " ")).toSet()
        val country = prefix ?: countryWordsOf.entries.firstOrNull { (_, words) -> words.any { it in groupWords } }?.key
            ?: continue
        val quality = nonQualityChars.split(rest).maxOfOrNull {
            when (it) {
                "UHD", "4K", "\u1d41\u1d34\u1d30" -> 3
                "FHD" -> 2
                "HD", "\u1d34\u1d30" -> 1
                else -> 0
            }
        } ?: 0
        val tokens = whitespace.split(punct.replace(rest, " ").trim()).filter { it.isNotEmpty() }
        val backup = tokens.any { it == "BACKUP" || it == "ALT" || it == "BK" }
        val words = tokens.filter { it !in dropTokens }
        if (words.isEmpty()) continue
        val cand = Cand(IptvLtCandidate(ch.num, ch.id, ch.name, ch.group), words.joinToString(" "), prefix ?: "", backup, quality)
        val bestRank = HashMap<Int, Int>()
        val bestRegion = HashMap<Int, String?>()
        visit(aliasIndex, table, bestRank, bestRegion, cand.norm, null)
        for (n in 1..minOf(2, words.size - 1)) {
            visit(aliasIndex, table, bestRank, bestRegion, words.dropLast(n).joinToString(" "), words.takeLast(n).joinToString(" "))
        }
        for ((i, rank) in bestRank) {
            val entry = table[i]
            if (entry.country != country || entry.border && bestRegion[i] == null) continue
            val held = best[i]
            val better = held == null || compareValuesBy(
                rank to cand, held.first to held.second,
                { it.first }, { it.second.backup }, { -it.second.quality }, { it.second.c.num },
            ) < 0
            if (better) best[i] = rank to cand
        }
    }
    return table.indices.mapNotNull { i -> best[i]?.let { IptvLtPick(table[i], it.second.c) } }
}
