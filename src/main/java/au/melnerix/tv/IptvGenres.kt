/*
 * Sorts IPTV groups and channels into a fixed set of genres by keyword. genreText first turns raw
 * text into padded upper-case words. genreOfText then drops excluded or adult text and returns the
 * genre of the first rule in genreRules whose phrase occurs in the text or whose prefix starts one
 * of its words. iptvGroupGenre caches results per raw group title in a shared concurrent map.
 * iptvGenre falls back to the channel name when the group yields nothing, after removing a leading
 * country tag and quality words from the name. Genre groups use NUL-prefixed keys that
 * IptvGenre.key builds and iptvGenreOfGroup reads back.
 */
package au.melnerix.tv

import java.util.concurrent.ConcurrentHashMap

/** Checked in list order; the first matching rule wins. */
internal val genreRules = listOf(
    GenreRule(
        IptvGenre.AdultCartoons, listOf(
            "ADULT SWIM", "SIMPSONS", "FAMILY GUY", "SOUTH PARK", "FUTURAMA", "RICK AND MORTY",
            "AMERICAN DAD", "BOBS BURGERS", "KING OF THE HILL", "ARCHER", "BEAVIS", "CLEVELAND SHOW",
            "SOLAR OPPOSITES", "BIG MOUTH", "BOJACK", "AQUA TEEN", "ROBOT CHICKEN", "DRAWN TOGETHER",
            "SQUIDBILLIES", "METALOCALYPSE", "TOONAMI", "HARVEY BIRDMAN", "MR PICKLES", "PAUL AND THE PROFESSOR",
            "DUNCANVILLE", "ADULT ANIMATION", "ADULT CARTOONS",
        ), emptyList(),
    ),
    GenreRule(IptvGenre.Anime, listOf("ANIME", "CRUNCHYROLL", "FUNIMATION", "ANIMAX", "DRAGON BALL", "NARUTO", "ONE PIECE", "POKEMON"), emptyList()),
    GenreRule(
        IptvGenre.Kids, listOf(
            "KIDS", "KID", "KIDZ", "CHILDREN", "KINDER", "ENFANTS", "INFANTIL", "BAMBINI",
            "JUNIOR", "JR", "NICKJR", "NICKELODEON", "NICKTOONS", "NICK", "DISNEY", "BOOMERANG", "BABY",
            "BABYTV", "CBEEBIES", "CBBC", "TREEHOUSE", "YTV", "TELETOON", "TINY POP", "POP", "DUCK TV", "DUCKTV",
            "SPONGEBOB", "PAW PATROL", "PEPPA", "BLUEY", "SESAME", "LOONEY TUNES", "TOM AND JERRY",
            "SCOOBY", "FAMILY JR", "ABC KIDS", "ABC ME",
        ), listOf("CARTOON", "TOON"),
    ),
    GenreRule(
        IptvGenre.Documentaries, listOf(
            "DISCOVERY", "HISTORY", "H2", "NAT GEO", "NATGEO", "NATIONAL GEOGRAPHIC", "ANIMAL PLANET",
            "SCIENCE", "SMITHSONIAN", "CURIOSITY", "NATURE", "LOVE NATURE", "INVESTIGATION DISCOVERY", "VICELAND",
            "BBC EARTH", "QUEST", "BLAZE", "PBS AMERICA", "MAGELLAN", "WILD", "EARTH", "MILITARY", "AHC",
            "DESTINATION AMERICA",
        ), listOf("DOCU", "DOKU", "DOCUMENT"),
    ),
    // Horse, harness and greyhound racing; checked before Sports.
    GenreRule(
        IptvGenre.Racing, listOf(
            "SKY RACING", "SKY THOROUGHBRED", "THOROUGHBRED CENTRAL", "RACING COM", "RACINGCOM", "TVN",
            "TVG", "TVG2", "TRACKSIDE", "RACING TV", "RACING UK", "AT THE RACES", "HORSE RACING", "HARNESS",
            "HARNESS RACING", "TROTS", "GREYHOUND", "GREYHOUNDS", "TAB", "TABTOUCH", "TAB TOUCH", "SKY RACING WORLD",
            "RACE DAY", "RACEDAY",
        ), listOf("GREYHOUND"),
    ),
    GenreRule(
        IptvGenre.Sports, listOf(
            "ESPN", "ESPN2", "ESPNU", "TSN", "DAZN", "BEIN", "NFL", "NBA", "NHL", "MLB", "MLS", "UFC", "WWE", "PGA", "GOLF", "TENNIS",
            "F1", "FORMULA", "NASCAR", "RACING", "CRICKET", "RUGBY", "AFL", "NRL", "KAYO", "BOXING", "FIGHT",
            "PREMIER LEAGUE", "LALIGA", "LA LIGA", "BUNDESLIGA", "NBCSN", "FS1", "FS2", "SEC NETWORK", "ACC NETWORK",
            "BIG TEN", "BTN", "REDZONE", "TRACKSIDE", "TVG", "WILLOW", "SUPERSPORT", "OPTUS", "STAN SPORT", "FOOTBALL", "SOCCER",
            "BASEBALL", "HOCKEY", "BASKETBALL", "MOTOGP", "MOTORSPORT", "MOTORSPORTS", "OLYMPIC", "OLYMPICS", "ARENA SPORT",
        ), listOf("SPORT", "EUROSPORT"),
    ),
    GenreRule(
        IptvGenre.News, listOf(
            "CNN", "HLN", "MSNBC", "CNBC", "BLOOMBERG", "AL JAZEERA", "ALJAZEERA", "EURONEWS", "FRANCE 24", "DW", "CSPAN",
            "C SPAN", "WEATHER", "WEATHERNATION", "NHK WORLD", "CGTN", "TRT WORLD", "I24", "NEWSMAX", "NEWSNATION", "CPAC", "BUSINESS", "FOX BUSINESS",
            "SKY NEWS", "GB NEWS", "TALKTV", "PARLIAMENT",
        ), listOf("NEWS"),
    ),
    GenreRule(
        IptvGenre.Movies, listOf(
            "HBO", "SHOWTIME", "STARZ", "ENCORE", "MGM", "TCM", "EPIX", "MOVIEPLEX", "FLIX", "CINEMAX",
            "HALLMARK MOVIES", "LIFETIME MOVIES", "LMN", "SUNDANCE", "IFC", "FXM", "PREMIERE", "BOX OFFICE",
            "FOXTEL MOVIES", "SKY CINEMA",
        ), listOf("MOVIE", "CINE", "FILM", "KINO"),
    ),
    GenreRule(
        IptvGenre.Music, listOf(
            "MTV", "MTV2", "MTV LIVE", "VH1", "CMT", "VEVO", "STINGRAY", "MEZZO", "CLUBLAND", "KISS", "HITS", "RADIO", "TRACE", "4MUSIC",
            "BET JAMS", "REVOLT", "AXS TV",
        ), listOf("MUSIC", "MUSIK", "MUSICA"),
    ),
    GenreRule(
        IptvGenre.Lifestyle, listOf(
            "COOKING", "HGTV", "TRAVEL", "TLC", "DIY",
            "HOME", "GARDEN", "FASHION", "MAGNOLIA", "CREATE", "LIFESTYLE", "TASTEMADE",
            "GOOD FOOD", "W NETWORK",
        ), listOf("FOOD"),
    ),
    GenreRule(
        IptvGenre.Entertainment, listOf(
            "ENTERTAINMENT", "GENERAL", "ABC", "CBS", "NBC", "FOX", "CW", "PBS", "ITV", "ITV1", "ITV2",
            "ITV3", "ITV4", "ITVBE", "BBC", "BBC ONE", "BBC TWO", "BBC THREE", "BBC FOUR", "CHANNEL 4",
            "CHANNEL 5", "E4", "MORE4", "SKY ONE", "SKY MAX", "SKY SHOWCASE", "SKY WITNESS", "SKY ATLANTIC", "SKY COMEDY",
            "DAVE", "GOLD", "ALIBI", "YESTERDAY",
            "DRAMA", "COMEDY", "COMEDY CENTRAL", "A AND E", "AMC", "BRAVO", "FX", "FXX", "TBS", "TNT",
            "USA NETWORK", "SYFY", "LIFETIME", "HALLMARK", "OXYGEN", "FREEFORM", "TV LAND", "ION",
            "PARAMOUNT", "PARAMOUNT NETWORK", "BET", "E ENTERTAINMENT", "SEVEN", "7TWO", "7MATE",
            "NINE", "9GO", "9GEM", "9LIFE", "TEN", "10 PEACH", "10 BOLD", "SBS",
            "CTV", "GLOBAL", "CITYTV", "CBC", "RTE", "UTV", "STV", "SHOWCASE", "REALITY", "SERIES",
            "SITCOM", "LOCAL", "LOCALS", "NETWORK", "UNIVERSAL", "WE TV", "OWN", "TRUTV", "TRU TV",
            "POP TV", "ME TV", "METV", "COZI", "ANTENNA", "BOUNCE", "GRIT", "START TV", "DECADES",
            "BUZZR", "CHARGE", "COMET", "LAFF",
        ), emptyList(),
    ),
)

