package au.melnerix.tv

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * Shared HTTP plumbing that works on a JSONObject payload/response.
 */
internal object ConfigHttp {
    /*
     * Throws `onMissing(...)` when the base URL is blank.
     */
    fun baseUrl(onMissing: (String) -> Throwable): String {
        // The trailing slash is trimmed because paths are appended directly and should start with
        // '/'.
        val base = "https://api.tvbackend.example".trimEnd('/')
        if (base.isBlank()) {
            throw onMissing("No config backend configured")
        }
        return base
    }

    /**
     * Form encoding turns spaces into '+', which suits query values.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /*
     * Opens + configures an HttpURLConnection but does NOT read or close it —
     * the caller owns the response lifecycle.
     */
    fun open(
        url: String,
        method: String,
        readTimeoutMs: Int,
        configure: (HttpURLConnection) -> Unit = ConfigAuth::apply
    ): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        configure(conn)
        // Timeouts are set after configure runs, so a configure callback cannot override them.
        conn.connectTimeout = 8000
        conn.readTimeout = readTimeoutMs
        return conn
    }

    /*
     * Only 401/403 responses are passed on to MelnerixAuth. Never throws —
     * a reporting failure must not mask the real HTTP error being thrown.
     */
    fun report(status: Int, body: String?, path: String, token: String?) {
        if (status == 401 || status == 403) {
            runCatching { MelnerixAuth.onResponse(status, body, path, token) }
        }
    }

    private fun errorMessage(status: Int, body: String?): String =
        if (body.isNullOrBlank()) "HTTP $status" else "HTTP $status: $body"

    suspend fun request(
        method: String,
        path: String,
        payload: JSONObject? = null,
        readTimeoutMs: Int = 12000,
        onMissing: (String) -> Throwable,
        onErrorMessage: (status: Int, body: String?) -> String = ::errorMessage
    ): JSONObject = withContext(Dispatchers.IO) {
        val base = baseUrl(onMissing)
        val conn = open("$base$path", method, readTimeoutMs)
        if (payload != null) {
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
        }
        // Token that was set on this request, read before the body is sent.
        val token: String? = conn.getRequestProperty("X-Melnerix-Token")
        if (payload != null) conn.outputStream.use { it.write(payload.toString().toByteArray()) }
        val status = conn.responseCode
        if (status !in 200..299) {
            // errorStream can be null, which leaves body null and the message "HTTP 404".
            val body = conn.errorStream?.bufferedReader()?.use { it.readText() }
            report(status, body, path, token)
            // HTTP failures reuse onMissing, so callers see one exception type for missing config
            // and bad status.
            throw onMissing(onErrorMessage(status, body))
        }
        // An empty or non-JSON 2xx body throws JSONException.
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }
}
