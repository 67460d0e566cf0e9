/*
 * Describes an item by id, name and type; artwork and series fields may be null.
 */
package au.melnerix.tv

data class GroupWatchItemRef(
    val id: String,
    val name: String,
    val type: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val seriesName: String?,
    val episodeLabel: String?,
)
