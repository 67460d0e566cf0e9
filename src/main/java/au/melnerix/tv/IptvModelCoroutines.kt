package au.melnerix.tv

import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import au.melnerix.tv.tv2.AvatarException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONObject

suspend fun warmRatings(context: Context) {
    val prefs = context.getSharedPreferences("melnerix_ratings", Context.MODE_PRIVATE)
    val parsed = HashMap<String, TitleRatings>()
    val stale = ArrayList<String>()
    // A prefs file that throws on read counts as empty.
    val all: Map<*, *> = runCatching { prefs.all }.getOrNull() ?: emptyMap<String, Any?>()
    for ((key, value) in all) {
        val json = value as? String
        val parsedOne = json?.let { Ratings.parse(it) }
        // A value that is not a String, or does not parse, is treated as stale.
        if (parsedOne != null) parsed[key as String] = parsedOne
        else stale += key as String
    }
    // Merge rather than replace: entries already in memory win over the stored ones.
    synchronized(Ratings.memory) {
        for ((k, v) in parsed) if (!Ratings.memory.containsKey(k)) Ratings.memory[k] = v
        Ratings.warmed = true
    }
    // Entries that don't parse are dropped from disk.
    if (stale.isNotEmpty()) {
        val e = prefs.edit()
        for (s in stale) e.remove(s)
        e.apply()
    }
}

/** GET [url], redirects followed; an answer other than 2xx throws. The caller reads and closes it. */
private fun get(url: String): HttpURLConnection {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000
    conn.readTimeout = 30_000
    conn.instanceFollowRedirects = true
    val status = conn.responseCode
    if (status !in 200..299) {
        conn.disconnect()
        throw AvatarException("The download server answered HTTP $status")
    }
    return conn
}

/** SHA-256 of [bytes] as lower-case hex. */
private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Downloads the TizenTube Cobalt APK from the latest GitHub release and keeps
 *  it only if its package name and signing certificate are the expected ones. */
suspend fun downloadTizenTube(context: Context, progress: (DownloadProgress) -> Unit): File {
    val release = get(
        "https://api.github.com/repos/sampledev/TizenTubeCobalt/releases/latest"
    ).inputStream.bufferedReader().use { JSONObject(it.readText()) }
    val assets = release.optJSONArray("assets") ?: throw AvatarException("No YouTube download found")
    val names = List(assets.length()) { assets.getJSONObject(it).optString("name") }
    // Prefer an APK named for one of this device's ABIs, then a universal one,
    // then one naming no architecture, then the first APK.
    val abis = Build.SUPPORTED_ABIS.toList().sortedBy { if ("64" in it) 0 else 1 }
    val apks = names.withIndex().filter { it.value.endsWith(".apk", ignoreCase = true) }
    // -1 means the release has no .apk asset at all.
    val index = if (apks.isEmpty()) -1 else
        abis.firstNotNullOfOrNull { abi ->
            val aliases = when (abi) {
                "x86_64" -> listOf("x86_64")
                "x86" -> listOf("x86")
                "armeabi-v7a" -> listOf("armeabi-v7a", "armv7", "arm32")
                "arm64-v8a" -> listOf("arm64-v8a", "arm64", "aarch64")
                else -> listOf(abi)
            }
            apks.firstOrNull { apk -> aliases.any { apk.value.contains(it, ignoreCase = true) } }
        }?.index
            ?: apks.firstOrNull { it.value.contains("universal", ignoreCase = true) }?.index
            ?: (apks.firstOrNull { apk ->
                listOf("arm", "x86", "aarch64").none { apk.value.contains(it, ignoreCase = true) }
            } ?: apks.first()).index
    if (index < 0) throw AvatarException("No YouTube download found")
    val source = get(assets.getJSONObject(index).getString("browser_download_url"))
    // -1 when the header is missing or not a number, which skips the length check below.
    val total = source.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
    val apk = File(context.cacheDir, "tizentube.apk")
    source.inputStream.use { input ->
        apk.outputStream().use { output -> input.copyWithProgress(output, total, progress) }
    }
    if (total > 0L && apk.length() != total) {
        // Fewer bytes than Content-Length announced: the download was truncated.
        throw AvatarException("Download was cut short - try again")
    }

    // Only an APK with the expected package name and signing certificate is kept.
    val trusted = runCatching {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            context.packageManager.getPackageArchiveInfo(
                apk.path, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
            )
        else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(
                apk.path, android.content.pm.PackageManager.GET_SIGNATURES
            )
        }
        val signers = info?.takeIf { it.packageName == "io.gh.sampledev.tizentube.cobalt" }?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                // With one signer, the rotation history is checked, so a match on any certificate
                // in its lineage is accepted.
                it.signingInfo?.let { si ->
                    if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
                }
            else {
                @Suppress("DEPRECATION")
                it.signatures
            }
        }
        // An empty signer list, or null from a wrong package name, gives false.
        signers?.any {
            sha256Hex(it.toByteArray()) == "378ea3935af1b95c32f6ce193f4ff7f420cdc2d7160c8c866d28d6a91042ec9a"
        } == true
    }.getOrDefault(false)
    if (!trusted) {
        // Deleted before throwing, so no unverified file stays in the cache.
        apk.delete()
        throw AvatarException("The download didn't check out as the real YouTube app, so it wasn't installed")
    }
    return apk
}
