package au.melnerix.tv

/**
 * One playlist's channels, the User-Agent the feed was fetched with, and the
 * connection cap when one is known.
 */
data class IptvLineup(
    /** Display name of the playlist. */
    val label: String,
    val userAgent: String,
    val channels: ArrayList<IptvChannel>,
    /** The concurrent-connection cap, null when unknown. */
    val maxConnections: Int?
)
