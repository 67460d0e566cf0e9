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

/** A group key as shown where no row carries its label: built-in keys by their name. */
fun iptvKeyLabel(key: String): String = when {
    key.startsWith("\u0000genre:") -> iptvGenreOfGroup(key)?.label ?: key.removePrefix("\u0000genre:")
    key.startsWith("\u0000sport:") -> key.removePrefix("\u0000sport:")
    key.startsWith("\u0000country:") -> key.removePrefix("\u0000country:")
    key == "\u0000hidden" -> "Hidden groups"
    else -> key
}
