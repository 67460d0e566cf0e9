package au.melnerix.tv

/**
 * What a preview player needs to play one stream.
 */
class PreviewStream(
    val url: String,
    /** Where playback starts, in milliseconds. */
    val startMs: Long,
    val playKey: Any?,
    /** Further streams (their URLs) of the same title. */
    val alternates: List<String> = emptyList(),
    val title: String?,
    /** Optional label for the stream. */
    val label: String? = null,
    /** Original titles of [alternates]. */
    val alternateLabels: List<String?> = emptyList(),
) {
    /** Request headers for the stream; none are sent. */
    val headers: Map<String, String> = emptyMap()

    /** Called when the preview stops. */
    val onStopped: () -> Unit = {}

    /** Releases what the stream holds once its preview has stopped. */
    fun teardown() = onStopped()
}
