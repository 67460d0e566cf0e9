/*
 * Bundles saved ids and groups with nullable activeId and lastSmallId.
 */
package au.melnerix.tv

internal data class MvSaved(
    val ids: List<String>,
    val activeId: String?,
    val groups: List<String>,
    val lastSmallId: String?,
)

// The saved layout's lists ("mv_last"): items URL-encoded and joined with commas.
internal fun encList(items: List<String>): String = items.joinToString(",") { java.net.URLEncoder.encode(it, "UTF-8") }

internal fun decList(s: String): List<String> =
    if (s.isEmpty()) emptyList() else s.split(',').map { java.net.URLDecoder.decode(it, "UTF-8") }
