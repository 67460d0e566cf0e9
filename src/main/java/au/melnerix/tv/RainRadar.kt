/*
 * Rain radar for the forecast's "radar" tab: RainViewer's past and nowcast frames over an Esri
 * dark-grey base map, in a 608×215 window (a 1216×430 world-pixel view at zoom 8, 256-px tiles)
 * centred on the place, and Open-Meteo's 15-minute rain turned into the same colours for the
 * outlook (RadarForecastLoader). The frame list is TvHissLambda(18), the colour scale
 * TvHissLambda(17), one frame's picture TileWatchCoroutine(…, 13) and one base-map tile the
 * bitmap loader TvShell$run$over$1$1 (9).
 */
package au.melnerix.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

object RainRadar {
    /** The view around the place, in pixels of the tiles asked for (see [tiles]). */
    private const val VIEW_W = 1216
    private const val VIEW_H = 430

    private val pool = Executors.newFixedThreadPool(6) { r -> Thread(r, "nf-radar").apply { isDaemon = true } }

    /** RainViewer's frame list: the tile [host] and its past and nowcast frames, oldest first. */
    class Frames(val host: String, val past: List<Frame>, val nowcast: List<Frame>) {
        val all: List<Frame> get() = past + nowcast
    }

    /** One radar frame: its time (unix seconds) and tile path ("/v2/radar/1700000000"). */
    class Frame(val time: Long, val path: String)

    /** Outlook rain (mm/h) on the forecast grid at [time] (unix seconds). */
    class Outlook(val time: Long, val rain: FloatArray)

    /** One map tile of the view: tile numbers and where its top-left corner falls in the view. */
    class Tile(val x: Int, val y: Int, val left: Int, val top: Int)

    /** The outlook a fraction [f] of the way from [a] to [b], time and rain both linear. */
    fun between(a: Outlook, b: Outlook, f: Float): Outlook =
        Outlook(a.time + ((b.time - a.time) * f).toLong(), FloatArray(a.rain.size) { a.rain[it] + (b.rain[it] - a.rain[it]) * f })

    /** Web-Mercator world pixel (x, y) of a place at zoom [z], 256-px tiles. */
    fun worldPx(lat: Double, lon: Double, z: Int): Pair<Double, Double> {
        val world = 256.0 * (1 shl z)
        val r = Math.toRadians(lat.coerceIn(-85.05, 85.05))
        return (lon + 180) / 360 * world to (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * world
    }

    /** The [size]-px tiles at zoom [z] covering a 1216×430 view centred on the place. */
    fun tiles(lat: Double, lon: Double, z: Int, size: Int): List<Tile> {
        val p = worldPx(lat, lon, z)
        val left0 = p.first * size / 256 - VIEW_W / 2
        val top0 = p.second * size / 256 - VIEW_H / 2
        val n = 1 shl z
        val out = ArrayList<Tile>()
        for (ty in floor(top0 / size).toInt()..floor((top0 + VIEW_H - 1) / size).toInt()) {
            if (ty < 0 || ty >= n) continue
            for (tx in floor(left0 / size).toInt()..floor((left0 + VIEW_W - 1) / size).toInt()) {
                // Across the date line the tile numbers wrap round.
                out.add(Tile(((tx % n) + n) % n, ty, (tx * size - left0).toInt(), (ty * size - top0).toInt()))
            }
        }
        return out
    }

    /** An open GET connection to [url] once it answers 2xx, else null. */
    @JvmStatic
    fun open(url: String): URLConnection? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", "Sample-Box")
        c.connectTimeout = 8_000
        c.readTimeout = 8_000
        if (c.responseCode !in 200..299) {
            c.disconnect()
            return null
        }
        return c
    }

    /** The body of [url] as text; null on any failure. */
    fun httpText(url: String): String? =
        runCatching { open(url)?.getInputStream()?.bufferedReader()?.use { it.readText() } }.getOrNull()

    /** Same as [httpText]; the outlook's grid request. */
    fun fetchText(url: String): String? = httpText(url)

    /** Fetches every url at once and decodes each; a failed one is null, in the order given. */
    fun <T> fetchAll(urls: List<String>, decode: (ByteArray) -> T?): List<T?> =
        urls.map { url ->
            pool.submit(Callable { runCatching { open(url)?.getInputStream()?.use { it.readBytes() }?.let(decode) }.getOrNull() })
        }.map { runCatching { it.get() }.getOrNull() }

    /** RainViewer's weather-maps.json: host plus radar.past and radar.nowcast; null without frames. */
    fun parseFrames(json: JSONObject): Frames? {
        val host = json.optString("host").ifBlank { return null }
        val radar = json.optJSONObject("radar") ?: return null
        fun list(key: String): List<Frame> {
            val a = radar.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).mapNotNull { i ->
                val f = a.optJSONObject(i) ?: return@mapNotNull null
                val path = f.optString("path").ifBlank { return@mapNotNull null }
                Frame(f.optLong("time"), path)
            }
        }
        val frames = Frames(host, list("past"), list("nowcast"))
        return if (frames.all.isEmpty()) null else frames
    }

    /**
     * One Esri "Canvas" layer ([layerName]) over the radar's view as a 608×215 bitmap on [bg]:
     * zoom-8 256-px tiles drawn at half size. Null when no tile loaded.
     */
    suspend fun mapLayer(lat: Double, lon: Double, layerName: String, bg: Int): Bitmap? = coroutineScope {
        val load = `TvShell$run$over$1$1`(1, this@RainRadar, RainRadar::class.java, "bitmap", "bitmap(Ljava/lang/String;)Landroid/graphics/Bitmap;", 0, 0, 9)
        val tiles = tiles(lat, lon, 8, 256)
        val images = tiles.map { t ->
            async(Dispatchers.IO) {
                load.invoke("https://services.arcgisonline.com/ArcGIS/rest/services/Canvas/$layerName/MapServer/tile/8/${t.y}/${t.x}") as Bitmap?
            }
        }.awaitAll()
        if (images.all { it == null }) return@coroutineScope null
        val bitmap = Bitmap.createBitmap(VIEW_W / 2, VIEW_H / 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(bg)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        tiles.forEachIndexed { i, t ->
            val image = images[i] ?: return@forEachIndexed
            canvas.drawBitmap(image, null, Rect(t.left / 2, t.top / 2, (t.left + 256) / 2, (t.top + 256) / 2), paint)
        }
        bitmap
    }

    /** The colour scale, (dBZ, ARGB) by rising dBZ, from TvHissLambda(17)'s colour → dBZ table. */
    private val scale: List<Pair<Int, Int>> by lazy {
        @Suppress("UNCHECKED_CAST")
        (TvHissLambda(17).invoke() as Map<Int, Int>).entries.map { it.value to it.key }.sortedBy { it.first }
    }

    /** The radar colour for a reflectivity in dBZ; transparent below the scale. */
    fun colourFor(dBZ: Float): Int = scale.lastOrNull { it.first <= dBZ }?.second ?: 0
}
