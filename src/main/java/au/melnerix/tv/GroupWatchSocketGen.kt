package au.melnerix.tv

import au.melnerix.tv.ConfigAuthErrors
import au.melnerix.tv.GroupWatchClient
import au.melnerix.tv.GroupWatchEvent
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The group-watch socket listener's generation check, once merged into media3's PositionHolder
 * (hence [position]; media3's own buildClippingProperties is left out): [position] holds the socket
 * generation this listener belongs to, and a close or failure of an older socket is ignored.
 */
class GroupWatchSocketGen : WebSocketListener {
  @JvmField
  var position: Long

  constructor() : super() {
    position = Long.MIN_VALUE
  }

  /** Leaves [position] at 0. */
  constructor(unused: Int) : super() {
    position = 0L
  }

  /**
   * A profile push: the user's whole Continue list (history_updated), My List (watchlist_updated) or
   * watched list (watched_updated) after a change from any device, read as the GET replies are.
   */
  override fun onMessage(webSocket: WebSocket, text: String) {
    val json = runCatching { JSONObject(text) }.getOrNull() ?: return
    val event = when (json.optString("type")) {
      "history_updated" -> OdSyncEvent.HistoryUpdated(OnDemandApi.watchEntries(json))
      "watchlist_updated" -> OdSyncEvent.WatchlistUpdated(OnDemandApi.watchEntries(json))
      "watched_updated" -> OdSyncEvent.WatchedUpdated(OnDemandClient.watchedEntries(json))
      else -> return
    }
    GroupWatchClient.sync.tryEmit(event)
  }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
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

  override fun onFailure(webSocket: WebSocket, e: Throwable, response: Response?) {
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
