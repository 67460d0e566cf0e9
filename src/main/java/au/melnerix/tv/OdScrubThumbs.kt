package au.melnerix.tv

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.inspector.FrameExtractor
import au.melnerix.tv.OdFocus.odScrubCell
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Scrub preview pictures for a stream. Sprite sheets from [OdScrubSheets]
 * are used when a sheet URL is given; other positions get frames pulled
 * with a FrameExtractor, cached per 10-second bucket.
 */
class OdScrubThumbs(
    private val context: Context,
    private val url: String,
    private val scope: CoroutineScope,
    sheetUrl: String?,
    resumeMs: Long,
    private val videoFormat: () -> Format?,
) {
    var closed = false
    /**
     * 48 buckets of 10 s hold about 480 s of frames.
     */
    internal val cache = LruCache<Long, Bitmap>(48)
    internal var worker: Job? = null
    private var extractor: FrameExtractor? = null
    private var wanted: List<Long> = emptyList()
    private var failures = 0
    val version = mutableIntStateOf(0)
    private var gaveUp by mutableStateOf(false)
    // sprite sheets, only when the source offers a sheet URL
    internal val sheets = sheetUrl?.takeIf { it.isNotBlank() }?.let {
        OdScrubSheets(it, scope, File(context.cacheDir, "scrub"), version).apply {
            // The loops start only once per sheet state.
            if (loop == null) {
                focusMs = resumeMs.coerceAtLeast(0L)
                loop = scope.launch(Dispatchers.IO) { fetchLoop() }
                cutter = scope.launch(Dispatchers.IO) { cutLoop() }
            }
        }
    }

    /**
     * Pictures stay showable after frames give up if the sheets are ready.
     */
    val showable: Boolean get() = !gaveUp || sheets?.ready == true

    private suspend fun pump() {
        while (!closed) {
            // Returns once every wanted bucket is cached. Bucket 7 is grabbed at 7 × 10000 =
            // 70,000 ms.
            val need = wanted.firstOrNull { cache.get(it) == null } ?: return
            val fx = extractor ?: FrameExtractor.Builder(context, MediaItem.fromUri(url))
                // the nearest sync frame is enough for a preview; frames are scaled to 216px high
                .setSeekParameters(SeekParameters.CLOSEST_SYNC)
                .setMediaCodecSelector { mimeType, secure, tunneling ->
                    MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling).filter { it.softwareOnly }
                }
                .setEffects(listOf(Presentation.createForHeight(216)))
                .build().also { extractor = it }
            val frame = withContext(Dispatchers.IO) {
                runCatching { fx.getFrame(need * 10000L).get() }.getOrNull()
            }
            // Close may have been called during the grab, so the frame is dropped rather than
            // cached.
            if (closed) return
            if (frame == null) {
                // a failed grab rebuilds the extractor; three in a row turn pictures off
                failures++
                if (failures >= 3) {
                    gaveUp = true
                    release()
                    return
                }
                // Release clears the extractor, so the next pass builds a fresh one.
                release()
                continue
            }
            // Only consecutive failures count toward the limit of three.
            failures = 0
            cache.put(need, frame.bitmap)
            version.intValue++
        }
    }

    fun want(positionsMs: List<Long>) {
        if (closed || url.isBlank()) return
        // steer the sheet pipeline first, so it keeps working when pictures are unavailable
        sheets?.let { state ->
            if (!state.closed && positionsMs.isNotEmpty()) {
                val head = positionsMs.first()
                if (head != state.focusMs) {
                    // Travel records the scrub direction: 1 is forward and -1 is back. It stays
                    // unchanged when the head has not moved.
                    state.travel = if (head > state.focusMs) 1 else -1
                }
                state.lastWanted = positionsMs
                state.focusMs = head
                state.kick.trySend(Unit)
                state.manifest?.let { m ->
                    val cell = odScrubCell(head, m) ?: return@let
                    // a sheet on disk covers the seek unless its URL still carries "?v="
                    if (cell.sheet in state.onDisk.keys &&
                        m.sheets.getOrNull(cell.sheet)?.contains("?v=") != true
                    ) return@let
                    if (!m.complete) {
                        val now = System.currentTimeMillis()
                        val asked = m.sheets.getOrNull(cell.sheet) != null
                        if (asked) {
                            // the sheet is known but not fetched yet
                            if (cell.sheet !in state.onDisk.keys) {
                                state.scope.launch(Dispatchers.IO) { state.fetchSheets(m) }
                            }
                            // Sheets that are already listed share a single 2-second throttle for
                            // tile requests.
                            if (now - state.lastNearAsk < 2000L) return@let
                            state.lastNearAsk = now
                        } else {
                            // Unlisted sheets are asked for at most once per 20 seconds each.
                            if (now - (state.askedAt[cell.sheet] ?: 0L) < 20000L) return@let
                            state.askedAt[cell.sheet] = now
                        }
                        val pos = head
                        state.scope.launch(Dispatchers.IO) { state.tile(pos) }
                    }
                }
            }
        }
        if (gaveUp) return
        val format = videoFormat() ?: return
        // frames are only pulled with software decoders; without one, rely on sheets
        val decodable = runCatching {
            val mime = format.sampleMimeType ?: return@runCatching false
            MediaCodecUtil.getDecoderInfos(mime, false, false)
                .filter { it.softwareOnly }
                .any { it.isFormatSupported(context, format) }
        }.getOrDefault(false)
        if (!decodable) {
            Log.i(
                "OdScrubThumbs",
                "no software decoder for ${format.sampleMimeType} " +
                    "${format.width}x${format.height}: sheets only",
            )
            gaveUp = true
            return
        }
        // positions whose sheet is already on disk need no frame; the rest go into 10 s buckets
        val newWanted = positionsMs.filter { pos ->
            val m = sheets?.manifest
            // A position is kept unless its cell's sheet is already on disk. It is also kept when
            // there are no sheets, no manifest or no cell.
            this.sheets == null || m == null || odScrubCell(pos, m)?.sheet !in this.sheets.onDisk.keys
        }.map { it / 10000L }.distinct()
        wanted = newWanted
        if (wanted.isEmpty()) return
        val active = worker
        // A running worker reads the new wanted list on its next pump, so no second worker is
        // started.
        if (active != null && active.isActive) return
        worker = scope.launch {
            try {
                var idleSec = 0L
                if (closed) return@launch
                pump()
                if (closed) return@launch
                delay(250)
                // release the extractor after 6 s with nothing left to fetch
                while (true) {
                    // Each idle tick adds 250 ms, so 24 ticks with every bucket cached reach 6000
                    // and end the worker. The next want starts a new one.
                    idleSec = if (wanted.any { cache.get(it) == null }) 0 else idleSec + 250
                    if (idleSec >= 6000L) {
                        release()
                        return@launch
                    }
                    if (closed) return@launch
                    pump()
                    if (closed) return@launch
                    delay(250)
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that stopping the scope is not counted as a picture
                // failure.
                throw c
            } catch (t: Throwable) {
                // any failure turns pictures off instead of crashing
                Log.w("OdScrubThumbs", "pictures stopped: $t")
                gaveUp = true
                release()
            }
        }
    }

    fun release() {
        extractor?.runCatching { close() }
        extractor = null
    }

    /** Wants the strip's spots around [positionMs], [stepMs] apart, centre first (odScrubSpots); no end is known here. */
    fun prefetch(positionMs: Long, stepMs: Long) = want(odScrubSpots(positionMs, stepMs, Long.MAX_VALUE))

    /** Stops for good: frames and sheets are let go (PremiumClipDispose's scrub-thumbs branch). */
    fun close() = PremiumClipDispose(1, this).dispose()
}