/** Channels matching any of these never get a genre. */
private val genreExcluded = listOf(" XXX ", " PORN ", " ADULTS ", " 18 ", " EROTIC ", " PLAYBOY ", " HUSTLER ", " BRAZZERS ", " PPV ", " NO EVENT ")

/** Memo of group title to genre; [NO_GENRE] marks titles without one. */
private val groupGenreMemo = ConcurrentHashMap<String, Any>()

/** Stands for "no genre" in [groupGenreMemo], which cannot hold null. */
private val NO_GENRE = Any()
/**
 * The raw title is the cache key as given, so titles that differ only in case or punctuation are
 * worked out and cached separately, even when they reach the same genre.
 */
fun iptvGroupGenre(s: String): IptvGenre? {
    val hit = groupGenreMemo[s]

    return if (hit != null) {
        // A cached NO_GENRE fails the cast and yields null without running the rules again.
        hit as? IptvGenre
    } else {
        val genre = genreOfText(genreText(s))
        // A miss is stored as NO_GENRE because the map rejects nulls. If another thread stored
        // this title first, putIfAbsent returns that value and it is used instead, so all callers
        // get the same answer.
        val value = genre ?: NO_GENRE
        (groupGenreMemo.putIfAbsent(s, value) ?: value) as? IptvGenre
    }
}

