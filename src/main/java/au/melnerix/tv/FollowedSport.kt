package au.melnerix.tv

/** One followed sport. [key] is "league:eventId". */
data class FollowedSport(
    val league: String, val eventId: String, val name: String, val startS: Long,
    val sides: List<String>, val broadcasts: List<String>,
    val firedAtMs: Long?,
) { val key: String get() = "$league:$eventId" }
