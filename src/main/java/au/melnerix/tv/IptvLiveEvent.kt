package au.melnerix.tv

/** One sports event on a channel. */
data class IptvLiveEvent(
    val channelId: String,
    val title: String,
    val start: Long,
    /** End time, may be null. */
    val end: Long?,
    val live: Boolean,
    val sport: String
)
