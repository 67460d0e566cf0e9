package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Fixed colours for Twenty48, built once when the class loads.
 */
public abstract class Twenty48Colors {

   public static final long bg;
   public static final long board;
   public static final long empty;
   public static final CalmPalette palette;
   public static final List tiles;

   static {
      bg = Brush.Color(4279573038L);
      board = Brush.Color(4280692042L);
      empty = Brush.Color(4281481820L);
      palette = new CalmPalette(Brush.Color(4061995840L), Brush.Color(4281021268L), Brush.Color(4294046714L), Brush.Color(4288192706L), Brush.Color(4285519552L), Brush.Color(4279244586L));
      long argb0 = Brush.Color(4292732912L);
      // Each packed colour is wrapped in a Color object because a List can hold only objects, not
      // raw longs.
      Color tile0 = new Color(argb0);
      long argb1 = Brush.Color(4291025130L);
      Color tile1 = new Color(argb1);
      long argb2 = Brush.Color(4287615937L);
      Color tile2 = new Color(argb2);
      long argb3 = Brush.Color(4284400806L);
      Color tile3 = new Color(argb3);
      long argb4 = Brush.Color(4294362727L);
      Color tile4 = new Color(argb4);
      long argb5 = Brush.Color(4294221138L);
      Color tile5 = new Color(argb5);
      long argb6 = Brush.Color(4293884506L);
      Color tile6 = new Color(argb6);
      long argb7 = Brush.Color(4293090666L);
      Color tile7 = new Color(argb7);
      long argb8 = Brush.Color(4291124136L);
      Color tile8 = new Color(argb8);
      long argb9 = Brush.Color(4287589344L);
      Color tile9 = new Color(argb9);
      long argb10 = Brush.Color(4284185850L);
      // Eleven tile colours at indexes 0 to 10, in this order. The list is read-only, and asking
      // for index 11 or more throws.
      tiles = CollectionsKt.listOf(new Color[]{tile0, tile1, tile2, tile3, tile4, tile5, tile6, tile7, tile8, tile9, new Color(argb10)});
   }
}
