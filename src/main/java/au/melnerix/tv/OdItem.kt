package au.melnerix.tv

/** A single TMDB title as listed on the home feed and in shelves. */
data class OdItem(
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val year: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val overview: String,
    val badge: String? = null,
    val releaseDate: String? = null,
    val live: Boolean = false,
    val character: String? = null,
    val section: String? = null,
)
