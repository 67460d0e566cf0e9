package au.melnerix.tv

/** What the overlay says when a channel won't play. */
data class IptvPlayError(val title: String, val body: String)
