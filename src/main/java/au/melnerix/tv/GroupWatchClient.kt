package au.melnerix.tv

import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * The group-watch websocket to the backend (rooms and profile pushes). Callers connect and send
 * under [lock]; a socket that fails or closes is dropped, so [socket] is null until a connect
 * succeeds again.
 */
internal object GroupWatchClient {
    val lock = Any()

    @Volatile
    var socket: WebSocket? = null

    /** Bumped when a socket is dropped, so that the listener of an older socket ([GroupWatchSocketGen.position]) is ignored. */
    var generation = 0L

    /** The session token the open socket was opened with. */
    var socketToken: String? = null

    /** The room joined on the open socket; nothing joins one yet. */
    var currentRoom: GroupWatchRoom? = null

    /** Room events (a buffer, so that the listener's tryEmit under [lock] drops none). */
    val _events = MutableSharedFlow<GroupWatchEvent>(extraBufferCapacity = 16)

    /** The profile pushes (history, My List, watched) read from the socket, for WatchSyncCollector. */
    val sync = MutableSharedFlow<OdSyncEvent>(extraBufferCapacity = 16)

    private val http by lazy { OkHttpClient() }

    /**
     * Opens the socket unless one is open, with the stored session's token as ConfigAuth sends it. The
     * path under the config backend is a guess (the first commit names no URL).
     */
    fun ensureConnected() {
        synchronized(lock) {
            if (socket != null) return
            val url = runCatching { ConfigHttp.baseUrl(::IllegalStateException) }.getOrNull() ?: return
            val token = runCatching { OdFocus.loadSession(MelnerixApplication.appContext) }.getOrNull()?.accessToken
            val request = runCatching {
                Request.Builder().url("$url/api/groupwatch/ws").apply { if (token != null) header("X-Melnerix-Token", token) }.build()
            }.getOrNull() ?: return
            socketToken = token
            socket = http.newWebSocket(request, GroupWatchSocketGen().also { it.position = generation })
        }
    }
}
