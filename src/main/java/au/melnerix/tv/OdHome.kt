package au.melnerix.tv

/** Home screen data: shelves, hero items, seed and recommendations position. */
data class OdHome(
    val shelves: List<OdShelf>,
    val seed: Long?,
    val hero: List<OdItem>,
    val recsAt: Int?,
)
