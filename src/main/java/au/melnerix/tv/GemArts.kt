package au.melnerix.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import kotlin.math.cos
import kotlin.math.sin

object GemArts {

    // Gem art, built on first use
    @Suppress("UNCHECKED_CAST")
    val all: List<GemArt> by lazy { TvHissLambda(8).invoke() as List<GemArt> }

    // Joins the points in order into one closed path.
    fun path(pts: List<Offset>): Path {
        val p = Path()
        pts.forEachIndexed { i, point ->
            // The first point starts the path. An empty list gives a path with no segments.
            if (i == 0) p.moveTo(point.x, point.y) else p.lineTo(point.x, point.y)
        }
        p.close()
        return p
    }

    /**
     * Places n points evenly on a circle around (0, 0), with topAngle in degrees placing the
     * first. With n = 6 and topAngle = -90, the first is (0, -radius), the top on a y-down canvas,
     * then one every 60 degrees. n = 0 gives an empty list.
     */
    fun ring(n: Int, radius: Float, topAngle: Float): List<Offset> = List(n) { i ->
        val a = (((i * 360.0f) / n) + topAngle) * 3.1415927f / 180.0f
        Offset(cos(a) * radius, sin(a) * radius)
    }
}

/** [c] lightened towards white by a positive [amount] (0..1) or darkened towards black by a negative one. */
fun shade(amount: Float, c: Color): Color =
    if (amount >= 0f) lerp(c, Color.White, amount) else lerp(c, Color.Black, -amount)
