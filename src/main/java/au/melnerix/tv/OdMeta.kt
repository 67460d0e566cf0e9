package au.melnerix.tv

/**
 * Cached TMDB meta for a title. [typeLabel] is the prefix of the badge line;
 * [textlessPosterPath]/[textlessBackdropPath] are clean art without text. All fields optional.
 */
data class OdMeta(
    val typeLabel: String?,
    val genre: String?,
    val year: String?,
    val runtimeMin: Int?,
    val seasons: Int?,
    val certification: String?,
    val logoPath: String?,
    val textlessPosterPath: String?,
    val textlessBackdropPath: String?,
) {
    /** Constructor without the typeLabel, logo and textless art fields. */
    constructor(
        genre: String?,
        year: String?,
        runtimeMin: Int?,
        seasons: Int?,
        certification: String?,
    ) : this(null, genre, year, runtimeMin, seasons, certification, null, null, null)
}
