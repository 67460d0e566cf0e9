package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/**
 * Fixed colours for the sudoku board, built once when the class loads.
 */
public abstract class SudokuColors {

   public static final long bg;
   public static final long board;
   public static final long boardAlt;
   public static final long thick;
   public static final long given;
   public static final long entry;
   public static final long wrong;
   public static final long note;
   public static final long cursor;
   public static final long peer;
   public static final long same;
   public static final CalmPalette palette;

   static {
      bg = Brush.Color(4279509035L);
      board = Brush.Color(4294242278L);
      boardAlt = Brush.Color(4293583830L);
      Brush.Color(4288325554L);
      thick = Brush.Color(4281616730L);
      given = Brush.Color(4280430911L);
      entry = Brush.Color(4281167758L);
      wrong = Brush.Color(4290795851L);
      note = Brush.Color(4285234314L);
      cursor = Brush.Color(4287416265L);
      peer = Brush.Color(4292733158L);
      same = Brush.Color(4291092445L);
      // The palette's fifth colour is the same value as cursor. Each is built separately, so
      // changing one leaves the other.
      palette = new CalmPalette(Brush.Color(4061866551L), Brush.Color(4280431684L), Brush.Color(4293915637L), Brush.Color(4287866548L), Brush.Color(4287416265L), Brush.Color(4279377963L));
   }
}
