/*
 * Runs a foreground service that waits on TCP port 8717 for a pairing token and stores it.
 * onStartCommand posts the notification, enters the foreground and opens the server socket once,
 * then hands the socket to a background thread running listen. listen accepts either a bare line
 * or an HTTP request: a browser's GET gets the form page, and a POST's code field becomes the
 * token. Once saveConfigToken commits the token, the client gets "ok", the service stops itself,
 * and onDestroy closes the socket, which ends the accept loop.
 */
package au.melnerix.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import java.io.InputStreamReader
import java.net.ServerSocket

/** Foreground listener for phone pairing while the app is closed. */
class PhonePairingService : Service() {
    private var server: ServerSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8, so older versions use the builder
        // without a channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = createPairingChannel()
            manager.createNotificationChannel(channel)
            Notification.Builder(this, channel.id)
        } else {
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("VANTEL is waiting for your pairing code")
            .build()
        // A failure in startForeground is swallowed, so the listener still starts.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(71, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
            } else {
                startForeground(71, notification)
            }
        }

        // The null check keeps a repeated start command from binding the same port a second time.
        if (server == null) {
            // If the port can't be bound, the service stops and no thread is started.
            runCatching { server = ServerSocket(8717) }.onFailure { stopSelf() }
            server?.let { socket -> Thread { listen(socket) }.start() }
        }
        return START_NOT_STICKY
    }

    /** The pairing notification's channel, "Setting up" at low importance (Android 8 and later). */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createPairingChannel() =
        NotificationChannel("phone_pairing", "Setting up", NotificationManager.IMPORTANCE_LOW)

    override fun onDestroy() {
        runCatching { server?.close() }
        server = null
        super.onDestroy()
    }

    /** Accepts pairing connections until a client sends a token that is accepted. */
    private fun listen(socket: ServerSocket) {
        while (!socket.isClosed) {
            // Errors from one client are caught here, so the loop goes on; once the socket is
            // closed, accept throws and the isClosed check then exits.
            runCatching {
                socket.accept().use { client ->
                    val reader = InputStreamReader(client.getInputStream(), Charsets.UTF_8).buffered()
                    var token = reader.readLine().orEmpty().trim(' ', '\r', '\n')
                    // A phone's browser sends HTTP: GET gets the page, its form POSTs code=<six digits>, the token.
                    val http = token.endsWith(" HTTP/1.1") || token.endsWith(" HTTP/1.0")
                    if (http) {
                        val head = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                        val length = head.firstNotNullOfOrNull { it.takeIf { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toIntOrNull() } ?: 0
                        // Reads until Content-Length chars have arrived or read returns nothing
                        // more; with no such header the body is empty.
                        val body = CharArray(length).also { var n = 0; while (n < length) n += reader.read(it, n, length - n).takeIf { r -> r > 0 } ?: break }
                        // For a body of "code=123456&x=1" the token is "123456"; a GET gives an
                        // empty token.
                        token = if (token.startsWith("POST ")) String(body).substringAfter("code=", "").substringBefore('&').trim() else ""
                        if (token.isEmpty()) return@use client.getOutputStream().write((OK + "text/html\r\n\r\n" + PAGE).toByteArray())
                    }
                    // A refused or unsaved token gets no reply, and the loop waits for the next
                    // connection.
                    if (!saveConfigToken(this, token)) return@use
                    client.getOutputStream().write(((if (http) OK + "text/plain\r\n\r\n" else "") + "ok\n").toByteArray())
                    stopSelf()
                }
            }
        }
    }

    private companion object {
        const val OK = "HTTP/1.0 200 OK\r\nContent-Type: "
        /** The page a phone opens at http://<tv-ip>:8717: the Wireless-debugging pairing code's six digits. */
        const val PAGE = "<!doctype html><meta name=viewport content=\"width=device-width\"><title>Pair with MELNERIX</title>" +
            "<form method=post><p>Type the six-digit code shown on the TV</p><input name=code inputmode=numeric " +
            "maxlength=6 autofocus> <button>Pair</button></form>"
    }
}

/** Keeps a paired phone's config token in the remote-config prefs; a blank line is refused. */
fun saveConfigToken(context: Context, token: String): Boolean {
    // commit writes synchronously and returns whether it succeeded, which decides whether listen
    // stops the service.
    if (token.isEmpty()) return false
    return context.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE)
        .edit().putString("config_token", token).commit()
}
