package au.melnerix.tv

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The group-watch websocket to the backend (rooms and profile pushes). Callers connect and send
 * under [lock]; a socket that fails or closes is dropped, so [socket] is null until a connect
 * succeeds again.
 */
internal object GroupWatchClient {
    val lock = Any()

    @Volatile
    var socket: WebSocket? = null

    private val http by lazy { OkHttpClient() }

    /**
     * Opens the socket unless one is open. The path under the config backend is a guess (the first
     * commit names no URL).
     */
    fun ensureConnected() {
        synchronized(lock) {
            if (socket != null) return
            val url = runCatching { ConfigHttp.baseUrl(::IllegalStateException) }.getOrNull() ?: return
            val request = runCatching { Request.Builder().url("$url/api/groupwatch/ws").build() }.getOrNull() ?: return
            socket = http.newWebSocket(request, object : WebSocketListener() {
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
            })
        }
    }

    /** Forgets [webSocket] if it is still the current socket. */
    private fun drop(webSocket: WebSocket) {
        synchronized(lock) { if (socket === webSocket) socket = null }
    }
}
