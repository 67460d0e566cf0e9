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
