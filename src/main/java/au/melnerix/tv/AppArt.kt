/*
 * Loads launcher artwork for installed apps and redeems device codes against a backend, both on
 * Dispatchers.IO. load tries the leanback activity's banner, then the application banner, then the
 * icon. It rasterises the chosen drawable to a fixed longer side, measures its edge colour and
 * stores the result in the shared byte-bounded cache. redeemKey normalises the typed code and
 * posts it with device details. It turns error replies into user-facing messages, and on success
 * clears stored account preferences before handing the session to OdFocus.save.
 */
package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * App artwork for launcher tiles: the leanback banner where an app declares one,
 * otherwise its icon. Results are kept in [cache], keyed by package name.
 */
object AppArt {

    /** Long-lived, app-scoped. LruCache takes its own locks, so callers can hit it from anywhere. */
    val cache = BitmapCache(12 * 1024 * 1024)

    /**
     * Average alpha-weighted colour of the pixels sampled along the bitmap's
     * four edges; a dark fallback if nothing could be sampled.
     */
    private fun edgeColour(bitmap: Bitmap): Color {
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        fun add(x: Int, y: Int) {
            val argb = bitmap.getPixel(x, y)
            val a = (argb ushr 24) and 0xFF
            // Each channel is weighted by alpha, so transparent edge pixels add nothing to the
            // sums but still count in n, which darkens the average; for example, alpha 128 with
            // red 200 adds 200*128/255 = 100.
            r += ((argb ushr 16) and 0xFF) * a / 255
            g += ((argb ushr 8)  and 0xFF) * a / 255
            b += ( argb          and 0xFF) * a / 255
            n++
        }
        // The sampling step is a 24th of each side and at least 1, so a 480-wide bitmap is sampled
        // every 20 pixels along its top and bottom rows, and corners are sampled more than once.
        val xs = maxOf(1, bitmap.width / 24)
        val ys = maxOf(1, bitmap.height / 24)
        for (x in 0 until bitmap.width step xs) { add(x, 0); add(x, bitmap.height - 1) }
        for (y in 0 until bitmap.height step ys) { add(0, y); add(bitmap.width - 1, y) }
        if (n == 0L) return Color(0xFF14161F)
        return Color((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }

    suspend fun load(context: Context, packageName: String): AppArtwork? = withContext(Dispatchers.IO) {
        // Any exception, such as a package that is not installed, makes load return null, and
        // nothing is cached.
        val result = runCatching {
            val pm = context.packageManager
            val leanback = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(packageName)
            // Each lookup is wrapped separately, so a failing or empty leanback query still lets
            // getApplicationBanner be tried.
            val banner = runCatching {
                pm.queryIntentActivities(leanback, 0).firstOrNull()?.activityInfo?.loadBanner(pm)
            }.getOrNull() ?: runCatching { pm.getApplicationBanner(packageName) }.getOrNull()
            val drawable = banner ?: pm.getApplicationIcon(packageName)
            // Banners are scaled so their longer side is 400 px and icons to 192 px; for example,
            // a 320x180 banner gets scale 1.25 and becomes 400x225.
            val upscale = if (banner != null) 400 else 192
            val w = drawable.intrinsicWidth; val h = drawable.intrinsicHeight
            // A drawable reporting a non-positive intrinsic size is rendered as a square of the
            // target side instead.
            val source = if (w > 0 && h > 0) {
                val scale = upscale.toFloat() / maxOf(w, h)
                drawable.toBitmap(maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), Bitmap.Config.ARGB_8888)
            } else drawable.toBitmap(upscale, upscale)
            // Measured on the plain bitmap before it is wrapped for Compose.
            AppArtwork(
                image = source.asImageBitmap(),
                isBanner = banner != null,
                edge = edgeColour(source),
            )
        }.getOrNull()
        // put replaces any earlier entry for the package, and the cache evicts least recently used
        // entries once the summed byte sizes exceed 12 MiB.
        result?.let { cache.put(packageName, it) }
        result
    }

    /**
     * Redeems a typed device code at the backend and stores the returned session.
     *
     * Throws [RemoteConfigException] for a missing backend, an unexpected answer,
     * or any non-2xx response.
     */
    suspend fun redeemKey(context: Context, typed: String): MelnerixSession = withContext(Dispatchers.IO) {
        val base = "https://api.kestrel.example".trimEnd('/')
        if (base.isBlank()) throw RemoteConfigException("No config backend configured")
        // Only ASCII letters and digits survive, upper-cased, so "ab-12 cd" becomes "AB12CD".
        val code = typed.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val manufacturer = (Build.MANUFACTURER ?: "").replaceFirstChar { it.uppercase() }
        val model = Build.MODEL ?: ""
        // This avoids repeating the maker when the model already begins with it; manufacturer
        // "acme" and model "ACME X1" give "ACME X1", not "Acme ACME X1".
        val device = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"

        val body = JSONObject()
            .put("code", code)
            .put("deviceId", deviceId)
            .put("device", device.trim().ifBlank { "TV" })
            .put("model", Build.MODEL ?: "")
            .put("appVersion", "1.1")

        val conn = ConfigHttp.open("$base/api/tv/redeem", "POST", 12000, ConfigAuth::applyKeyOnly)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        // Writing the body sends the request, and reading responseCode then waits for the server's
        // answer.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }

        val status = conn.responseCode
        if (status !in 200..299) {
            val errorBody = conn.errorStream?.bufferedReader()?.use { it.readText() }
            // A missing or non-JSON error body becomes an empty object, leaving msg null and code2
            // empty, so the message falls back on the HTTP status.
            val detail = runCatching { JSONObject(errorBody ?: "") }
                .getOrNull() ?: JSONObject()
            val msg = detail.optString("error").takeIf { it.isNotBlank() }
            val code2 = detail.optString("code")
            val friendly = when {
                code2 == "ACCOUNT_PENDING" -> "Your KESTREL account is waiting for approval. Add this TV once it's approved."
                code2 == "ACCOUNT_DECLINED" -> "This KESTREL account wasn't approved."
                // An "unauthorized" message counts as no message, so 401 and 429 still get
                // status-based text, while any other non-blank error text is shown as sent.
                msg == null || msg == "unauthorized" -> when (status) {
                    429 -> "Too many tries. Wait 15 minutes, then try again."
                    401 -> "This copy of KESTREL can't reach the server. Update KESTREL, then try again."
                    else -> "Couldn't sign in (HTTP $status). Try again."
                }
                else -> msg
            }
            throw RemoteConfigException(friendly)
        }

        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val token = json.optString("token")
        // optString yields an empty string for a missing token, which also fails this prefix
        // check.
        if (!token.startsWith("mx_")) throw RemoteConfigException("The server sent back something unexpected. Try again.")

        // The session reuses the base URL and falls back to fixed defaults when the reply omits
        // userId or name.
        val session = MelnerixSession(
            serverUrl = base,
            accessToken = token,
            userId = json.optString("userId").ifBlank { "kestrel" },
            username = json.optString("name").ifBlank { "KESTREL" },
        )
        // Clear the previously stored account entries before saving the new session.
        context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).edit()
            .remove("token").remove("user_id")
            .remove("features_json").remove("status")
            .apply()
        OdFocus.save(context, session)
        session
    }
}
