package au.melnerix.tv

import android.graphics.Bitmap

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import org.json.JSONArray

import kotlin.math.log10
import kotlin.math.pow

/** Dark-grey base map at the radar's location, or null if the tiles couldn't be fetched. */
internal suspend fun RadarForecastLoader_baseMapBitmap(s: RadarState): ImageBitmap? =
    RainRadar.mapLayer(s.lat, s.lon, "World_Dark_Gray_Base", 0xFF2A2B2E.toInt())?.asImageBitmap()

/** Dark-grey reference layer (names, streets, borders) on a transparent background, or null on failure. */
internal suspend fun RadarForecastLoader_referenceMapBitmap(s: RadarState): ImageBitmap? =
    RainRadar.mapLayer(s.lat, s.lon, "World_Dark_Gray_Reference", 0x00000000)?.asImageBitmap()

/**
 * Builds the forecast reel for this location from Open-Meteo's 15-minute precipitation on a 10x24
 * grid around it, coloured by the radar scheme. Returns an empty list on any failure.
 */
internal suspend fun RadarForecastLoader_forecastFrames(s: RadarState): List<Pair<Long, Bitmap>> {
    val lat = s.lat
    val lon = s.lon
    // Unix seconds, comparable with the unixtime step timestamps requested below.
    val nowS = System.currentTimeMillis() / 1000
    val COLS = 24
    val H = 10
    // Latitude/longitude of every cell centre of the grid, laid out in zoom-8 world pixels.
    fun llAround() = (0 until H).flatMap { r ->
        (0 until COLS).map { c ->
            val p = RainRadar.worldPx(lat, lon, 8)
            // The grid spans 1216x430 zoom-8 world pixels centred on the location; 608 and 215 are
            // half those spans, so row 0's centre is 193.5 px above it.
            val py = p.second - 215.0 + 430 * (r + 0.5) / 10
            val pxx = p.first - 608.0 + (c + 0.5) * 1216 / 24
            // Inverse Web Mercator: the world is 65536 px wide at zoom 8 (256 x 2^8).
            Math.toDegrees(
                Math.atan(
                    Math.sinh(
                        Math.PI - py * (2 * Math.PI) / 65536.0
                    )
                )
            ) to (pxx / 65536.0 * 360 - 180)
        }
    }
    val ll = llAround()
    val json = RainRadar.fetchText(
        "https://api.open-meteo.com/v1/forecast?latitude=" +
                "${ll.joinToString(",") { "%.4f".format(it.first) }}&longitude=" +
                "${ll.joinToString(",") { "%.4f".format(it.second) }}&minutely_15=precipitation&forecast_minutely_15=27" +
                "&timeformat=unixtime&timezone=GMT"
    ) ?: return emptyList()
    val root = try {
        JSONArray(json)
    } catch (_: Throwable) {
        return emptyList()
    }
    // One result per grid point is expected (10 x 24 = 240); any other count yields no frames.
    val minutelyIndexes = if (root.length() == 240) {
        root.optJSONObject(0)?.optJSONObject("minutely_15")?.optJSONArray("time")
    } else {
        null
    }
    // Of the 27 steps requested, only those starting after now+10 min survive, capped at 24.
    var outlooks: List<RainRadar.Outlook> = if (minutelyIndexes == null) {
        emptyList()
    } else {
        (0 until minutelyIndexes.length())
            .filter { minutelyIndexes.optLong(it) > nowS + 600 }   // steps starting more than 10 minutes ahead
            .take(COLS)
            .map { t ->
                // Rain per grid point at this step, x4; missing or NaN values count as dry.
                val rain = FloatArray(root.length()) { i ->
                    val mm = root.optJSONObject(i)?.optJSONObject("minutely_15")
                        ?.optJSONArray("precipitation")?.optDouble(t, 0.0) ?: 0.0
                    (if (mm.isNaN()) 0.0 else mm * 4).toFloat()
                }
                // Index i in rain follows ll's row-major order: row i/24, column i%24.
                RainRadar.Outlook(minutelyIndexes.optLong(t), rain)
            }
    }
    // Two in-between frames for every pair of steps.
    if (outlooks.size >= 2) {
        // n steps become 3(n-1)+1 frames, for example 24 steps give 70.
        outlooks = outlooks.zipWithNext().flatMap { (from, to) ->
            listOf(
                from,
                RainRadar.between(from, to, 1f / 3),
                RainRadar.between(from, to, 2f / 3)
            )
        } + outlooks.last()
    }
    return outlooks.map { o ->
        val t = o.time
        // 304x107 output, roughly 4 world pixels per bitmap pixel in each direction.
        val pixels = IntArray(304 * 107)
        val g = o.rain
        // Each cell averaged with its in-grid neighbours, the cell itself weighted 4.
        val r = FloatArray(g.size) { i ->
            val row = i / COLS; val cc = i % COLS
            val self = g[i]
            // Interior cells divide by 8, edge cells by 7, corner cells by 6.
            var sum = self * 4.0f; var n = 4.0f
            listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1).forEach { (dr, dc) ->
                val y = row + dr; val x = cc + dc; val i = if (y in 0 until H && x in 0 until COLS) y * COLS + x else -1
                if (i >= 0) { sum += g[i]; n++ }
            }; sum / n
        }
        for (py in 0 until 107) {
            val row = ((py + 0.5) / 107 * H - 0.5).coerceIn(0.0, H - 1.0)   // continuous row coord (bilinear)
            val r0 = row.toInt().coerceAtMost(H - 2)  // r0+1 in range even at the last row
            // At the last pixel row, row=9 and r0=8, so fy=1 and only grid row 9 contributes.
            val fy = (row - r0).toFloat()
            for (px in 0 until 304) {
                val fcol = ((px + 0.5) / 304 * COLS - 0.5).coerceIn(0.0, COLS - 1.0)   // continuous column coord (bilinear)
                val c0 = fcol.toInt().coerceAtMost(COLS - 2)
                val fx = (fcol - c0).toFloat()
                // Example: 4 mm/h gives 10·log10(200·4^1.6) ≈ 32.6 dBZ; 1 mm/h gives about 23 dBZ.
                val mm = ((1 - fx) * r[r0 * COLS + c0] + fx * r[r0 * COLS + c0 + 1]) * (1 - fy) +
                    ((1 - fx) * r[(r0 + 1) * COLS + c0] + fx * r[(r0 + 1) * COLS + c0 + 1]) * fy
                // Rain rate to dBZ (Z = 200 R^1.6); dry pixels get a value below the scale.
                pixels[py * 304 + px] = RainRadar.colourFor(if (mm <= 0f) -99f else (log10(mm.toDouble().pow(1.6) * 200.0) * 10).toFloat())
            }
        }
        t to Bitmap.createBitmap(pixels, 304, 107, Bitmap.Config.ARGB_8888)
    }
}
