package au.melnerix.tv

/** The film behind a trailer preview, once its own streams are found (ResolvePreview's film warm-up). */
data class OdIdentity(val tmdbId: Int, val mediaType: String, val season: Int?, val episode: Int?, val title: String)
