package au.melnerix.tv

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The backend's YouTube service for a sign-in code: the code's videos row and its YouTube
 * sign-in (MainActivityRedeemCode). Paths sit under /api/youtube, so a bare 403 is read as the
 * "youtube" feature being off (MelnerixAuth); requests carry the session (ConfigAuth).
 */
internal object YoutubeClient {
    /** The code's YouTube row; null when there is none or it can't be fetched. */
    suspend fun load(code: String): YtRow? = runCatching {
        val o = JSONObject(youtubeCall("GET", "/api/youtube?code=${ConfigHttp.enc(code)}") ?: return null)
        val arr = o.optJSONArray("videos")
        val videos = ArrayList<YtVideo>()
        for (i in 0 until (arr?.length() ?: 0)) {
            val v = arr!!.getJSONObject(i)
            videos += YtVideo(v.getString("id"), v.optString("title"), v.optString("channel"), v.optString("thumb"))
        }
        YtRow(o.optString("title", "YouTube"), videos, o.optBoolean("canSignIn"), o.optBoolean("signedIn"))
    }.getOrNull()

    /** Starts a YouTube sign-in: the code to enter and where; null when it can't be started. */
    suspend fun signInStart(code: String): YtSignIn? = runCatching {
        val o = JSONObject(youtubeCall("POST", "/api/youtube/signin?code=${ConfigHttp.enc(code)}")!!)
        YtSignIn(o.getString("code"), o.getString("url"))
    }.getOrNull()

    /** "pending", "done", "denied" or "expired". */
    suspend fun signInState(code: String): String =
        JSONObject(youtubeCall("GET", "/api/youtube/signin?code=${ConfigHttp.enc(code)}")!!).optString("state", "expired")

    suspend fun signOut(code: String) {
        youtubeCall("DELETE", "/api/youtube/signin?code=${ConfigHttp.enc(code)}")
    }
}

/**
 * The YouTube check for a gated account (MainActivity action 26): a link to approve the account,
 * then whether it is allowed; once it is, the "youtube" feature is stored as on, so tile access
 * lets YouTube open.
 */
internal object YouTubeGate {
    class Status(val allowed: Boolean)

    /** The link where the account [userId] is approved for YouTube; null when none came back. */
    suspend fun redeemCode(context: Context, userId: String): String? =
        youtubeCall("POST", "/api/youtube/gate?user=${ConfigHttp.enc(userId)}")?.let { JSONObject(it).optString("url").ifBlank { null } }

    /** Whether the signed-in account (or [userId]) may use YouTube now. */
    suspend fun check(context: Context, userId: String?): Status? {
        val body = youtubeCall("GET", "/api/youtube/gate" + (userId?.let { "?user=${ConfigHttp.enc(it)}" } ?: "")) ?: return null
        val status = Status(JSONObject(body).optBoolean("allowed"))
        if (status.allowed) {
            val features = OdFocus.features(context) ?: MelnerixFeatures.ALL.associateWith { true }
            OdFocus.saveFeatures(context, features + ("youtube" to true))
        }
        return status
    }
}

/** The reply body, or null for 204 No Content; a non-2xx reply throws IOException("HTTP n"). */
private suspend fun youtubeCall(method: String, path: String): String? = withContext(Dispatchers.IO) {
    val conn = ConfigHttp.open(ConfigHttp.baseUrl(::IOException) + path, method, 15000)
    // Read before connecting: request properties can't be read once the connection is open.
    val token: String? = conn.getRequestProperty("X-Melnerix-Token")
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
