package au.melnerix.tv

/** Ratings and metadata for one title. */
data class TitleRatings(
    val imdb: String? = null,
    val rottenTomatoes: Int? = null,
    val anilist: Int? = null,
    val genres: List<String> = emptyList(),
    val rated: String? = null,
    val runtime: String? = null,
)
