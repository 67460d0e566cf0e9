package au.melnerix.tv

/** Id and label of a home tile. */
data class HomeTileInfo(
    val id: String,
    val label: String,
)
