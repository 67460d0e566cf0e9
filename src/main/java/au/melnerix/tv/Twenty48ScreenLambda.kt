/*
 * Builds Compose callbacks for 2048 tiles and for keeping the screen awake, choosing the behaviour
 * by classId. With classId 0 it sets a tile's graphics layer from a progress value. Progress from
 * 0 to 1 covers the slide, and 1 to 1.5 covers a follow-up pop. With any other classId it acts as
 * a DisposableEffect body. It calls OdScreenAwake.set with flag for the given key, then with false
 * when the effect is disposed.
 */
package au.melnerix.tv

import android.view.View
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceIn

/** classId 0: graphics layer of a tile; otherwise: keeps the screen awake while in composition. */
class Twenty48ScreenLambda(
    val classId: Int,
    val source: Any?,
    val extra: Any?,
    val flag: Boolean,
) : (Any?) -> Any? {
    /**
     * This constructor builds the tile-layer variant, with popDim stored as flag.
     */
    constructor(animTile: () -> Number, popDim: Boolean, tile: Twenty48Tile) : this(0, animTile, tile, popDim)

    override fun invoke(o: Any?): Any? {
        return when (classId) {
            0 -> {
                val prog = (source as () -> Number)().toFloat()
                val tile = extra as Twenty48Tile
                val scope = o as GraphicsLayerScope
                // Flagged tiles show only until the slide ends; merged tiles pulse and new tiles grow in after it.
                val scale = if (flag) (if (prog < 1f) 1f else 0f) else when (tile.kind) {
                    // The pulse peaks halfway through the pop. At prog 1.25 the sine is 1, which
                    // gives a scale of 1.14, and it returns to 1 at prog 1.5.
                    Twenty48Tile.Kind.MERGED -> if (prog < 1f) 0f else sin(((prog - 1f) / 0.5f).coerceIn(0f, 1f) * PI.toFloat()) * 0.14f + 1f
                    // The tile starts at 0.2 scale when the slide ends. At prog 1.25 it is 0.5,
                    // and it is full size from prog 1.5.
                    Twenty48Tile.Kind.NEW -> if (prog < 1f) 0f else ((prog - 1f) / 0.5f).coerceIn(0.2f, 1f)
                    else -> 1f
                }
                scope.scaleX = scale
                scope.scaleY = scale
                // A zero scale also zeroes alpha, so the tile stays hidden.
                scope.alpha = if (scale <= 0f) 0f else 1f
                Unit
            }

            else -> {
                val view = source as View
                val scope = o as DisposableEffectScope
                val key = extra!!
                OdScreenAwake.set(view, key, flag)
                // The key is cleared on dispose, and onDispose's result is what the effect
                // returns.
                scope.onDispose { OdScreenAwake.set(view, key, false) }
            }
        }
    }
}
