package au.melnerix.tv

import androidx.media3.common.MediaItem
import au.melnerix.tv.ConfigAuthErrors
import au.melnerix.tv.GroupWatchClient
import au.melnerix.tv.GroupWatchEvent
import okhttp3.Response
import okhttp3.internal.ws.RealWebSocket

/**
 * The group-watch socket listener's generation check, once merged into media3's PositionHolder
 * (hence [position] and [buildClippingProperties]): [position] holds the socket generation this
 * listener belongs to, and a close or failure of an older socket is ignored.
 */
class GroupWatchSocketGen {
  @JvmField
  var position: Long

  constructor() {
    position = Long.MIN_VALUE
  }

  /** Leaves [position] at 0. */
  constructor(unused: Int) {
    position = 0L
  }

  fun buildClippingProperties(): MediaItem.ClippingProperties {
    return MediaItem.ClippingProperties(this)
  }

  fun onClosed(reason: String?, webSocket: RealWebSocket) {
    val lock = GroupWatchClient.lock
    synchronized(lock) {
      val generation = GroupWatchClient.generation
      if (position != generation) {
        return
      }
      val nextGeneration = generation + 1
      GroupWatchClient.generation = nextGeneration
      GroupWatchClient.socket = null
      GroupWatchClient.socketToken = null
      GroupWatchClient.currentRoom = null
      GroupWatchClient._events.tryEmit(GroupWatchEvent.Kicked)
    }
  }

  fun onFailure(socket: RealWebSocket?, e: Exception?, response: Response?) {
    val errorMessage = response?.let {
      val body = try {
        it.body?.string()
      } catch (ignored: Exception) {
        null
      }
      ConfigAuthErrors.messageFor(it.code, body)
    }
    val lock = GroupWatchClient.lock
    synchronized(lock) {
      val generation = GroupWatchClient.generation
      if (position != generation) {
        return
      }
      val nextGeneration = generation + 1
      GroupWatchClient.generation = nextGeneration
      GroupWatchClient.socket = null
      GroupWatchClient.socketToken = null
      GroupWatchClient.currentRoom = null
      if (errorMessage != null) {
        GroupWatchClient._events.tryEmit(GroupWatchEvent.Error(errorMessage))
      }
      GroupWatchClient._events.tryEmit(GroupWatchEvent.Kicked)
    }
  }
}
