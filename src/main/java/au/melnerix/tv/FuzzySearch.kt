package au.melnerix.tv

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.text.Normalizer
import java.util.LinkedHashSet

/**
 * One candidate of a fuzzy merge: the [item] plus its match facts — [variant] (0 = preferred
 * variant), [rank] and the matcher's [score].
 */
class FuzzySearchMergeHit(
    @JvmField val item: Any?,
    @JvmField val variant: Int,
    @JvmField val rank: Int,
    @JvmField val score: Double,
)

/**
 * Fuzzy title matching so searches tolerate typos and missing or extra words,
 * and so results can be ranked against the query. Accent folding,
 * normalisation, edit distance and scoring.
 */
object FuzzySearch {
    private val MARKS = Regex("\\p{Mn}+")
    private val NOT_ALNUM = Regex("[^a-z0-9]+")
    private val SPACES = Regex(" +")

    // Leading articles that may be dropped from both sides when scoring, so
    // "The Foo" and "Foo" still compare as equal.
    private val ARTICLES = setOf("the", "a", "an")

    // Roman numerals mapped to digits so both forms of a numbered title match.
    private val ROMAN: Map<String, String> = mapOf(
        "ii" to "2", "iii" to "3", "iv" to "4", "v" to "5",
        "vi" to "6", "vii" to "7", "viii" to "8", "ix" to "9", "x" to "10",
    )

    // Upper bound on the number of query variants searched.
    private const val MAX_VARIANTS = 8

    fun normalize(s: String): String {
        // NFD splits "é" into "e" plus a combining mark that MARKS removes. Lowercasing must come
        // before NOT_ALNUM, which knows only a-z, or capitals would become spaces.
        val folded = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(MARKS, "")
            .lowercase()
            .replace("&", " and ")
        // "Tom & Jerry!" becomes "tom and jerry".
        return SPACES.replace(NOT_ALNUM.replace(folded, " ").trim(), " ")
    }

    fun words(str: String): List<String> =
        normalize(str).split(" ").filter { it.isNotEmpty() }.map { ROMAN[it] ?: it }

