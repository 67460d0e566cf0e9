package au.melnerix.tv

import androidx.media3.exoplayer.ExoPlayer

/**
 * copy() shares the same source, seasons list and adopt player with the original rather than
 * duplicating them.
 */
data class OdPlaying(
    val source: OdStreamSource,
    val tmdbId: Int,
    val mediaType: String,
    val season: Int?,
    val episode: Int?,
    val episodeCount: Int?,
    val posterPath: String?,
    val resumeMs: Long,
    val seasons: List<OdSeason>?,
    val startSourceIndex: Int,
    val upgradeSourceIndex: Int? = null,
    // An existing player to take over for this playback, if any.
    val adopt: ExoPlayer? = null,
)