/** Genre of text prepared by [genreText]; null when excluded, adult, or matched by no rule. */
fun genreOfText(s: String): IptvGenre? {
    // Exclusion terms have a space on each side, so they match whole words only because genreText
    // pads the text. A lone ADULT excludes, but ADULT SWIM, ADULT ANIMATION and ADULT CARTOONS
    // pass on to the rules. For example, ` ADULT MOVIES ` gives null and ` ADULT SWIM ` gives
    // AdultCartoons.
    return if (
        genreExcluded.any { it in s }
            || ((" ADULT " in s)
            && (" ADULT SWIM " !in s)
            && (" ADULT ANIMATION " !in s)
            && (" ADULT CARTOONS " !in s)
            )
    ) {
        null
    } else {
        // Trimmed first so the padding spaces do not produce empty first and last words.
        val words = s.trim().split(' ')

        // Rules are tried in list order, so TVG, which is listed under both Racing and Sports,
        // resolves to Racing. Phrases are substrings of the whole text, while prefixes are checked
        // only against the start of each word. For ` EUROSPORT 2 `, no earlier rule matches and
        // the word EUROSPORT starts with the prefix EUROSPORT, which gives Sports; the prefix
        // SPORT alone would not match it.
        genreRules.firstOrNull { rule ->
            rule.phrases.any(s::contains) || (rule.prefixes.isNotEmpty() && words.any { it -> rule.prefixes.any(it::startsWith) })
        }?.genre
    }
}

/** Upper-cased text padded with a space on both sides, with letters and digits kept.
 *
 * Apostrophes vanish without a space (`Paddy's` -> `PADDYS`, not `PADDY S`); `&` becomes `AND`; any
 * other run of non-alphanumerics becomes a single space. */
internal fun genreText(s: String): String = buildString {
    // This leading space and the final space() call pad both ends, so a space-padded term can
    // match a first or last word.
    append(' ')
    // Starts true so punctuation at the start of the input adds no second space.
    var prevSpace = true

    fun space() {
        // Collapses any run of separators into a single space.
        if (!prevSpace) append(' ')

        prevSpace = true
    }

    fun word(c: Char) {
        append(c.uppercaseChar())

        prevSpace = false
    }

    for (c in s) {
        // Example: `Kids & Family` becomes ` KIDS AND FAMILY `. The space before & is written, &
        // writes only `AND `, and the space after & is skipped because prevSpace is already true.
        when (c) {
            '\'',
            '\u2019', -> Unit

            '&' -> {
                space()

                append("AND ")

                // Counts the space written after AND, so a following separator is not doubled.
                prevSpace = true
            }

            else -> if (c.isLetterOrDigit()) word(c) else space()
        }
    }

    // Adds the closing pad unless the last character already wrote a space.
    space()
}

/** Genre named by a NUL-prefixed `genre:` group key; null for any other key or an unknown name. */
fun iptvGenreOfGroup(g: String): IptvGenre? {
    return if (g.startsWith("\u0000genre:")) {
        // valueOf throws for a name that matches no constant, and runCatching turns that into
        // null. Names are case-sensitive, so a `sports` suffix gives null.
        runCatching { IptvGenre.valueOf(g.removePrefix("\u0000genre:")) }.getOrNull()
    } else {
        null
    }
}

/** Leading tag such as `US | ` or `UK: `. */
internal val genreCountryTag = Regex("^\\s*[A-Z0-9]{2,4}\\s*[|:]\\s*")

/** Quality and feed-variant words in a channel name. */
internal val qualityWords = Regex(
    "\\b(?:HD|FHD|UHD|SD|4K|8K|HEVC|H265|1080P?|720P?|2160P?|60FPS|50FPS|RAW|BACKUP|VIP|EAST|WEST)\\b"
)

/** A genre group of the browser, in rule order; its group key is "\u0000genre:" + the constant's name. */
enum class IptvGenre(val label: String) {
    AdultCartoons("Adult Cartoons"), Anime("Anime"), Kids("Kids"), Documentaries("Documentaries"),
    Racing("Racing"), Sports("Sports"), News("News"), Movies("Movies"), Music("Music"),
    Lifestyle("Lifestyle"), Entertainment("Entertainment");

    // This uses the same prefix that iptvGenreOfGroup strips before calling valueOf, so every
    // constant's key round-trips. A key built under a constant's old name stops resolving after a
    // rename.
    val key: String get() = "\u0000genre:$name"
}

/** A channel's genre: its group's, else its name's, read without the country tag and quality words. */
fun iptvGenre(group: String, name: String): IptvGenre? =
    iptvGroupGenre(group) ?: genreOfText(genreText(name.replace(genreCountryTag, "")).replace(qualityWords, ""))
