package au.melnerix.tv

/** Resolved media sources + external subtitle tracks for one file. */
data class OdStreamSource(
    val sources: List<OdSourceCandidate>,
    val title: String,
    val subtitles: List<OdOnlineSubtitle>,
    val subtitlesPending: Boolean = false,
    val audioLanguage: String? = null,
)
