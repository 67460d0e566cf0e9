package au.melnerix.tv

/** A home shelf: a titled row of cards. */
data class OdShelf(
    val kind: String,
    val title: String,
    val items: List<OdItem>,
    val note: String? = null,
    val section: String? = null,
    val comingSoon: Boolean = false,
)
