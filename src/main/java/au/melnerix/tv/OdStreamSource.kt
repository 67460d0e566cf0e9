package au.melnerix.tv

/** Resolved media sources + external subtitle tracks for one file. */
data class OdStreamSource(
    val sources: List<String>,
    val title: String,
    val subtitles: List<OdSubTrack>,
    val subtitlesPending: Boolean = false,
    val audioLanguage: String? = null,
)
