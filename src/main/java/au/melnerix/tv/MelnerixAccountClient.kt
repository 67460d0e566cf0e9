package au.melnerix.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Best-effort refresh of account state.
 *
 * Reads /api/tv/me and persists status, features, maintenanceMessage, and username for the
 * OD screens to consult at launch. A locked account is signed out.
 */
object MelnerixAccountClient {

    suspend fun refreshMe(context: Context): Boolean {
        val prefs = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", null) ?: return false
        val token = prefs.getString("token", null) ?: return false
        val userId = prefs.getString("user_id", null) ?: return false
        val name = prefs.getString("name", null) ?: return false
        val expected = MelnerixSession(serverUrl, token, userId, name)

        val me = try {
            ConfigHttp.request("GET", "/api/tv/me", onMissing = ::RemoteConfigException)
        } catch (e: Exception) {
            return false
        }

        // The session may have changed while the request was in flight.
        val current = OdFocus.loadSession(context)
        // A null session, meaning signed out during the request, also fails this check, so the
        // response is never applied to another login.
        if (current?.accessToken != expected.accessToken) return false

        // Checked before persisting, so "locked" is never stored as a status.
        if (me.optString("status") == "locked") {
            MelnerixAuth.signedOut(context, "This MELNERIX account is locked.")
            return false
        }

        val status = me.optString("status").ifBlank { "active" }
        // Checked first because optString renders a JSON null as the text "null".
        val maintenance = if (me.isNull("maintenanceMessage")) null
            else me.optString("maintenanceMessage").trim().ifBlank { null }
        context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).edit()
            .putString("status", status)
            .putString("maintenance", maintenance)
            .apply()

        // Features come either as an object of flags or as an array of enabled names.
        val flags = me.opt("features") ?: me.optJSONObject("account")?.opt("features")
        // Names outside MelnerixFeatures.ALL are ignored and missing ones become false. With no
        // features field, saved flags stay as they were.
        val parsed = when (flags) {
            is JSONObject -> MelnerixFeatures.ALL.associateWith { flags.optBoolean(it, false) }
            is JSONArray -> {
                val set = (0 until flags.length()).map { flags.optString(it) }.toSet()
                MelnerixFeatures.ALL.associateWith { set.contains(it) }
            }
            else -> null
        }
        if (parsed != null) OdFocus.saveFeatures(context, parsed)

        val serverName = me.optString("name").ifBlank { null }
        if (serverName != null) {
            // Reloaded and rechecked because the session could have changed since the first check.
            // Saves only on an actual rename.
            val updated = OdFocus.loadSession(context)
            if (updated != null && updated.accessToken == expected.accessToken && serverName != updated.username) {
                OdFocus.save(
                    context,
                    MelnerixSession(updated.serverUrl, updated.accessToken, updated.userId, serverName)
                )
            }
        }
        return true
    }
}
