/*
 * Fixed colours of the Gems game: six gem colours, a palette, and colours for the background,
 * board, two cell shades, cursor and selection.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

object GemsColors {

    val gems = listOf(Color(4294925434L), Color(4294942531L), Color(4294959206L), Color(4284473482L), Color(4283413503L), Color(4291263999L))
    /**
     * Its accent also tints the Gems card in the Games menu.
     */
    val palette = CalmPalette(Color(4062518336L), Color(4281345615L), Color(4294308095L), Color(4289305545L), Color(4294959738L), Color(4280556048L))
    val bg = Color(4279964720L)
    val board = Color(4280687938L)
    val cellA = Color(4281214032L)
    val cellB = Color(4280885320L)
    val cursor = Color(4294959738L)
    val selected = Color(4286574808L)
}
