/*
 * Holds the fixed colours the crossword screen draws with: the grid's squares, blocks, highlight,
 * cursor and letter states, plus a CalmPalette for its text, panels and menus.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** Crossword colours and the calm palette its board uses. */
object CrosswordColors {
    val bg = Color(4280230960L)
    val square = Color(4294703345L)
    val block = Color(4279572770L)
    val word = Color(4292339442L)      // highlighted run
    val cursor = Color(4294100859L)    // active square
    val letter = Color(4280232502L)
    /**
     * CrosswordGrid checks wrong before revealed, so a letter in both sets shows in this colour.
     */
    val wrong = Color(4290795851L)
    val revealed = Color(4282220198L)
    val number = Color(4285430408L)

    /**
     * The crossword reads accent, dim, text, panel, card and onAccent from this palette.
     */
    val palette = CalmPalette(
            Color(4062653755L),
            Color(4281415753L),
            Color(4294046453L),
            Color(4288324533L),
            Color(4294100859L),
            Color(4280230960L))
}
