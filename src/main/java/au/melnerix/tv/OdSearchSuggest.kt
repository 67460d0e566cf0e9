package au.melnerix.tv

import java.util.Locale

/**
 * Pure helper backing the smart-search suggestion bar. Returns up to 6
 * distinct, clean labels: first the common word-prefix stems shared by titles
 * that start with the query, then the titles themselves ordered by a ladder:
 *   pass 1 — titles that START WITH the query (a leading the/a/an is ignored);
 *   pass 2 — titles that CONTAIN it at a word start mid-title;
 *   pass 3 — fuzzy (≈0.75+) fallback so small typos still surface titles.
 *
 * Result-words are NEVER mashed together. Stems that would end on a filler
 * (the/a/an/and/of/…) are trimmed back.
 */

private val SUGGEST_FILLER = setOf(
    "the", "a", "an", "and", "of", "in", "on", "to", "&", "-", "–", "part", "vs", "vs.",
)

fun odSearchSuggestions(query: String, raw: List<String>): List<String> {
    val norm = FuzzySearch.normalize(query)
    // A blank or punctuation-only query yields nothing; otherwise every title would match the
    // empty prefix.
    if (norm.isEmpty()) return emptyList()
    val qtoks = norm.split(" ")

    // Duplicates are judged on the normalized form, and the first spelling in raw order is kept.
    val distinct = raw.filter { it.isNotBlank() }.distinctBy { FuzzySearch.normalize(it) }

    // Three-pass ladder, tagged by priority so the bar DEGRADES gracefully
    // (best → acceptable → fuzzy) instead of collapsing to one set.
    fun band(r: String): Int? {
        val nr = FuzzySearch.normalize(r)
        // Lets "matrix" match "the matrix" in band 0.
        val stripped = nr.removePrefix("the ").removePrefix("a ").removePrefix("an ")
        return when {
            nr.startsWith(norm) || stripped.startsWith(norm) -> 0
            (" $nr").contains(" $norm") -> 1
            FuzzySearch.score(query, r) >= 0.75 -> 2
            else -> null
        }
    }

    // Common word-prefix stems. Each title that starts with the query is
    // extended word by word past the query while at least one other such title
    // shares the prefix; a prefix ending on a ":" shelf header is taken as is.
    val prefixed = distinct.filter { band(it) == 0 }
    val stems = LinkedHashMap<String, String>()
    for (r in prefixed) {
        val rToks = r.split(" ").filter { it.isNotEmpty() }
        val stem = run {
            var best: String? = null
            // Starts at the query's word count, so a stem always reaches past the query.
            var end = qtoks.size
            while (end < rToks.size) {
                val cand = rToks.take(end).joinToString(" ")
                    .trimEnd(':', '-', '\u2013', ',', '.', '!', '?', ' ')
                val ncand = FuzzySearch.normalize(cand)
                // A candidate no longer than the query, or a bare article, is not a stem yet; take
                // one more word.
                if (ncand.length <= norm.length || ncand in setOf("the", "a", "an")) {
                    end++
                    continue
                }
                val support = prefixed.count {
                    it != r && (FuzzySearch.normalize(it).let { nx ->
                        nx == ncand || nx.startsWith("$ncand ")
                    })
                }
                // Stop once no other prefixed title shares this prefix; best keeps the last shared
                // one.
                if (support < 1) break
                if (rToks[end - 1].endsWith(":")) return@run cand
                best = cand
                end++
            }
            best
        }
        val label = stem?.let { st ->
            st.split(" ")
                .dropLastWhile { it.lowercase(Locale.ROOT) in SUGGEST_FILLER && it.length < st.length }
                .joinToString(" ")
                .trimEnd(':', '-', '\u2013', ',', ' ')
                .takeIf { FuzzySearch.normalize(it).length >= norm.length }
        }
        if (label != null) {
            val key = FuzzySearch.normalize(label)
            if (key !in stems) stems[key] = label
        }
    }

    // sortedBy is stable, so titles keep raw order within each band.
    val ranked = distinct.mapNotNull { r -> band(r)?.let { it to r } }
        .sortedBy { it.first }.map { it.second }

    // Stems come first, a title equal to a stem is dropped, and the result is capped at 6.
    return (stems.values.toList() + ranked)
        .distinctBy { FuzzySearch.normalize(it) }
        .take(6)
}
