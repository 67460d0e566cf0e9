/*
 * Returns a value picked by classId: hiss samples, request headers, gem artwork, a colour table,
 * radar frames, new Compose state holders or the elapsed-realtime clock. Other ids give Unit or a
 * fixed Boolean. Nothing is cached, so each
 * invoke builds its result anew and callers must keep a single instance themselves.
 */
package au.melnerix.tv

import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import org.json.JSONObject
import kotlin.random.Random

// Shared no-argument lambdas; classId selects the body.
class TvHissLambda(private val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
            // Same seed, length, ramps and gain as TvHiss.samples, so the values match, but a new
            // array is built on each call.
            0 -> run {
                val edge = 441
                val random = Random(0x0b)
                ShortArray(22_050) { index ->
                    val ramp = when {
                        index < edge -> index.toFloat() / edge
                        index > 15_435 -> (22_050 - index).toFloat() / 6_615
                        else -> 1f
                    }
                    (((random.nextFloat() * 2f - 1f) * 0.07f * ramp) * Short.MAX_VALUE)
                        .toInt()
                        .toShort()
                }
            }
            1 -> run {}
            2 -> kotlin.run {
            // The elvis covers a null model and ifBlank covers an empty or whitespace one, so the
            // device header is never blank.
            val model = (Build.MODEL ?: "").ifBlank { "TV" }
            mapOf("X-Melnerix-Device" to model, "X-Melnerix-App-Version" to "1.1")
            }
            3 -> Unit
            4 -> Unit
            5 -> Unit
            6 -> mutableStateOf(false)
            7 -> mutableIntStateOf(0)
            8 -> 
            run {
                // Builds one GemArt per GemsColors.gems entry, in order, with the outline chosen
                // by position; index 5 and above get the star.
                GemsColors.gems.indices.map { index ->
                    val c = GemsColors.gems[index]
                    val verts =
                        when (index) {
                            0 -> GemArts.ring(16, 0.95f, 0f)
                            1 -> GemArts.ring(8, 1.02f, 22.5f)
                            2 -> GemArts.ring(4, 1.12f, -90f)
                            3 -> GemArts.ring(3, 1.18f, -90f).map { Offset(it.x, it.y + 0.16f) }
                            4 -> GemArts.ring(6, 1f, 0f)
                            else ->
                                List(10) { k ->
                                    GemArts.ring(10, if (k % 2 == 0) 1.12f else 0.52f, -90f)[k]
                                }
                        }
                    val cx = verts.sumOf { it.x.toDouble() }.toFloat() / verts.size
                    val cy = verts.sumOf { it.y.toDouble() }.toFloat() / verts.size
                    val k = 0.52f
                    // The inner face is the outline shrunk to 52% about the vertex mean, then
                    // shifted 0.05 left and 0.07 up.
                    val inner = verts.map { Offset((it.x - cx) * k + cx - 0.05f, (it.y - cy) * k + cy - 0.07f) }
                    val lit = Path()
                    val shadow = Path()
                    for (i in verts.indices) {
                        val j = (i + 1) % verts.size
                        val n = verts[j]
                        val p = verts[i]
                        val center = Offset((p.x + n.x) / 2f - cx, (n.y + p.y) / 2f - cy)
                        // Facets facing the top-left light are lit, facets facing away are shaded.
                        val lit2 = (center.x * -0.6f - center.y * 0.8f) / center.getDistance().coerceAtLeast(0.001f)

                        // Facets between the thresholds join neither path: a midpoint at (0, -1)
                        // scores 0.8 and is lit, one at (1, 0) scores -0.6 and is shaded, and one
                        // at (0.71, -0.71) scores about 0.14 and is skipped.
                        val p2 = if (lit2 > 0.3f) lit else if (lit2 < -0.25f) shadow else continue
                        // Each facet is the quad from outline edge i to j and back along the
                        // matching inner edge; j wraps to 0 to close the ring.
                        p2.addPath(GemArts.path(listOf(verts[i], verts[j], inner[j], inner[i])))
                    }
                    GemArt(
                        GemArts.path(verts),
                        GemArts.path(inner),
                        lit,
                        shadow,
                        Brush.linearGradient(
                            0f to shade(0.45f, c),
                            0.45f to c,
                            1f to shade(-0.45f, c),
                            start = Offset(-1f, -1f),
                            end = Offset(1f, 1f),
                        ),
                        Brush.linearGradient(listOf(shade(0.6f, c), shade(0.1f, c)), start = Offset(-0.6f, -0.6f), end = Offset(0.5f, 0.5f)),
                        shade(-0.55f, c),
                    )
                }
            }
            9 -> Unit
            10 -> false
            11 -> true
            12 -> Unit
            13 -> Unit
            14 -> Unit
            15 -> false
            16 -> run {}
            17 -> run {
// Each 8-hex-digit chunk is one colour, keyed to its position minus 10, so the first chunk maps to
// -10.
val m = HashMap<Int, Int>()
"6361591466635a1969665c1e6c685d246f6b5f29726e612e75706234787364397c75653e7f786744827b6949857d6a4e88806c548b826d598e856f5e928871649e93756eaa9e7978b6a97e82c2b4828ccec08796d2c48ba0d6c88faadacc93b4ded097be88ddeeff6cd1ebff51c5e8ff36bae5ff1baee2ff00a3e0ff009ad5ff0091caff0088bfff007fb4ff0077aaff0070a3ff00699cff006295ff005b8eff005588ff005180ff004e78ff004a70ff004768ffffee00ffffe000ffffd200ffffc500ffffb700ffffaa00ffff9f00ffff9500ffff8b00ffff8100ffff4400fff23600ffe62800ffd91b00ffcd0d00ffc10000ffa80000ff8f0000ff760000ff5d0000ffffaaffffff9fffffff95ffffff8bffffff81ffffff77ffffff6cffffff62ffffff58ffffff4effffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff00ff00ff"
.chunked(8).forEachIndexed { i, s ->
    val rgba = s.toLong(16)
    // RRGGBBAA to AARRGGBB
    val argb = ((rgba ushr 8) or ((rgba and 0xFF) shl 24)).toInt()
    // A repeated colour keeps its first, lowest value; as an example, chunk 11223344 gives key
    // 0x44112233, and an alpha of 0x80 or more makes the key negative.
    if (!m.containsKey(argb)) m[argb] = i - 10
}
m
}
            18 -> 
run {
// The result is null when httpText returns null or when the body fails to parse as JSON or as
// frames.
RainRadar.httpText("https://api.rainviewer.com/public/weather-maps.json")?.let { b ->
    runCatching { RainRadar.parseFrames(JSONObject(b)) }.getOrNull()
}
}
            19 -> false
            20 -> Unit
            // Counts milliseconds since boot, including deep sleep, and is unaffected by
            // wall-clock changes.
            21 -> SystemClock.elapsedRealtime()
            else -> Unit
        }
}
