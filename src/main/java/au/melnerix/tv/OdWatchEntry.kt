/*
 * Records a title's playback position and duration, plus when it was last watched.
 */
package au.melnerix.tv

data class OdWatchEntry(
    val tmdbId: Int,
    val mediaType: String,
    val season: Int?,
    val episode: Int?,
    val positionMs: Long,
    val durationMs: Long,
    val title: String,
    val posterPath: String?,
    val lastWatchedAt: Long,
)
