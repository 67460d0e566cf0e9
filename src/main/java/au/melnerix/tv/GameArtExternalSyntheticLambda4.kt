/*
 * Returns the centre of a square grid cell, given the cell size and an origin stored as a packed
 * Long.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.Offset

// Centre of a grid cell; origin is a packed Offset.
class GameArtExternalSyntheticLambda4(@JvmField val cell: Float, @JvmField val origin: Long) : kotlin.jvm.functions.Function2<Int, Int, Offset> {
    override fun invoke(arg0: Int, arg1: Int): Offset {
        return invoke0(arg0, arg1)
    }

    private fun invoke0(arg0: Int, arg1: Int): Offset {
        val cx = arg0
        val cyRow = arg1
        // The high 32 bits hold x's float bits and the low 32 bits hold y's. With a cell of 40 and
        // an origin of (10, 20), cell (0, 0) maps to (30, 40).
        val originX = Float.fromBits((origin shr 32).toInt())
        val originY = Float.fromBits((origin and 0xFFFFFFFFL).toInt())
        return Offset(
            x = (cx + 0.5f) * cell + originX,
            y = (cyRow + 0.5f) * cell + originY
        )
    }
}
