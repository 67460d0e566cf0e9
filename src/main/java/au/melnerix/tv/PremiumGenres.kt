/*
 * Holds genre settings for shelves: alias maps that turn TV and movie genre names into shared
 * labels, a skip set, the shelf order, built-in fallback genre lists, bundled display fonts and a
 * Style record for a genre's look. load requests the "tv" and "movie" lists at the same time
 * through a fetch function the caller supplies, and uses the matching built-in list whenever fetch
 * returns null.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object PremiumGenres {
    /**
     * Lowercases a name so it can match the lowercase alias and skip keys, e.g. "Sci-Fi & Fantasy"
     * becomes "sci-fi & fantasy".
     */
    private fun String.mergeKey() = lowercase()

    /**
     * Keys are lowercase TV genre names and values are labels found in ORDER, e.g. "war &
     * politics" maps to "War".
     */
    internal val TV_ALIASES = mapOf(
        "action & adventure" to "Action",
        "sci-fi & fantasy" to "Sci-Fi",
        "war & politics" to "War",
    )
    /**
     * Maps movie "science fiction" to the same "Sci-Fi" label as the TV "sci-fi & fantasy" entry.
     */
    internal val MOVIE_ALIASES = mapOf("science fiction" to "Sci-Fi")

    /** Skipped entirely */
    val SKIP = setOf("tv movie", "news", "talk", "soap", "reality")

    /** Shelf order */
    val ORDER = listOf(
        "Action", "Comedy", "Drama",
        "Thriller", "Horror", "Sci-Fi", "Crime", "Romance", "Anime",
        "Animation", "Fantasy", "Adventure", "Mystery",
        "Family", "Kids", "Documentary", "History", "War", "Music", "Western",
    )

    // Built-in genre lists per media type
    private val BUILT_IN_MOVIE = listOf(
        CatalogGenre(28, "Action"), CatalogGenre(12, "Adventure"),
        CatalogGenre(16, "Animation"), CatalogGenre(35, "Comedy"),
        CatalogGenre(80, "Crime"), CatalogGenre(99, "Documentary"),
        CatalogGenre(18, "Drama"), CatalogGenre(10751, "Family"),
        CatalogGenre(14, "Fantasy"), CatalogGenre(36, "History"),
        CatalogGenre(27, "Horror"), CatalogGenre(10402, "Music"),
        CatalogGenre(9648, "Mystery"), CatalogGenre(10749, "Romance"),
        CatalogGenre(878, "Science Fiction"), CatalogGenre(53, "Thriller"),
        CatalogGenre(10752, "War"), CatalogGenre(37, "Western"),
    )

    /**
     * Uses combined TV genres such as 10759 "Action & Adventure", whose lowercased names are
     * TV_ALIASES keys; ids like 16, 35 and 80 also appear in the movie list.
     */
    private val BUILT_IN_TV = listOf(
        CatalogGenre(10759, "Action & Adventure"), CatalogGenre(16, "Animation"),
        CatalogGenre(35, "Comedy"), CatalogGenre(80, "Crime"),
        CatalogGenre(99, "Documentary"), CatalogGenre(18, "Drama"),
        CatalogGenre(10751, "Family"), CatalogGenre(10762, "Kids"),
        CatalogGenre(9648, "Mystery"), CatalogGenre(10765, "Sci-Fi & Fantasy"),
        CatalogGenre(10768, "War & Politics"), CatalogGenre(37, "Western"),
    )

    // Display fonts bundled in res/font
    private val creepster = FontFamily(listOf(Font(R.font.genre_creepster)))
    private val bangers = FontFamily(listOf(Font(R.font.genre_bangers)))
    private val orbitron = FontFamily(listOf(Font(R.font.genre_orbitron, FontWeight.Bold)))
    private val blackOps = FontFamily(listOf(Font(R.font.genre_blackops)))
    private val typewriter = FontFamily(listOf(Font(R.font.genre_specialelite)))
    private val rye = FontFamily(listOf(Font(R.font.genre_rye)))
    private val fredoka = FontFamily(
        listOf(Font(R.font.genre_fredoka, FontWeight.SemiBold))
    )
    private val script = FontFamily(listOf(Font(R.font.genre_greatvibes)))
    private val cinzel = FontFamily(listOf(Font(R.font.genre_cinzel)))
    private val condensed = FontFamily(listOf(Font(R.font.barlow_condensed_semibold)))
    private val serif = FontFamily(listOf(Font(R.font.bodoni_moda)))

    /** Loads the TV and movie genre lists concurrently. */
    suspend fun load(fetch: suspend (String) -> List<CatalogGenre>?) = coroutineScope {
        // Only null falls back to builtIn; an empty fetched list is returned as is.
        suspend fun one(type: String, builtIn: List<CatalogGenre>): List<CatalogGenre> =
            fetch(type) ?: builtIn

        // Both async blocks start before either await, so the two fetches overlap; if one throws,
        // coroutineScope cancels the other and rethrows.
        val tv = async { one("tv", BUILT_IN_TV) }
        val movie = async { one("movie", BUILT_IN_MOVIE) }
        // The pair is always (tv, movie), in that order.
        tv.await() to movie.await()
    }

    data class Style(
        val font: FontFamily,
        val top: Color,
        val bottom: Color,
        val text: Color,
        val sizeScale: Float = 1f,
        val upper: Boolean = false,
    )
}
