/*
 * Records a title as watched, with an optional season and episode.
 */
package au.melnerix.tv

data class OdWatchedEntry(
    val tmdbId: Int,
    val mediaType: String,
    val season: Int?,
    val episode: Int?,
    val title: String,
    val posterPath: String?,
    val watchedAt: Long,
)
