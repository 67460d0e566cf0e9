package au.melnerix.tv

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Fetches subtitles and shifts them (via odShiftSrt) into a local file, so an offset change
// re-syncs the subs without re-fetching. Originals are cached per URL (at most 8); shifted files
// live under cacheDir/od_sub_shift/. A change of [generation] abandons work started before it.
internal object OdSubtitleShifter {
    val originals = ConcurrentHashMap<String, String>()
    @Volatile var generation = 0

    // null when not a single subtitle could be shifted
    suspend fun shifted(subs: List<OdOnlineSubtitle>, context: Context, offsetMs: Long): OdShiftResult? = withContext(Dispatchers.IO) {
        // An empty list yields an empty result, never null.
        if (subs.isEmpty()) return@withContext OdShiftResult(subs, emptyList<Boolean>())
        // Captured once; every later check compares against this snapshot.
        val gen = generation
        val currentContext = coroutineContext
        val dir = File(context.cacheDir, "od_sub_shift").apply { mkdirs() }
        val shiftedOk = ArrayList<Boolean>()
        val out = subs.map { sub ->
            try {
                // An existing file for this URL and offset is reused with no fetch.
                val outFile = File(dir, "${sub.url.hashCode()}_$offsetMs.srt")
                if (!outFile.exists()) {
                    val text = fetch(sub.url, gen) { currentContext.isActive }.let { odShiftSrt(offsetMs, it) }
                    currentContext.ensureActive()
                    if (gen != generation) throw IOException("subtitle cache cleared")
                    outFile.writeText(text, Charsets.UTF_8)
                    // Checked again after writing, because a clear during the write would
                    // otherwise leave a stale file.
                    if (gen != generation) {
                        outFile.delete()
                        throw IOException("subtitle cache cleared")
                    }
                }
                shiftedOk.add(true)
                sub.copy(url = Uri.fromFile(outFile).toString())
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                shiftedOk.add(false)
                sub // unshiftable -> keep the original
            }
        }
        // shiftedOk runs parallel to out, one flag per subtitle at the same index.
        if (shiftedOk.any { it }) OdShiftResult(out, shiftedOk) else null
    }

    private fun fetch(url: String, gen: Int, isActive: () -> Boolean): String {
        originals[url]?.let { return it }
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000; conn.readTimeout = 15_000
        try {
            // A non-2xx response throws, and shifted then keeps the original subtitle.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            val bytes = conn.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream(maxOf(8_192, stream.available()))
                stream.copyTo(buffer)
                buffer.toByteArray()
            }
            // The limit applies after the whole body has been read into memory.
            if (bytes.size > 4_000_000) throw IOException("subtitle too large")
            val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
            // don't cache a body fetched before the cache was cleared
            if (gen == generation && isActive()) {
                // When full, the whole cache is dropped rather than evicting one entry.
                if (originals.size >= 8) originals.clear()
                originals[url] = text
            }
            return text
        } finally {
            conn.disconnect()
        }
    }
}
