/*
 * Describes one sports league and its schedule lookup settings.
 */
package au.melnerix.tv

data class SportLeague(
    val id: String,
    val label: String,
    val path: String,
    val daysAhead: Int,
    val ranged: Boolean,
    val keywords: List<String>,
    val raceTypes: Set<String>,
)
