package au.melnerix.tv

/** One episode of a season. */
data class OdEpisode(
    val episodeNumber: Int,
    val name: String,
    val overview: String,
    val stillPath: String?,
    val runtimeMin: Int?,
    val airDate: String?,
)
