package au.melnerix.tv

/**
 * Row in a group list. The flags default to false and tag to empty.
 */
data class IptvGroupRow(
    val key: String,
    val label: String,
    val count: Int,
    val indent: Boolean = false,
    val deep: Boolean = false,
    val builtIn: Boolean = false,
    val tag: String = ""
)
