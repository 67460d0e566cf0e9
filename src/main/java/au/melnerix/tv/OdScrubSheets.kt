package au.melnerix.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.melnerix.tv.ConfigHttp.enc
import au.melnerix.tv.OdFocus.odParseScrubManifest
import au.melnerix.tv.OdFocus.odScrubCell
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One playback's scrub sheets: download, keep on disk, decode and cut into frames.
 */
class OdScrubSheets(
    internal val key: String,
    internal val scope: CoroutineScope,
    private val root: File,
    version: MutableIntState,
) {
    internal val source = ScrubSource
    @Volatile
    internal var closed = false
    /** Bumped when frames land, so drawing re-asks the caches. */
    private val version = version
    private val dir = File(root, key)
    private val manifestFile = File(dir, "manifest.json")

    @Volatile
    internal var manifest: OdScrubManifest? = null
    /** sheet index → the url the file on disk was fetched from */
    internal val onDisk = ConcurrentHashMap<Int, String>()
    /**
     * Sheets that failed to download or decode; take never fetches them again.
     */
    private val badSheets: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())
    internal val askedAt = ConcurrentHashMap<Int, Long>()
    @Volatile
    internal var lastNearAsk = 0L
    /** Only one sheet download at a time. */
    private val downloads = Mutex()
    /** Cut frames, by cell index. */
    internal val frames = ScrubBitmapCache<Long>(16 shl 20, 1)
    /** Half-resolution whole sheets, by sheet index. */
    internal val roughSheets = ScrubBitmapCache<Int>(9 shl 20, 3)
    /** Frames cut from rough sheets, by cell index. */
    internal val roughFrames = ScrubBitmapCache<Long>(2 shl 20, 2)
    internal val kick = Channel<Unit>(Channel.CONFLATED)
    internal var cutter: Job? = null
    internal var loop: Job? = null
    /** Sheets that changed since the last cut; the cutter re-cuts only these. */
    private val recut: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())
    @Volatile
    internal var focusMs = 0L
    /** Direction and stride of scrubbing, applied to the prefetch window. */
    @Volatile
    internal var travel = 1
    /**
     * Guards decoders and wholeSheet.
     */
    internal val decodeLock = Any()
    /** Region decoders per sheet, most recently used last. */
    internal val decoders = LinkedHashMap<Int, BitmapRegionDecoder>(4, .75f, true)
    /** The one whole sheet the fallback path keeps decoded. */
    internal var wholeSheet: Pair<Int, Bitmap>? = null
    /** The positions (ms) wanted on screen right now. */
    @Volatile
    internal var lastWanted = emptyList<Long>()
    @Volatile
    internal var playing = true

    /** Some sheet is available locally. */
    var ready by mutableStateOf(false)

    /** A sheet landed on disk: tell the UI and wake the cutter. */
    suspend fun landed() {
        withContext(Dispatchers.Main) {
            ready = true
            version.intValue++
        }
        // With nothing wanted yet, want the frames around the focus.
        manifest?.let { m ->
            if (lastWanted.isEmpty()) lastWanted = (-2..4)
                .map { focusMs + it * m.intervalMs }.filter { it >= 0 }
        } ?: return
        // The channel is conflated, so several landings before the cutter runs fold into one pass.
        kick.trySend(Unit)
    }

    /** Cuts a pass each time [kick] wakes it, until closed (TileWatchCoroutine's scrub-kick branch). */
    internal suspend fun cutLoop() = TileWatchCoroutine(this, 1).invoke(scope)

    /** Takes the stored manifest, or [m] before there is one (TileWatchCoroutine's take branch). */
    internal suspend fun fetchSheets(m: OdScrubManifest) = TileWatchCoroutine(this, m, 2).invoke(scope)

    /** Loads the sheets: the stored manifest first, then the source asked around the focus ([run]). */
    internal suspend fun fetchLoop() = run(focusMs)

    /** Asks the source for the sheet at [at] (a position not yet on disk) and takes the manifest it answers. */
    internal suspend fun tile(at: Long) = wantManifest(at)

    /**
     * Decode a sheet at half resolution into [roughSheets].
     * Returns true when a new rough sheet was stored.
     */
    fun loadRough(s: Int): Boolean {
        if (!closed && s in onDisk.keys && roughSheets.get(s) == null) {
            val opts = BitmapFactory.Options().apply {
                // Half the memory of ARGB_8888.
                inPreferredConfig = Bitmap.Config.RGB_565
                inSampleSize = 2
            }
            val bmp = runCatching {
                BitmapFactory.decodeFile(File(dir, "$s.jpg").path, opts)
            }.getOrNull()
            // Checked again because closing can happen during the decode.
            if (bmp != null && !closed) {
                roughSheets.put(s, bmp)
                return true
            }
        }
        return false
    }

    /**
     * Cut the wanted frames (and a prefetch window around them) out of the
     * sheets on disk. Bails as soon as [lastWanted] is replaced.
     */
    internal suspend fun cutPass() {
        val m = manifest ?: return
        val wanted = lastWanted
        if (wanted.isEmpty()) return
        // Take the changed sheets for this pass; every early return puts them back so a later pass
        // still re-cuts them.
        val mine = recut.toSet().also { recut.removeAll(it) }
        wanted.mapNotNull { odScrubCell(it, m)?.sheet }.distinct().forEach { s ->
            if (closed || lastWanted !== wanted) { recut.addAll(mine); return }
            if (loadRough(s) && !closed) withContext(Dispatchers.Main) {
                version.intValue++
            }
        }
        // The wanted frames first, then 3..8 steps ahead and 3..4 steps behind.
        val s = wanted.first()
        // The stride is the gap between the first two wanted positions, never below the manifest
        // interval. With wanted 10000 and 12000, intervalMs 1000 and travel 1, frames go ahead to
        // 16000..26000 and behind to 4000 and 2000.
        val interval = if (wanted.size > 1) abs(wanted[1] - wanted[0])
            .let { if (it < m.intervalMs) m.intervalMs else it }
        else m.intervalMs
        val window = wanted +
            (3..8).map { s + travel * it * interval } +
            (3..4).map { s - travel * it * interval }
        for ((i, ms) in window.withIndex()) {
            if (closed || lastWanted !== wanted) { recut.addAll(mine); return }
            val c = odScrubCell(ms, m) ?: continue
            // Positions outside 0..durationMs and sheets not yet on disk give no frame.
            if (ms < 0 || ms > m.durationMs || c.sheet !in onDisk.keys) continue
            // A cached frame is skipped unless it is wanted and its sheet was re-fetched; those
            // were kept by forget, so here they are replaced with cuts from the new file.
            if (frames.get(c.index) != null && (i >= wanted.size || c.sheet !in mine)) continue
            val ink: Bitmap? = synchronized(decodeLock) {
                if (closed) return@synchronized null
                val local = File(dir, "${c.sheet}.jpg")
                val opts = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                // A region decoder decodes only the cell; the three most
                // recently used sheets keep theirs open.
                var dec = decoders[c.sheet]
                if (dec == null) {
                    dec = runCatching {
                        BitmapRegionDecoder.newInstance(local.path, false)
                    }.getOrNull()
                    if (dec != null) {
                        decoders[c.sheet] = dec
                        // The map is in access order, so the first key is the least recently used
                        // sheet; its decoder is recycled as it leaves.
                        while (decoders.size > 3) {
                            decoders.remove(decoders.keys.first())?.recycle()
                        }
                    }
                }
                if (dec != null) {
                    // Geometry outside the sheet = no frame.
                    if (c.left < 0 || c.top < 0 || c.width <= 0 || c.height <= 0
                        || c.left + c.width > dec.width || c.top + c.height > dec.height
                    ) return@synchronized null
                    val viaRegion = runCatching {
                        dec.decodeRegion(
                            Rect(c.left, c.top,
                                c.left + c.width, c.top + c.height), opts,
                        )
                    }.getOrNull()
                    if (viaRegion != null) return@synchronized viaRegion
                }
                // Fallback: decode the whole sheet once, keep it, and crop cells out of memory.
                val sheet = wholeSheet?.takeIf { it.first == c.sheet }?.second
                    ?: runCatching { BitmapFactory.decodeFile(local.path, opts) }.getOrNull()
                        ?.also {
                            wholeSheet?.second?.recycle()
                            wholeSheet = c.sheet to it
                        } ?: run { badSheets += c.sheet; return@synchronized null }
                if (c.left < 0 || c.top < 0 || c.width <= 0 || c.height <= 0
                    || c.left + c.width > sheet.width || c.top + c.height > sheet.height
                ) return@synchronized null
                runCatching {
                    Bitmap.createBitmap(sheet, c.left, c.top, c.width, c.height)
                }.getOrNull()
                    // A cached frame must never be the whole sheet itself: that one gets recycled.
                    ?.let { b -> if (b !== sheet) b else b.copy(b.config ?: Bitmap.Config.RGB_565, false) }
            }
            ink ?: continue
            frames.put(c.index, ink)
            // Show wanted frames as soon as each one is cut.
            if (i < wanted.size && !closed) withContext(Dispatchers.Main) {
                version.intValue++
            }
        }
        // Rough sheets next to the wanted ones, in the direction of travel and behind.
        val rough = ArrayList<Int>()
        wanted.mapNotNull { odScrubCell(it, m)?.sheet }.distinct().forEach { sh ->
            rough.addAll(listOf(travel + sh, sh - travel))
        }
        for (sh in rough) {
            if (closed || lastWanted !== wanted) return
            loadRough(sh)
        }
    }

    private suspend fun run(gen: Long) {
        // Keep the other playbacks' sheets under 64 MiB, least recently used first.
        root.listFiles()?.let { all ->
            val others = all.filter { it.isDirectory && it != dir }
            // Sizes count only the files directly inside each directory. The oldest directories
            // are deleted until the total is at most 64 MiB.
            var total = others.sumOf { d -> d.listFiles()?.sumOf { it.length() } ?: 0L }
            for (d in others.sortedBy { it.lastModified() }) {
                if (total <= 64L shl 20) break
                total -= d.listFiles()?.sumOf { it.length() } ?: 0L
                d.deleteRecursively()
            }
        }
        dir.mkdirs()
        // Touched so this playback counts as recently used when other playbacks trim the cache.
        dir.setLastModified(System.currentTimeMillis())
        val cached = runCatching {
            odParseScrubManifest(JSONObject(manifestFile.readText()))
        }.getOrNull()
        if (cached != null) {
            manifest = cached
            cached.sheets.indices
                .filter { File(dir, "$it.jpg").isFile }.forEach { onDisk[it] = cached.sheets[it].orEmpty() }
            if (onDisk.isNotEmpty()) landed()
            // A complete manifest with every sheet on disk needs no network at all.
            if (cached.complete && cached.sheets.indices.all { it in onDisk.keys }) return
        }
        // Ask the source, up to three tries 15 s apart.
        var fresh: OdScrubManifest? = null
        var tries = 0
        while (tries < 3) {
            if (closed) return
            val got = try {
                // A null from the source ends loading outright; only an exception counts as a
                // failed try.
                source.want(key, gen) ?: return
            } catch (_: Exception) {
                null
            }
            if (got != null) { fresh = got; break }
            delay(15_000)
            tries++
        }
        var m = fresh
        while (true) {
            if (closed || m == null) return
            take(m)
            // Polling stops once the sheets are complete or no longer being made.
            if (m.complete || !m.making) return
            // Poll sooner while sheets are still being made.
            val wait = when {
                onDisk.isEmpty() -> 4_000L
                m.sheets.any { it?.contains("?v=") == true } -> 4_000L
                else -> 15_000L
            }
            delay(wait)
            // No polling while paused.
            while (!closed && !playing) delay(1_000)
            if (closed) return
            // A failed poll reuses the current manifest, so the loop keeps going and take retries
            // the missing sheets.
            m = try {
                OnDemandClient.scrubRequest("GET", "/scrub/" + enc(key), null)
            } catch (_: Exception) {
                manifest
            }
        }
    }

    /**
     * Store the manifest and download the missing or changed sheets,
     * nearest to the focus first.
     */
    suspend fun take(mAtStart: OdScrubManifest) {
        var m = mAtStart
        manifest = m
        runCatching { manifestFile.writeText(m.toJson().toString()) }
        downloads.lock()
        try {
        while (true) {
            if (closed) return
            // Worked out again after every download, so moving the focus mid-way reorders what is
            // fetched next.
            val playhead = odScrubCell(focusMs, m)?.sheet ?: 0

            // Sheet indices ordered by distance from the playhead's sheet.
            val visibleSheets = if (m.sheets.isNotEmpty()) {
                val n = m.sheets.size
                val center = playhead.coerceIn(0, n - 1)
                var dist = 0
                val out = ArrayList<Int>(n)
                // Alternates outward from the centre. With 5 sheets and centre 3 the order is 3,
                // 4, 2, 1, 0.
                while (out.size < n) {
                    if (center + dist < n) out += center + dist
                    if (dist > 0 && center - dist >= 0) out += center - dist
                    dist++
                }
                out
            } else {
                emptyList()
            }
            // A sheet needs fetching when its url differs from the one its file came from; sheets
            // with no url and bad sheets are passed over.
            val firstBad = visibleSheets.firstOrNull { s -> m.sheets[s]?.let { it != onDisk[s] } == true && s !in badSheets }
            if (firstBad == null) return
            val idx = firstBad
            val s2 = m.sheets[idx]!!
                // Written under a temporary name and renamed, so a half-written file is never
                // taken as a sheet.
                val part = File(dir, "$idx.jpg.part")
                val dlOk = withContext(Dispatchers.IO) { download(s2, part) }
                if (dlOk) {
                    if (part.renameTo(File(dir, "$idx.jpg"))) {
                        val had = onDisk.containsKey(idx)
                        onDisk[idx] = s2
                        // The sheet was replaced, so frames and decoders from the old file must
                        // go.
                        if (had) forget(idx, m)
                        landed()
                        continue
                    }
                    part.delete()
                }
            part.delete()
            // A sheet still being made is asked for again on the next poll.
            if ("?v=" in s2) { return }
            badSheets += idx
        } } finally { downloads.unlock() }
    }

    /** Drop everything cut from sheet [s], except the frames currently wanted. */
    fun forget(s: Int, m: OdScrubManifest) {
        // Under decodeLock because the cutter uses these decoders and the whole sheet while
        // holding it.
        synchronized(decodeLock) { decoders.remove(s)?.recycle(); if (wholeSheet?.first == s) { wholeSheet?.second?.recycle(); wholeSheet = null } }
        val keep = lastWanted.mapNotNull { odScrubCell(it, m)?.index }.toSet()
        // Sheet s holds cells s*cols*rows up to, but not including, (s+1)*cols*rows. With 5 by 5
        // cells, sheet 2 is cells 50..74.
        val first = s.toLong() * (m.cols * m.rows)
        for (col in first until m.cols * m.rows + first) {
            // Wanted frames stay on screen until the cutter replaces them.
            if (col !in keep) { frames.remove(col); roughFrames.remove(col) }
        }
        roughSheets.remove(s)
        recut += s
    }
}

/**
 * The scrub sheets' bitmap caches, bounded by bytes (each bitmap counts its byteCount); [tier] tells them apart:
 * 1 cut frames, 2 frames cut from rough sheets, 3 rough sheets.
 */
class ScrubBitmapCache<K : Any>(maxSizeBytes: Int, val tier: Int) : android.util.LruCache<K, Bitmap>(maxSizeBytes) {
    override fun sizeOf(key: K, value: Bitmap): Int = value.byteCount

    operator fun set(key: K, value: Bitmap) {
        put(key, value)
    }
}

/** Downloads [url] into [to]; false when the reply is not 2xx or the transfer fails. */
private fun download(url: String, to: File): Boolean = runCatching {
    val conn = ConfigHttp.open(url, "GET", 30_000)
    try {
        if (conn.responseCode !in 200..299) return@runCatching false
        conn.inputStream.use { input -> to.outputStream().use { input.copyTo(it) } }
        true
    } finally {
        conn.disconnect()
    }
}.getOrDefault(false)
