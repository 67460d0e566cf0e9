package au.melnerix.tv

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** A listed site with an optional image. */
data class Site(val id: String, val name: String, val url: String, val image: String?)

// File extensions that mark a URL as a media file.
val VIDEO_FILE_EXTENSIONS = listOf(".mp4", ".m3u8", ".mkv", ".webm", ".mpd", ".mov", ".ts")
// Normalize a user-entered icon: stray whitespace trimmed; anything that isn't an
// https URL yields null.
fun cleanSiteImage(s: String?): String? {
    val v = s?.trim().orEmpty()
    return if (v.startsWith("https://", ignoreCase = true) && v.length > 8) v else null
}
// Tile name derived from a site URL: its host without a leading "www.", or the URL
// itself when no host can be parsed.
fun deriveNameFromUrl(url: String): String {
    return try {
        // A string with no parsable host gives a null host, so the raw URL is used as the name.
        Uri.parse(url).host?.removePrefix("www.") ?: url
    } catch (_: Exception) { url }
}

/** The stored sites: a JSON array under "sites" in the "melnerix_sites" prefs; none stored gives an empty list. */
fun load(context: Context): List<Site> {
    val raw = context.getSharedPreferences("melnerix_sites", Context.MODE_PRIVATE).getString("sites", null)
        ?: return emptyList()
    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        Site(o.getString("id"), o.getString("name"), o.getString("url"), o.optString("image").ifBlank { null })
    }
}

/** Replaces the stored sites with [sites]. */
fun save(context: Context, sites: List<Site>) {
    val array = JSONArray()
    for (site in sites) {
        val obj = JSONObject()
        obj.put("id", site.id)
        obj.put("name", site.name)
        obj.put("url", site.url)
        // A null image leaves its key out.
        site.image?.let { obj.put("image", it) }
        array.put(obj)
    }
    context.getSharedPreferences("melnerix_sites", Context.MODE_PRIVATE).edit().putString("sites", array.toString()).apply()
}
