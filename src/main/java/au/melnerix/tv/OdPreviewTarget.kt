package au.melnerix.tv

/**
 * A single request to open the hover preview for a title.
 *
 * [season]/[episode] identify a specific episode when set. [trailerOnly] marks a target that
 * previews only its trailer.
 */
data class OdPreviewTarget(
    val key: String,
    val tmdbId: Int,
    val mediaType: String,
    val season: Int? = null,
    val episode: Int? = null,
    val title: String,
    val year: String?,
    val overview: String?,
    val posterPath: String?,
    val backdropPath: String?,
    // Resume point in ms, if known.
    val resumeMs: Long? = null,
    val trailerOnly: Boolean = false,
) {
    /**
     * The season/episode to play: for TV a missing half defaults to 1 (S1E1), for anything
     * else both are `null`.
     */
    fun playSeasonEpisode(): Pair<Int?, Int?> =
        if (mediaType == "tv") (season ?: 1) to (episode ?: 1) else null to null
}

/** Keys of the preview targets whose clip effect is in composition now. */
internal val markedPreviewKeys: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

/** Marks [key] as having its clip in composition, or unmarks it when the effect leaves. */
internal fun mark(key: String, on: Boolean) {
    if (on) markedPreviewKeys.add(key) else markedPreviewKeys.remove(key)
}
