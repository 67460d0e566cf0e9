package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/**
 * Fixed colours for the sudoku board, built once when the class loads.
 */
object SudokuColors {

   val bg: Color
   val board: Color
   val boardAlt: Color
   val thick: Color
   val given: Color
   val entry: Color
   val wrong: Color
   val note: Color
   val cursor: Color
   val peer: Color
   val same: Color
   val palette: CalmPalette

   init {
      bg = Color(4279509035L)
      board = Color(4294242278L)
      boardAlt = Color(4293583830L)
      Color(4288325554L)
      thick = Color(4281616730L)
      given = Color(4280430911L)
      entry = Color(4281167758L)
      wrong = Color(4290795851L)
      note = Color(4285234314L)
      cursor = Color(4287416265L)
      peer = Color(4292733158L)
      same = Color(4291092445L)
      // The palette's fifth colour is the same value as cursor. Each is built separately, so
      // changing one leaves the other.
      palette = CalmPalette(Color(4061866551L), Color(4280431684L), Color(4293915637L), Color(4287866548L), Color(4287416265L), Color(4279377963L))
   }
}
