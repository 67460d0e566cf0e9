package au.melnerix.tv

/** Which title or episode manage mode is acting on. */
data class OdManageTarget(
    val tmdbId: Int,
    val mediaType: String,
    val season: Int?,
    val episode: Int?,
    val title: String,
    val posterPath: String?,
)
