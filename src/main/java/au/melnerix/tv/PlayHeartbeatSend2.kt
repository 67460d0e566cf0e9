package au.melnerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST one activity phase to /api/activity; a non-2xx reply is reported with its error body. */
suspend fun postActivity(kind: String, playing: Boolean, title: String?, start: Boolean = false): Result<Unit> = runCatching {
    val body = JSONObject().put("kind", kind).put("playing", playing)
    if (title != null) body.put("title", title)
    if (start) body.put("start", true)
    val base = ConfigHttp.baseUrl(::IllegalStateException)
    if (base.isBlank()) return@runCatching
    val conn = ConfigHttp.open("$base/api/activity", "POST", 8_000)
    try {
        conn.setRequestProperty("Content-Type", "application/json")
        val tok = conn.getRequestProperty("X-Melnerix-Token")
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        if (code !in 200..299) {
            val err = conn.errorStream?.bufferedReader()?.use { it.readText() }
            ConfigHttp.report(code, err, "/api/activity", tok)
        }
    } finally {
        conn.disconnect()
    }
}

/** Reports what the [kind] tile ("live", "retro") is showing; [start] marks the first report of a watch. */
suspend fun send(kind: String, title: String?, playing: Boolean, start: Boolean) {
    withContext(Dispatchers.IO) { postActivity(kind, playing, title, start) }
}

/** Reports that the [kind] tile is no longer being watched. */
suspend fun clear(kind: String) = send(kind, null, false, false)

/** Infinite scroll: extend once the focused row nears the loaded end. */
fun maybeNotify(pos: GridPos, cols: ArrayList<*>, more: Boolean, loading: Boolean, loadMore: () -> Unit) {
    if (more && !loading && pos.row >= cols.size - 2) loadMore()
}
