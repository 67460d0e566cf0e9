/*
 * Snapshot of a room's code, owner, flags, optional current item, playback position and members.
 */
package au.melnerix.tv

data class GroupWatchRoom(
    val code: String,
    val createdBy: String,
    val ownerUserId: String,
    val syncEnabled: Boolean,
    val locked: Boolean,
    val item: GroupWatchItemRef?,
    val isPlaying: Boolean,
    val positionMs: Long,
    val members: List<GroupWatchMember>,
)
