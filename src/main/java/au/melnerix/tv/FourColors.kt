/*
 * Fixed colours for the Four in a Row screen, each given as a decimal ARGB value packed into a
 * Long.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

object FourColors {

    val palette = CalmPalette(Color(4061602886L), Color(4280431193L), Color(4294046971L), Color(4288325576L), Color(4294953276L), Color(4280030726L))
    val bg = Color(4279245363L)
    val board = Color(4280571593L)
    val boardEdge = Color(4279910296L)
    val hole = Color(4278915880L)
    /**
     * fourScene paints player 1's discs in you and player 2's discs in tv.
     */
    val you = Color(4294953276L)
    val tv = Color(4293939310L)
    val win = Color(4294967295L)

}
