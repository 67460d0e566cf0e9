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

/** Downloads the TizenTube Cobalt APK from the latest GitHub release and keeps
 *  it only if its package name and signing certificate are the expected ones. */
suspend fun downloadTizenTube(context: Context, progress: (Int) -> Unit): File {
    val release = PM.get(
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
    val source = PM.get(assets.getJSONObject(index).getString("browser_download_url"))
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
            PM.sha256Hex(it.toByteArray()) == "378ea3935af1b95c32f6ce193f4ff7f420cdc2d7160c8c866d28d6a91042ec9a"
        } == true
    }.getOrDefault(false)
    if (!trusted) {
        // Deleted before throwing, so no unverified file stays in the cache.
        apk.delete()
        throw AvatarException("The download didn't check out as the real YouTube app, so it wasn't installed")
    }
    return apk
}

/** Current conditions for the chosen place, else the device's location, else a
 *  place looked up from the IP address. Returns the cached reading if there is
 *  one; a new reading is stored for later. */
suspend fun fetchWeatherCurrent(context: Context, unit: TempUnit): WeatherNow? {
    // A cached reading returns before any location or network work.
    Weather.cached(context, unit)?.let { return it }
    val permissions = GtvPace.PERMISSIONS
    val place = Weather.chosenPlace(context) ?: run resolve@{
        val prefs = context.getSharedPreferences("melnerix_weather", Context.MODE_PRIVATE)
        val granted = permissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            // A device place resolved within the last day is reused.
            if (System.currentTimeMillis() - prefs.getLong("device_at", 0L) < 86_400_000L) {
                runCatching {
                    // A missing entry makes JSONObject("") throw, which falls through to a fresh
                    // lookup.
                    Weather.devicePlace(JSONObject(prefs.getString("device_place", null) ?: ""))
                }.getOrNull()?.let { return@resolve it }
            }
            val manager = if (permissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
                context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            else null
            val location: Location? = manager?.let { lm ->
                val providers = runCatching { lm.getProviders(true) }.getOrDefault(emptyList())
                if (providers.isEmpty()) return@let null
                var best: Location? = null
                for (provider in providers) {
                    val candidate = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                    // Fixes more than six hours apart: the newer wins; otherwise the more accurate.
                    if (best == null || candidate != null && (
                            if (abs(best.time - candidate.time) > 21_600_000L) best.time <= candidate.time
                            else !(best.accuracy <= candidate.accuracy))
                    ) {
                        best = candidate
                    }
                }
                // A last fix older than 30 days asks once for a current one, falling back to the old fix.
                best?.takeIf { System.currentTimeMillis() - it.time < 2_592_000_000L }
                    ?: listOf("fused", "network", "gps").firstOrNull { it in providers }?.let { provider ->
                        val latch = CountDownLatch(1)
                        var current: Location? = null
                        runCatching {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // The callback runs on the main thread, so the wait below can only
                                // end early when this code is not itself running on the main
                                // thread.
                                lm.getCurrentLocation(provider, null, context.mainExecutor) {
                                    current = it
                                    latch.countDown()
                                }
                            } else {
                                @Suppress("DEPRECATION")
                                lm.requestSingleUpdate(provider, LocationListener {
                                    current = it
                                    latch.countDown()
                                }, Looper.getMainLooper())
                            }
                            // The await result is ignored: after 8 s with no fix, current stays
                            // null and the old fix is used.
                            latch.await(8000L, TimeUnit.MILLISECONDS)
                        }
                        current
                    }
                    ?: best
            }
            if (location != null) {
                val latitude = location.latitude
                val longitude = location.longitude
                val resolved = runCatching {
                    if (Geocoder.isPresent()) {
                        @Suppress("DEPRECATION")
                        val address = Geocoder(context, Locale.getDefault())
                            .getFromLocation(latitude, longitude, 1)?.firstOrNull()
                        // The most specific non-blank name wins: sub-locality, then locality, then
                        // sub-admin area.
                        val city = address?.subLocality?.takeIf { it.isNotBlank() }
                            ?: address?.locality?.takeIf { it.isNotBlank() }
                            ?: address?.subAdminArea?.takeIf { it.isNotBlank() }
                        if (address != null && city != null) WeatherPlace(
                            latitude, longitude, city,
                            address.countryCode?.takeIf { it.isNotBlank() },
                            address.adminArea?.takeIf { it.isNotBlank() }
                        ) else null
                    } else null
                }.getOrNull() ?: runCatching {
                    // Locale.US keeps '.' as the decimal mark in every locale. Three decimals
                    // round -33.86882 to "-33.869".
                    val url = "https://nominatim.openstreetmap.org/reverse?lat=" +
                        "%.3f".format(Locale.US, latitude) + "&lon=" +
                        "%.3f".format(Locale.US, longitude) +
                        "&format=jsonv2&zoom=14&addressdetails=1"
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("User-Agent", "Example-TV")
                    connection.connectTimeout = 6000
                    connection.readTimeout = 6000
                    val code = connection.responseCode
                    // A non-2xx response gives null, which leaves the bare coordinates.
                    if (code < 200 || code >= 300) null
                    else {
                        val text = connection.inputStream.bufferedReader().use { it.readText() }
                        GtvPace.parseReverse(JSONObject(text), latitude, longitude)
                    }
                }.getOrNull() ?: WeatherPlace(location.latitude, location.longitude, null, null, null)
                val city = resolved.city
                // Only a place with a city name is stored for reuse.
                if (city != null) {
                    prefs.edit().putString(
                        "device_place",
                        JSONObject().put("lat", resolved.latitude).put("lon", resolved.longitude)
                            .put("city", city).put("cc", resolved.countryCode ?: "")
                            .put("region", resolved.region ?: "").toString()
                    ).putLong("device_at", System.currentTimeMillis()).apply()
                }
                return@resolve resolved
            }
        }
        // A place looked up from the IP address within the last day is reused.
        if (System.currentTimeMillis() - prefs.getLong("place_at", 0L) < 86_400_000L) {
            runCatching {
                Weather.parsePlace(JSONObject(prefs.getString("place", null) ?: ""))
            }.getOrNull()?.let { return@resolve it }
        }
        // The services are tried in order. The first response that parses is stored raw and used.
        for (url in listOf("https://ipapi.co/json/", "https://ipwho.is/")) {
            val json = Weather.getJson(url) ?: continue
            val found = Weather.parsePlace(json) ?: continue
            prefs.edit().putString("place", json.toString())
                .putLong("place_at", System.currentTimeMillis()).apply()
            return@resolve found
        }
        null
    }
    if (place != null) {
        val pair = Weather.fetchFor(place, unit)
        if (pair != null) {
            val json = pair.first
            val now = pair.second
            val usesFahrenheit = Weather.usesFahrenheit(unit, place.countryCode)
            // Coordinates are stored as Float, so only about 7 significant digits are kept.
            context.getSharedPreferences("melnerix_weather", Context.MODE_PRIVATE).edit()
                .putString("weather_json", json.toString())
                .putBoolean("weather_f", usesFahrenheit)
                .putString("weather_place", place.city)
                .putFloat("weather_lat", place.latitude.toFloat())
                .putFloat("weather_lon", place.longitude.toFloat())
                .putString("weather_unit", unit.name)
                .putLong("weather_at", System.currentTimeMillis())
                .apply()
            return now
        }
    }
    return null
}
