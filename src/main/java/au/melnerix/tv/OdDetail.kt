package au.melnerix.tv

// Everything shown on a detail/title page.
data class OdDetail(
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val year: String?,
    val runtimeMin: Int?,
    val posterPath: String?,
    val backdropPath: String?,
    val overview: String,
    val seasons: List<OdSeason>?,     // TV only
    val genres: List<String>,
    val cast: List<OdCastMember>,
    val inCinemas: Boolean,
    val directors: List<Director>,
    val originalLanguage: String?,
    val upcoming: OdUpcoming?,
    val certification: String?,
    val logoPath: String?,            // transparent title logo
    val textlessPosterPath: String?,
    val textlessBackdropPath: String?,
    val releaseDate: String?
)

/** A director credited on a title page. */
data class Director(val id: Int, val name: String)
