package au.melnerix.tv

import org.json.JSONObject

/** The text shown for a refused backend answer (the group-watch socket's failed upgrade, GroupWatchSocketGen.onFailure). */
object ConfigAuthErrors {
    /** The body's `error` or `message` when it has one; else "Sign in again" for 401/403, else "Server error [code]". */
    fun messageFor(code: Int, body: String?): String {
        val json = runCatching { JSONObject(body ?: "") }.getOrNull()
        val said = json?.optString("message")?.takeIf { it.isNotBlank() } ?: json?.optString("error")?.takeIf { it.isNotBlank() }
        return said ?: if (code == 401 || code == 403) "Sign in again" else "Server error $code"
    }
}
