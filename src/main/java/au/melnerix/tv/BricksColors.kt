/*
 * The fixed colours Bricks paints with; BricksField and BricksMenu read them, and nothing changes
 * them after the object initialises.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

object BricksColors {
    val bg = Color(4279111712L)
    val field = Color(4279572526L)
    val paddle = Color(4293587199L)
    val paddleWide = Color(4286570696L)
    val ball = Color(4294964438L)
    /**
     * Read by row modulo its eight entries, so row 9 reuses the second colour.
     */
    val rows: List<Color>
    /**
     * BricksField draws a power missing here in white.
     */
    val power: Map<BricksPower, Color>
    val palette: CalmPalette

    init {
        rows = listOf(Color(4294929291L), Color(4294942554L), Color(4294956124L), Color(4288405853L), Color(4283422402L), Color(4283803903L), Color(4287397119L), Color(4291984639L))
        power = mapOf(Pair(BricksPower.WIDE, Color(4286570696L)), Pair(BricksPower.MULTI, Color(4294956124L)), Pair(BricksPower.SLOW, Color(4287412479L)))
        palette = CalmPalette(Color(4061797944L), Color(4280494151L), Color(4293980927L), Color(4288323784L), Color(4294942554L), Color(4279898662L))
    }
}
