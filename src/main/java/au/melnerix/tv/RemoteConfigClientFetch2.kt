/*
 * Fetches the remote config and the latest TV version over HTTP on the IO dispatcher and parses
 * the JSON replies into RemoteConfig and UpdateInfo. Both calls take the base URL from ConfigHttp,
 * open a GET with an 8-second read timeout, and throw RemoteConfigException on any status outside
 * 200..299. The body is read only on success. The config call reports failures with the token it
 * sent, while the version call uses key-only auth and reports nothing.
 */
package au.melnerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object RemoteConfigClient {

    /**
     * GET /api/config. `tiles` is a bag of keys that may be absent.
     */
    suspend fun fetch(): RemoteConfig = withContext(Dispatchers.IO) {
        val base = ConfigHttp.baseUrl(::RemoteConfigException)
        val connection = ConfigHttp.open("${base}/api/config", "GET", readTimeoutMs = 8000)
        // Read before responseCode connects, because URLConnection.getRequestProperty throws
        // IllegalStateException once the connection is open.
        val usedToken = connection.getRequestProperty("X-Melnerix-Token")
        val status = connection.responseCode
        if (status !in 200..299) {
            // The error body may be missing, in which case report receives null.
            ConfigHttp.report(status, connection.errorStream?.bufferedReader()?.use { it.readText() }, "/api/config", usedToken)
            throw RemoteConfigException("Config fetch failed (HTTP $status)")
        }

        // A missing sites array gives an empty list, but a site without name or url makes
        // getString throw and fails the whole fetch.
        val root = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val sitesArr = root.optJSONArray("sites") ?: JSONArray()
        val sites = buildList {
            for (i in 0 until sitesArr.length()) {
                val obj = sitesArr.getJSONObject(i)
                add(
                    RemoteSite(
                        name = obj.getString("name"),
                        url = obj.getString("url"),
                        // Optional: null when absent or JSON null; otherwise passed
                        // through cleanSiteImage.
                        image = if (obj.isNull("image")) null else cleanSiteImage(obj.optString("image")),
                    ),
                )
            }
        }

        // Prefer `features` when present; fall back to `tiles`.
        val tilesObj = root.optJSONObject("features") ?: root.optJSONObject("tiles")
        // With neither features nor tiles present, the map is empty.
        val tiles = buildMap {
            if (tilesObj != null) {
                // Values that are not booleans fall back to true, so {"a": false, "b": 1} gives
                // a=false and b=true.
                for (key in tilesObj.keys()) put(key, tilesObj.optBoolean(key, true))
            }
        }

        // Optional field — absent key, explicit JSON null, or a blank value
        // all collapse to null.
        val maintenance: String? =
            if (root.isNull("maintenanceMessage")) null
            else root.optString("maintenanceMessage").takeIf { it.isNotBlank() }

        RemoteConfig(
            sites = sites,
            updatedAt = if (root.isNull("updatedAt")) null else root.optString("updatedAt", "").takeIf { it.isNotBlank() },
            tiles = tiles,
            maintenanceMessage = maintenance,
        )
    }

    /**
     * GET /api/version?platform=tv, authenticated with the key only.
     */
    suspend fun fetchLatestVersion(): UpdateInfo = withContext(Dispatchers.IO) {
        val base = ConfigHttp.baseUrl(::RemoteConfigException)
        val connection = ConfigHttp.open(
            "${base}/api/version?platform=tv",
            "GET",
            readTimeoutMs = 8000,
            configure = ConfigAuth::applyKeyOnly,
        )
        val status = connection.responseCode
        if (status !in 200..299) {
            // The error body is neither read nor reported here.
            throw RemoteConfigException("Version check failed (HTTP ${connection.responseCode})")
        }

        val root = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // A missing versionCode becomes 0, and blank or absent strings become null.
        UpdateInfo(
            root.optInt("versionCode", 0),
            root.optString("versionName", "").takeIf { it.isNotBlank() },
            root.optString("notes", "").takeIf { it.isNotBlank() },
            root.optString("apkPath", "").takeIf { it.isNotBlank() },
        )
    }
}
