/*
 * Describes one subtitle by URL, language, label, streamMatch list and forced flag.
 */
package au.melnerix.tv

data class OdOnlineSubtitle(
    val url: String,
    val language: String,
    val label: String,
    val streamMatch: List<Int>,
    val forced: Boolean,
)
