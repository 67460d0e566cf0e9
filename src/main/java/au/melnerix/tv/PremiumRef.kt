package au.melnerix.tv

/**
 * A browse shelf entry identified by its TMDB id and media type.
 */
data class PremiumRef(
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val posterPath: String?,
    val badge: String?,
) {
    /**
     * TMDB ids repeat across media types, so the key holds both.
     */
    val key get() = "$tmdbId:$mediaType"
}
