package au.melnerix.tv

import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Plan streams in use and the plan's cap; either may be unknown. */
data class IptvConnections(val active: Int?, val max: Int?)

/**
 * The backend's Live TV service. Every call carries the account token in X-Melnerix-Token and
 * runs on the IO dispatcher. Paths sit under /api/iptv and /api/epg, so a bare 403 is read as
 * the "live" feature being off (MelnerixAuth). A non-2xx reply throws IOException("HTTP n").
 */
internal object IptvClient {
    suspend fun status(token: String): IptvStatus = parseStatus(JSONObject(call("GET", "/api/iptv/status", token)!!))

    /** A fresh pairing code and the address where it is entered. */
    suspend fun link(token: String): IptvLink {
        val o = JSONObject(call("POST", "/api/iptv/link", token)!!)
        return IptvLink(o.getString("code"), o.getString("url"))
    }

    /** The linked playlist; null (204) when no playlist is linked. */
    suspend fun lineup(token: String): IptvLineup? {
        val o = JSONObject(call("GET", "/api/iptv/lineup", token) ?: return null)
        val arr = o.optJSONArray("channels") ?: JSONArray()
        val channels = ArrayList<IptvChannel>()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            channels += IptvChannel(
                id = c.getString("id"), num = c.optInt("num"), name = c.optString("name"),
                group = c.optString("group"), logo = c.str("logo"), url = c.getString("url"),
                altUrl = c.str("altUrl"), hls = c.optBoolean("hls"),
                userAgent = c.str("userAgent"), referer = c.str("referer"),
            )
        }
        return IptvLineup(o.optString("label"), o.optString("userAgent"), channels, o.int("maxConnections"))
    }

    /** Programmes per channel id between [from] and [to] (epoch seconds); [ids] limits the channels. */
    suspend fun guide(token: String, from: Long, to: Long, full: Boolean = false, ids: List<String>? = null): Map<String, List<IptvProgram>> {
        var path = "/api/epg?from=$from&to=$to"
        if (full) path += "&full=1"
        if (ids != null) path += "&ids=" + ConfigHttp.enc(ids.joinToString(","))
        val o = JSONObject(call("GET", path, token)!!)
        val out = HashMap<String, List<IptvProgram>>()
        for (id in o.keys()) {
            val arr = o.getJSONArray(id)
            out[id] = (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                val start = p.getLong("start")
                IptvProgram(start, p.getLong("end"), p.optString("title"), p.str("desc"), p.optLong("realStart", start))
            }
        }
        return out
    }

    /** Sports events on the playlist's channels. */
    suspend fun liveEvents(token: String): List<IptvLiveEvent> {
        val arr = JSONArray(call("GET", "/api/iptv/live-events", token)!!)
        return (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            IptvLiveEvent(e.getString("channelId"), e.optString("title"), e.getLong("start"),
                e.long("end"), e.optBoolean("live"), e.optString("sport"))
        }
    }

    suspend fun connections(token: String): IptvConnections {
        val o = JSONObject(call("GET", "/api/iptv/connections", token)!!)
        return IptvConnections(o.int("active"), o.int("max"))
    }

    /** Asks the server to fetch the playlist and guide again; progress shows in status().refreshing. */
    suspend fun refresh(token: String) {
        call("POST", "/api/iptv/refresh", token)
    }

    /** Removes the linked playlist. */
    suspend fun removeChannel(token: String) {
        call("DELETE", "/api/iptv/source", token)
    }

    /** Makes a standby login the active one; answers the new status. */
    suspend fun useLogin(token: String, loginId: String): IptvStatus =
        parseStatus(JSONObject(call("POST", "/api/iptv/logins/${ConfigHttp.enc(loginId)}/activate", token)!!))

    /** Called at sign-out (MainActivitySignOut), which ignores the outcome; the caller states no
     *  more, so the path is this client's: it tells the service the token is going away. */
    suspend fun linkToken(token: String) {
        call("DELETE", "/api/iptv/session", token)
    }

    private fun parseStatus(o: JSONObject): IptvStatus {
        val arr = o.optJSONArray("logins") ?: JSONArray()
        val logins = (0 until arr.length()).map { i ->
            val l = arr.getJSONObject(i)
            IptvLoginInfo(l.getString("loginId"), l.optString("label"), l.optBoolean("active"))
        }
        return IptvStatus(
            configured = o.optBoolean("configured"), label = o.str("label"),
            channelCount = o.optInt("channelCount"), updatedAt = o.long("updatedAt"),
            guideUpdatedAt = o.long("guideUpdatedAt"), expires = o.long("expires"),
            refreshing = o.optBoolean("refreshing"), error = o.str("error"),
            guideError = o.str("guideError"), maxConnections = o.int("maxConnections"), logins = logins,
        )
    }

    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifBlank { null }
    private fun JSONObject.long(k: String): Long? = if (isNull(k)) null else optLong(k)
    private fun JSONObject.int(k: String): Int? = if (isNull(k)) null else optInt(k)

    /** The reply body, or null for 204 No Content. */
    private suspend fun call(method: String, path: String, token: String): String? = withContext(Dispatchers.IO) {
        val base = ConfigHttp.baseUrl(::IOException)
        val conn = ConfigHttp.open("$base$path", method, 15000) { it.setRequestProperty("X-Melnerix-Token", token) }
        try {
            val status = conn.responseCode
            if (status !in 200..299) {
                val body = conn.errorStream?.bufferedReader()?.use { it.readText() }
                ConfigHttp.report(status, body, path, token)
                throw IOException("HTTP $status")
            }
            if (status == HttpURLConnection.HTTP_NO_CONTENT) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
