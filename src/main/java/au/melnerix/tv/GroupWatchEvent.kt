/*
 * Defines the closed set of events a group-watch session can report. Because the class is sealed,
 * a `when` over it can cover every case without an else branch. Each case carries only its own
 * data, such as member counts, playback state, chat text or a room list.
 */
package au.melnerix.tv

sealed class GroupWatchEvent {
    data class Joined(val room: GroupWatchRoom) : GroupWatchEvent()
    data class Error(val message: String) : GroupWatchEvent()
    data class MemberJoined(val username: String, val memberCount: Int) : GroupWatchEvent()
    data class MemberLeft(val username: String, val memberCount: Int) : GroupWatchEvent()
    data class ItemChanged(val item: GroupWatchItemRef, val by: String) : GroupWatchEvent()
    data class Correct(val isPlaying: Boolean, val positionMs: Long) : GroupWatchEvent()

    /**
     * Unlike Correct, this carries a free-form action string and who triggered the change.
     */
    data class PlaybackUpdate(
        val action: String,
        val isPlaying: Boolean,
        val positionMs: Long,
        val by: String,
    ) : GroupWatchEvent()

    data class SyncChanged(val enabled: Boolean) : GroupWatchEvent()
    data class LockedChanged(val locked: Boolean) : GroupWatchEvent()
    data class OwnerChanged(val userId: String, val username: String) : GroupWatchEvent()
    /**
     * A singleton object because it carries no data, so every Kicked is the same instance.
     */
    object Kicked : GroupWatchEvent()
    data class HostBuffering(val isBuffering: Boolean) : GroupWatchEvent()
    data class Reaction(val username: String, val emoji: String) : GroupWatchEvent()
    data class Chat(val username: String, val text: String) : GroupWatchEvent()
    data class RoomList(val rooms: List<GroupWatchRoom>) : GroupWatchEvent()
}
