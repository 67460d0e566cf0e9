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
