/*
 * Holds the fixed colour palette as packed colour values, plus two functions that work out a
 * colour from a depth by blending. ground finds the band of the depth-ordered strata list
 * that a depth falls in and interpolates toward the next band. tunnel blends two fixed
 * tones according to depth.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object DeepColors {

    /**
     * Each constant is the packed value of an ARGB literal whose leading FF means fully opaque.
     */
    val bg = Color(0xFF0D0B10L)
    val text = Color(0xFFF4EEE6L)
    val dim = Color(0xFFA59C93L)
    val accent = Color(0xFFFFB13BL)
    val gold = Color(0xFFFFD45CL)
    val bad = Color(0xFFFF5A4EL)
    val good = Color(0xFF6BE38AL)

    val panel = Color(0xFF231C18L)
    val panelEdge = Color(0xFF4A3A2EL)
    val pod = Color(0xFFFFB13BL)        // = accent
    val podDark = Color(0xFFB86A12L)

    val glass = Color(0xFF8FE6FFL)
    val tread = Color(0xFF2B2A30L)
    val steel = Color(0xFFB9C0CAL)
    val steelDark = Color(0xFF6A717CL)
    val scan = Color(0xFF5CF2E6L)
    val gas = Color(0xFF9DFF6AL)

    val grass = Color(0xFF6CC24AL)
    val grassDark = Color(0xFF3F8A35L)

    // Depth strata (starting depth → colour), blended smoothly by ground().
    val strata: List<Pair<Int, Color>> = listOf(
            0 to Color(0xFF9A6A3EL),
            40 to Color(0xFF8A5536L),
            90 to Color(0xFF7B6A58L),
            150 to Color(0xFF5C6370L),
            215 to Color(0xFF5B4A6EL),
            300 to Color(0xFF6E3B3AL),
            400 to Color(0xFF4A1E1CL)
    )

    // Ore colour palette.
    val ore = listOf(
            Color(0xFFE07A3EL),
            Color(0xFFC9D6E2L),
            Color(0xFFC0462CL),
            Color(0xFF7CFFB2L),
            Color(0xFFEAF2FFL),
            Color(0xFFFFC93CL),
            Color(0xFFFF5A36L),
            Color(0xFF5CC8FFL),
            Color(0xFFB36BFFL),
            Color(0xFFFFF4A8L)
    )

    // Ground colour at a depth: the strata palette blended smoothly between the bands around it,
    // clamped at both ends.
    fun ground(depth: Int): Color {
        var i = 0
        // Scans from the deepest band upward and stops at the first whose start depth is at most
        // depth, so i is the band holding it. A negative depth matches nothing and leaves i at 0.
        for (n in strata.size - 1 downTo 0) {
            if (strata[n].first <= depth) { i = n; break }
        }
        // Clamping to size minus two keeps i+1 a valid index, so depths of 400 and beyond use the
        // last pair of bands, 300 to 400.
        i = i.coerceIn(0, strata.size - 2)
        val p0 = strata[i]
        val d0 = p0.first
        val c0 = p0.second
        val p1 = strata[i + 1]
        val d1 = p1.first
        val c1 = p1.second
        // Clamping t makes out-of-range depths take the end colours. Depth 65 falls in band 40 to
        // 90 with t = 25/50 = 0.5. Depth 500 gives t = 2, clamped to 1, and depth −10 gives a
        // negative t, clamped to 0.
        val t = ((depth - d0).toFloat() / (d1 - d0).toFloat()).coerceIn(0.0f, 1.0f)
        return lerp(c0, c1, t)
    }

    // Tunnel colour at a depth, darkening until depth 120.
    fun tunnel(level: Int): Color {
        val warm = Color(0xFF2A1E17L)
        val cool = Color(0xFF120C10L)
        // Level 60 gives t = 0.5, halfway between the two tones; any level of 120 or more gives
        // the cool tone, and a negative level gives the warm one.
        return lerp(warm, cool, (level.toFloat() / 120.0f).coerceIn(0.0f, 1.0f))
    }
}
