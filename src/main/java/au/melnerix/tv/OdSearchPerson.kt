/*
 * Holds one person search result with the items they are known for.
 */
package au.melnerix.tv

data class OdSearchPerson(
    val id: Int,
    val name: String,
    val profilePath: String?,
    val knownFor: ArrayList<OdItem>,
    val department: String?,
)
