/*
 * Holds the Patience table's fixed colours as read-only vals, plus a CalmPalette built from six
 * more.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/**
 * Patience table and card colours.
 */
object PatienceColors {
    val bg = Color(4279188282L)
    val slot = Color(4279718224L)
    val face = Color(4294703345L)
    val red = Color(4291572788L)
    val black = Color(4280034096L)
    val back = Color(4281289354L)
    val backLine = Color(4283197614L)
    val focus = Color(4294956124L)
    val held = Color(4286570696L)

    /**
     * The fifth colour passed here is the same Long as focus, so both give the same shade.
     */
    val palette = CalmPalette(
            Color(4061282110L), Color(4280046418L), Color(4294113010L),
            Color(4289053373L), Color(4294956124L), Color(4279970336L))
}
