package au.melnerix.tv

import android.net.Uri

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
