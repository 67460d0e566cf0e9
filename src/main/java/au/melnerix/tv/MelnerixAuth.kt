package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object MelnerixAuth {
    private val main = Handler(Looper.getMainLooper())
    private val _changes = MutableStateFlow(0)
    /**
     * Bumped whenever the stored account status or the stored feature grants change.
     */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /** Bumps [changes] for grants stored elsewhere: the tile access and notice from /api/config (syncAndApply). */
    fun changed() {
        _changes.value = _changes.value + 1
    }

    /**
     * Reacts to an API response. When [accessToken] is given, the response is only acted on if it
     * belongs to the stored session. A 401 SESSION_INVALID signs out; a 403 either updates the stored
     * account status (ACCOUNT_PENDING / ACCOUNT_DECLINED) or turns off the named feature and shows a toast.
     */
    fun onResponse(httpCode: Int, body: String?, path: String, accessToken: String?) {
        // If the application context can't be read at all, the response is ignored and nothing
        // changes.
        val context = try { MelnerixApplication.appContext } catch (e: Throwable) { null } ?: return
        if (accessToken != null) {
            val stored = storedSession(context)
            // A token that differs from the stored one, or any token when no session is stored,
            // marks a stale response, so it can't sign out or restrict a newer session.
            if (accessToken != stored?.accessToken) return
        }
        // A null or unparsable body becomes an empty object, so no code matches and nothing
        // happens.
        val root = try { JSONObject(body ?: "") } catch (e: Throwable) { JSONObject() }
        when {
            httpCode == 401 && root.optString("code") == "SESSION_INVALID" -> {
                // Signing out only while a session is still stored keeps repeated 401s from
                // repeating the toast and the relaunch.
                if (storedSession(context) != null) {
                    signedOut(context, "Signed out of MELNERIX. Enter a new code to sign in again.")
                }
            }
            httpCode == 403 && root.optString("code") in setOf("ACCOUNT_PENDING", "ACCOUNT_DECLINED")
                && OdFocus.loadSession(context) != null -> {
                val status = if (root.optString("code") == "ACCOUNT_PENDING") "pending" else "declined"
                val prefs = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
                // A missing status counts as "active", so the first pending or declined response
                // is always written and announced.
                val have = prefs.getString("status", null) ?: "active"
                if (have != status) {
                    prefs.edit().putString("status", status).apply()
                    _changes.value = _changes.value + 1
                }
            }
            // Either "error": "feature_off" or "code": "FEATURE_OFF" counts, in any letter case.
            httpCode == 403 && (root.optString("error").equals("feature_off", ignoreCase = true) || root.optString("code").equals("FEATURE_OFF", ignoreCase = true)) -> {
                // A name outside MelnerixFeatures.ALL is treated the same as no name.
                val named = root.optString("feature").takeIf { it.isNotBlank() }?.takeIf { it in MelnerixFeatures.ALL }
                // Without a usable feature name in the body, the request path decides which feature was refused.
                val flag = named ?: run {
                    // The query is cut and case ignored before prefix matching, e.g.
                    // "/API/Epg?day=1" becomes "/api/epg", which maps to "live".
                    val p = path.substringBefore('?').lowercase(Locale.ROOT)
                    when {
                        listOf("/api/ondemand", "/api/od", "/api/torbox", "/api/stream", "/api/title", "/api/trailer", "/api/subtitle", "/api/upnext", "/api/tmdb").any { p.startsWith(it) } -> "premium"
                        listOf("/api/iptv", "/api/epg", "/api/guide").any { p.startsWith(it) } -> "live"
                        p.startsWith("/api/retro") -> "retrotv"
                        p.startsWith("/api/youtube") -> "youtube"
                        listOf("/api/games", "/api/roms", "/api/cores").any { p.startsWith(it) } -> "arcade"
                        else -> null
                    }
                }
                if (flag != null) {
                    // With no stored grants every feature is assumed on, so only the refused one
                    // ends up off.
                    val pool = OdFocus.features(context) ?: MelnerixFeatures.ALL.associateWith { true }
                    OdFocus.saveFeatures(context, pool + (flag to false))
                }
                // Bumped even when no feature could be named, since the toast still appears.
                _changes.value = _changes.value + 1
                val label = flag?.let {
                    when(it){"premium"->"MELNERIX Premium";"live"->"MELNERIX Live";"retrotv"->"Retro TV";"youtube"->"YouTube";"arcade"->"Arcade";else->it}
                }
                val what = if (flag != null) "$label isn't on your MELNERIX account." else "That isn't on your MELNERIX account."
                // Toasts must be shown on the main thread, so this is posted and onResponse can
                // run on any thread.
                main.post { Toast.makeText(context, what, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** The stored session, or null when any of its fields is missing. */
    private fun storedSession(context: Context): MelnerixSession? {
        val prefs = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        val userId = prefs.getString("user_id", null) ?: return null
        val name = prefs.getString("name", null) ?: return null
        return MelnerixSession(serverUrl, token, userId, name)
    }

    fun signedOut(context: Context, message: String) {
        // server_url and name are kept, but storedSession returns null once token and user_id are
        // gone.
        context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).edit().remove("token").remove("user_id").remove("features_json").remove("status").apply()
        _changes.value = _changes.value + 1
        main.post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
        // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP with SINGLE_TOP
        // reuses an existing MainActivity. Start failures are ignored.
        main.post { try { context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)) } catch (e: Throwable) {} }
    }
}
