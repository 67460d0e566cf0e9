package au.melnerix.tv

/** A scheduled sports event with its sides, details, broadcasts and venue. */
data class SportEvent(
    val id: String,
    val league: String,
    val name: String,
    val startS: Long,
    val state: String,
    val status: String,
    val sides: List<String>,
    val card: List<String> = emptyList(),
    val broadcasts: List<String> = emptyList(),
    val venue: String? = null,
)
