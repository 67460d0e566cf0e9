/*
 * Holds a calendar date with an optional hour, a minute defaulting to 0, and an optional zone.
 */
package au.melnerix.tv

data class OdWhen(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int? = null,
    val minute: Int = 0,
    val zone: String? = null,
)
