package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/**
 * Fixed colours for Twenty48, built once when the class loads.
 */
object Twenty48Colors {

   val bg: Color
   val board: Color
   val empty: Color
   val palette: CalmPalette
   val tiles: List<Color>

   init {
      bg = Color(4279573038L)
      board = Color(4280692042L)
      empty = Color(4281481820L)
      palette = CalmPalette(Color(4061995840L), Color(4281021268L), Color(4294046714L), Color(4288192706L), Color(4285519552L), Color(4279244586L))
      val argb0 = Color(4292732912L)
      // Each packed colour is wrapped in a Color object because a List can hold only objects, not
      // raw longs.
      val tile0 = argb0
      val argb1 = Color(4291025130L)
      val tile1 = argb1
      val argb2 = Color(4287615937L)
      val tile2 = argb2
      val argb3 = Color(4284400806L)
      val tile3 = argb3
      val argb4 = Color(4294362727L)
      val tile4 = argb4
      val argb5 = Color(4294221138L)
      val tile5 = argb5
      val argb6 = Color(4293884506L)
      val tile6 = argb6
      val argb7 = Color(4293090666L)
      val tile7 = argb7
      val argb8 = Color(4291124136L)
      val tile8 = argb8
      val argb9 = Color(4287589344L)
      val tile9 = argb9
      val argb10 = Color(4284185850L)
      // Eleven tile colours at indexes 0 to 10, in this order. The list is read-only, and asking
      // for index 11 or more throws.
      tiles = listOf(tile0, tile1, tile2, tile3, tile4, tile5, tile6, tile7, tile8, tile9, argb10)
   }
}
