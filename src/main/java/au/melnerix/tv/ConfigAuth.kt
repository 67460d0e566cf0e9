package au.melnerix.tv

import java.net.HttpURLConnection

/**
 * Request headers for the backend. Every request names the device and app version
 * (TvHissLambda id 2); requests made for the signed-in account add its X-Melnerix-Token.
 * An app-key header of its own is not in the sources, and the backend stand-in checks none.
 */
object ConfigAuth {
    /** X-Melnerix-Device and X-Melnerix-App-Version, built once. */
    @Suppress("UNCHECKED_CAST")
    private val deviceHeaders: Map<String, String> by lazy { TvHissLambda(2).invoke() as Map<String, String> }

    /** The app's own headers without the session token: redeem, version check, crash reports. */
    @JvmStatic
    fun applyKeyOnly(conn: HttpURLConnection) {
        for ((name, value) in deviceHeaders) conn.setRequestProperty(name, value)
    }

    /** [applyKeyOnly] plus the stored session's token; without a stored session, no token. */
    @JvmStatic
    fun apply(conn: HttpURLConnection) {
        applyKeyOnly(conn)
        val session = runCatching { OdFocus.loadSession(MelnerixApplication.appContext) }.getOrNull()
        if (session != null) conn.setRequestProperty("X-Melnerix-Token", session.accessToken)
    }
}
