/*
 * Holds poster and wide artwork paths, each with its own flag.
 */
package au.melnerix.tv

data class OdTileArt(
    val poster: String?,
    val posterTitle: Boolean,
    val wide: String?,
    val wideTitle: Boolean,
)
