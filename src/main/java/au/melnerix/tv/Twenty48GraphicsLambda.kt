/*
 * Builds Compose callbacks for the 2048 screen, choosing one of two behaviours by classId. With
 * classId 0 it returns a tile's pixel offset during a slide, moving from (fromR, fromC) toward (r,
 * c) as the progress function advances. With any other classId it sets a graphics layer that grows
 * a rectangle toward a target size and fades it out as an Animatable runs. The caller supplies
 * source and extra, which must match the chosen classId or the casts fail.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.util.lerp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** classId 0: offset of a sliding tile; otherwise: graphics layer of an expanding folder. */
class Twenty48GraphicsLambda(
    val source: Any?,
    val extra: Any?,
    val cellSize: Float,
    val scale: Float,
    val classId: Int,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        return when (classId) {
            0 -> {
                // Progress is capped at 1, so any later animation phase holds the tile at its
                // destination.
                val prog = (source as () -> Number)().toFloat().coerceAtMost(1f)
                val tile = extra as Twenty48Tile
                // Linear interpolation from the start cell to the end cell. For example, fromC 0,
                // c 3 and prog 0.5 give the midpoint between t48Pos(0) and t48Pos(3).
                val pageOffsetX = (t48Pos(tile.c, cellSize) - t48Pos(tile.fromC, cellSize)) * prog + t48Pos(tile.fromC, cellSize)
                val pageOffsetY = (t48Pos(tile.r, cellSize) - t48Pos(tile.fromR, cellSize)) * prog + t48Pos(tile.fromR, cellSize)
                // Multiplying by scale converts canvas units into the rounded pixel offset.
                IntOffset((pageOffsetX * scale).roundToInt(), (pageOffsetY * scale).roundToInt())
            }

            else -> {
                val prog = (source as Animatable<Float, *>).value
                val rect = extra as Rect
                val phase = o as GraphicsLayerScope
                // The top-left origin keeps the rect's corner fixed while it grows.
                phase.transformOrigin = TransformOrigin(0f, 0f)
                // The layer scales the width from 1 at prog 0 to cellSize divided by the width at
                // prog 1.
                phase.scaleX = lerp(rect.right - rect.left, cellSize, prog) / (rect.right - rect.left)
                phase.scaleY = lerp(rect.bottom - rect.top, scale, prog) / (rect.bottom - rect.top)
                // Alpha reaches 0 at prog 0.4, so at prog 0.2 it is 0.5.
                phase.alpha = (1f - prog / 0.4f).coerceIn(0f, 1f)
                Unit
            }
        }
    }
}
