/*
 * Lists the server's ROM library and downloads single ROMs into the app cache. list() maps the
 * /api/roms JSON to RetroGame entries and drops any entry whose system key isn't in
 * RetroCatalog.SYSTEMS or whose file name is blank or holds a slash; any exception yields an empty
 * list. fetch() reuses a non-empty cached file, otherwise streams the download to a .part file and
 * renames it into place only after a size check.
 */
package au.melnerix.tv

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The ROM library listed by `/api/roms`. Best-effort: any failure yields an empty list.
 * Every file name is re-checked here (no path segments) before it could ever be used.
 */
object ServerRoms {
    suspend fun list(): List<RetroGame> =
        try {
            val json = ConfigHttp.request("GET", "/api/roms", onMissing = ::newException)
            val arr = json.optJSONArray("games") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val systemKey = o.optString("system")
                // An unknown system key skips just that entry rather than failing the whole list.
                val system = RetroCatalog.SYSTEMS.firstOrNull { it.key == systemKey } ?: return@mapNotNull null
                val file = o.optString("file")
                // A slash would let the name add path segments to the cache path that fetch
                // builds.
                if (file.isBlank() || '/' in file) return@mapNotNull null
                RetroGame(
                    system = system,
                    title = o.optString("title").ifBlank { file.substringBeforeLast('.') },
                    fileName = file,
                    cover = o.optString("cover").takeIf { c -> c.isNotBlank() && c != "null" && '/' !in c },
                    synced = true
                )
            }
        } catch (e: Exception) {
            emptyList()
        }

    private fun newException(message: String): IOException = IOException(message)

    /**
     * Download a library ROM into the app's cache dir. An already-cached file is reused.
     * Fetch failures throw.
     */
    suspend fun fetch(context: Context, system: String, file: String): File =
        withContext(Dispatchers.IO) {
            val dest = File(context.cacheDir, "roms/$system/$file")
            // A non-empty file counts as complete, since only size-checked downloads get renamed
            // to dest.
            if (dest.isFile && dest.length() > 0) return@withContext dest
            // Trailing slashes are trimmed so the appended path has a single slash; a blank base
            // throws before any connection opens.
            val base = "https://api.example".trimEnd('/').ifBlank { throw IOException("No config backend configured") }
            val url = base + "/api/roms/file" +
                "?system=" + ConfigHttp.enc(system) +
                "&file=" + ConfigHttp.enc(file)
            val conn = ConfigHttp.open(url, "GET", 30000)
            try {
                if (conn.responseCode !in 200..299)
                    throw IOException("Couldn't download the game (HTTP ${conn.responseCode})")
                dest.parentFile?.mkdirs()
                // Writing to a separate .part file means a partial download never passes the cache
                // check above.
                val part = File(dest.path + ".part")
                // -1 when the header is missing or not a number, which turns off the length check.
                val total = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                // An empty or truncated download is discarded
                if (part.length() == 0L || (total > 0 && part.length() != total)) {
                    part.delete()
                    throw IOException("Couldn't download the game")
                }
                if (!part.renameTo(dest)) throw IOException("Couldn't save the game")
                dest
            } finally {
                conn.disconnect()
            }
        }
}
