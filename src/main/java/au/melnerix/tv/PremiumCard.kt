/*
 * Holds the display data for one card: title, media type, artwork choice and optional progress,
 * plus episode, countdown, date, live and remind fields, which default to null or false.
 */
package au.melnerix.tv

data class PremiumCard(
    val title: String,
    val mediaType: String,
    val year: String?,
    val overview: String?,
    val art: String?,
    val artIsPoster: Boolean,
    val label: String?,
    val badge: String?,
    val progress: Float?,
    val poster: String?,
    val tmdbId: Int?,
    val season: Int? = null,
    val episode: Int? = null,
    val remainingMs: Long? = null,
    val dateLabel: String? = null,
    val wideDate: String? = null,
    val live: Boolean = false,
    val remind: Boolean? = null,
)