    // Levenshtein edit distance incl. adjacent transposition (Damerau-
    // restricted), so swapped letters count as one edit rather than two —
    // iterative DP, fine for short titles.
    fun distance(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                var best = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
                // Optimal string alignment: a swap counts as one edit only once, so "ab" vs "ba"
                // is 1, not 2.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    best = minOf(best, dp[i - 2][j - 2] + 1)
                }
                dp[i][j] = best
            }
        }
        return dp[a.length][b.length]
    }

    // One scoring pass between the query words and the title words; the best
    // of several similarity measures wins.
    private fun score(a: List<String>, b: List<String>): Double {
        val queryWord = a.joinToString("")
        val title = b.joinToString("")
        if (queryWord.isEmpty() || title.isEmpty()) return 0.0
        if (queryWord == title) return 1.0
        // "batman" vs "batmanbegins": whole is 1 - 6/12 = 0.5, prefix is 0.95 and containment 0.9,
        // so the result is 0.95.
        val whole = 1.0 - distance(queryWord, title).toDouble() / maxOf(queryWord.length, title.length)
        // Partial credit for a title that runs longer than the query: the
        // query is compared against the title cut to the query's length.
        val prefix = if (title.length > queryWord.length)
            (1.0 - distance(queryWord, title.take(queryWord.length)).toDouble() / queryWord.length) * 0.95
        else 0.0
        // Order-independent per-word comparison: for each query word, find its
        // best match among the title words (whole or as a prefix) and average.
        val wordWise = if (a.isEmpty()) {
            0.0
        } else {
            a.sumOf { qw ->
                b.maxOfOrNull { t ->
                    val p = t.take(maxOf(qw.length, 1))
                    maxOf(
                        1.0 - distance(qw, p).toDouble() / maxOf(qw.length, p.length),
                        1.0 - distance(qw, t).toDouble() / maxOf(qw.length, t.length),
                    )
                } ?: 0.0
            } / a.size * 0.9
        }
        // A title that contains the query verbatim (3+ characters) qualifies
        // even when the whole-string distance is poor.
        val containment = if (title.contains(queryWord) && queryWord.length >= 3) 0.9 else 0.0
        return maxOf(whole, prefix, wordWise, containment)
    }

    // Scores a title against already-split query words, once as given and
    // once with a leading article stripped from each side.
    fun score(title: String, queryWords: List<String>): Double {
        val titleWords = words(title)
        // Only lists of two or more words lose their article, so the query "the" is never emptied.
        val stripArticle = { w: List<String> ->
            if (w.size > 1 && w.first() in ARTICLES) w.drop(1) else w
        }
        return maxOf(score(stripArticle(queryWords), stripArticle(titleWords)), score(queryWords, titleWords))
    }

    fun score(query: String, title: String): Double = score(title, words(query))

    // Alternative spellings of one word: a single consonant between two vowels
    // doubled, and a doubled letter made single. Words under 4 letters get none.
    private fun respellings(word: String): List<String> {
        if (word.length < 4) return emptyList()
        val out = LinkedHashSet<String>()
        for (i in 1 until word.length - 1) {
            val c = word[i]
            // "hobit" yields "hobbit", and "coffee" yields "cofee" and "coffe". The LinkedHashSet
            // drops repeats and keeps first-found order.
            if (c.isLetter() && c !in "aeiouy" && word[i - 1] in "aeiouy" && word[i + 1] in "aeiouy") {
                out.add(word.substring(0, i + 1) + c + word.substring(i + 1))
            }
        }
        for (i in 1 until word.length) {
            if (word[i] == word[i - 1] && word[i].isLetter()) {
                out.add(word.removeRange(i, i + 1))
            }
        }
        return out.toList()
    }

    // Searches the query and a handful of looser variants of it, then merges
    // and ranks everything found together with the matching local items.
    suspend fun search(
        query: String,
        fetch: suspend (String) -> List<OdItem>,
        key: (OdItem) -> String,
        tags: (OdItem) -> String,
        local: ArrayList<OdItem>,
        include: (OdItem) -> Boolean,
    ): List<OdItem> {
        val normalized = normalize(query)
        // A query that normalises to nothing returns no results at all, not even local items.
        val variants: List<String> = if (normalized.isEmpty()) {
            emptyList()
        } else {
            val ws = normalized.split(" ")
            val out = LinkedHashSet<String>()
            // The raw query with whitespace collapsed, then the normalised one.
            out.add(query.trim().replace(Regex("\\s+"), " "))
            out.add(normalized)
            // "spider man" also searches "spiderman".
            if (ws.size > 1) out.add(ws.joinToString(""))
            val longest = ws.maxByOrNull { it.length } ?: ""

            // Up to two single-word respellings, lengthened ones first.
            val respelled = ws.withIndex()
                .sortedByDescending { it.value.length }
                .map { (index, word) -> index to respellings(word) }
            val longer = respelled.flatMap { (i, alts) -> alts.filter { it.length > ws[i].length }.map { i to it } }
            val shorter = respelled.flatMap { (i, alts) -> alts.filter { it.length < ws[i].length }.map { i to it } }
            for ((i, alt) in (longer + shorter).take(2)) {
                val swapped = ws.toMutableList()
                swapped[i] = alt
                out.add(swapped.joinToString(" "))
            }

            // The leading part of the longest word.
            if (longest.length >= 5) {
                // "avengers" (8) keeps "aven"; a 9-letter word keeps 5.
                out.add(longest.take(maxOf(4, (longest.length + 1) / 2)))
            }

            if (ws.size in 2..4) {
                // Each pair of neighbouring words joined into one.
                for (index in 0 until ws.size - 1) {
                    out.add((ws.take(index) + ("" + ws[index] + ws[index + 1]) + ws.drop(index + 2)).joinToString(" "))
                }
                // Each word of 3+ letters dropped in turn.
                for (iv in ws.withIndex().filter { it.value.length >= 3 }.sortedBy { it.value.length }) {
                    out.add((ws.take(iv.index) + ws.drop(iv.index + 1)).joinToString(" "))
                }
            }

            // The query with its last character cut off.
            if (normalized.length >= 5) {
                // Trim, because cutting a one-letter last word leaves a trailing space.
                out.add(normalized.dropLast(1).trim())
            }
            // Insertion order is priority: the cap drops the variants added last.
            out.filter { it.isNotBlank() }.take(MAX_VARIANTS)
        }
        if (variants.isEmpty()) return emptyList()
        return coroutineScope {
            val results = variants.map { v -> async { fetch(v) } }.awaitAll()
            // Results stay in variant order, so source 0 is the trimmed raw query. If any fetch
            // throws, coroutineScope cancels the others and the error propagates.
            merge(query, results, key, tags, local.filter(include))
        }
    }

    /**
     * The on-demand screen's search (OnDemandSearch): [corpus], the titles on hand, goes to [partial] ranked first;
     * then the server's results for the query and its variants are merged in, under [kids] only the ones the server
     * finds suitable for kids. Items are told apart by [id] and scored by [title].
     */
    suspend fun search(
        query: String,
        kids: () -> Boolean,
        title: (OdItem) -> String,
        id: (OdItem) -> Pair<String, Int>,
        corpus: List<OdItem>,
        partial: (List<OdItem>) -> Unit,
    ): List<OdItem> {
        val key = { item: OdItem -> id(item).let { (type, tmdbId) -> "$type:$tmdbId" } }
        partial(merge(query, emptyList(), key, title, corpus))
        val fetch: suspend (String) -> List<OdItem> = { q ->
            val found = OnDemandClient.api.search(q, 1, false)
            if (!kids()) found else OnDemandClient.kidsCheck(found.map(key)).let { ok -> found.filter { key(it) in ok } }
        }
        return search(query, fetch, key, title, ArrayList(corpus)) { true }
    }

    // Rank items by how closely they match `query`. Results of the first
    // source are always kept; all others only when they score at least 0.55.
    fun merge(
        query: String,
        sources: List<List<OdItem>>,
        key: (OdItem) -> String,
        tags: (OdItem) -> String,
        local: List<OdItem>,
    ): ArrayList<OdItem> {
        val qWords = words(query)
        class Hit(val item: OdItem, val set: Int, val idx: Int, val rel: Double)

        val best = HashMap<String, Hit>()
        sources.forEachIndexed { set, results ->
            results.forEachIndexed { idx, item ->
                val k = key(item)
                // The first occurrence of a key wins, so an earlier source or a higher position
                // replaces a later duplicate even when that duplicate would score higher.
                if (k !in best) best[k] = Hit(item, set, idx, score(item.title, qWords))
            }
        }
        local.forEachIndexed { idx, item ->
            val k = key(item)
            // Local items rank after every fetched source at equal score. With no sources,
            // sources.size is 0, so every local item passes the filter unscored.
            if (k !in best) best[k] = Hit(item, sources.size, idx, score(item.title, qWords))
        }

        // Keys are unique and each (set, idx) pair names one item, so the order is total and the
        // HashMap's iteration order never shows.
        return best.values.asSequence()
            .filter { it.set == 0 || it.rel >= 0.55 }
            .sortedWith(
                compareByDescending<Hit> { it.rel }
                    .thenBy { it.set }
                    .thenBy { it.idx },
            )
            .map { it.item }
            .toCollection(ArrayList())
    }
}
