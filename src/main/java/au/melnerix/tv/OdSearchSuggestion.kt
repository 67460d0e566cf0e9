/*
 * Holds one suggestion's label, with an optional category and person.
 */
package au.melnerix.tv

internal data class OdSearchSuggestion(
    val label: String,
    val category: OdCategory?,
    val person: OdSearchPerson? = null,
)
