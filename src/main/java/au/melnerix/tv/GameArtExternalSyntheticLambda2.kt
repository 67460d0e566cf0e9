/*
 * Maps a mahjong column and row to a point inside that tile slot, using the slot size and board
 * origin captured from the scene.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.Offset

// Centre-ish point of a mahjong tile at a column and row.
class GameArtExternalSyntheticLambda2(@JvmField val originX: Float, @JvmField val cellWidth: Float, @JvmField val originY: Float, @JvmField val cellHeight: Float) : kotlin.jvm.functions.Function2<Int, Int, Offset> {
    override fun invoke(arg0: Int, arg1: Int): Offset {
        return invoke0(arg0, arg1)
    }

    /**
     * 0.44 is half of the 0.88 tile size, so column 1, row 0 lands at the centre of that tile's
     * face rather than of its slot.
     */
    private fun invoke0(arg0: Int, arg1: Int): Offset {
        val c = arg0
        val r = arg1
        return Offset(
            cellWidth * 0.44f + (c * cellWidth + originX),
            cellHeight * 0.44f + (r * cellHeight + originY)
        )
    }
}
