/*
 * Holds a person's profile details plus lists of their movie and TV entries.
 */
package au.melnerix.tv

data class OdPerson(
    val id: Int, val name: String, val biography: String, val birthday: String?,
    val deathday: String?, val placeOfBirth: String?, val profilePath: String?,
    val knownForDepartment: String?, val movies: List<Any>, val tv: List<Any>,
)
