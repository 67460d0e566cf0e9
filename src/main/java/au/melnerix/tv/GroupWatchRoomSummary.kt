package au.melnerix.tv

/** Summary of one group-watch room. */
data class GroupWatchRoomSummary(
    val code: String,
    val createdBy: String,
    val ownerUserId: String,
    val syncEnabled: Boolean,
    val locked: Boolean,
    val item: GroupWatchItemRef?,
    val isPlaying: Boolean,
    val memberCount: Int,
    val memberNames: List<String?>,
)
