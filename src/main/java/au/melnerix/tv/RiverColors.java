package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/**
 * Fixed colours for the river game, each built once when the class loads and held as a long. The
 * class is abstract, so it cannot be instantiated directly.
 */
public abstract class RiverColors {

   public static final long bg;
   public static final long edge;
   public static final long text;
   public static final long dim;
   public static final long accent;
   public static final long gold;
   public static final long danger;
   public static final long land;
   public static final long landDark;
   public static final long tree;
   public static final long treeLight;
   public static final long sand;
   public static final long water;
   public static final long waterDeep;
   public static final long craft;
   public static final long craftTrim;
   public static final long hull;
   public static final long deck;
   public static final long drone;
   public static final long fuel;
   public static final long fuelInk;
   public static final long bridge;
   public static final long road;
   public static final long boom;

   static {
      bg = Brush.Color(4278587663L);
      edge = Brush.Color(4280039987L);
      text = Brush.Color(4293916402L);
      dim = Brush.Color(4287604896L);
      accent = Brush.Color(4281979584L);
      gold = Brush.Color(4294953276L);
      danger = Brush.Color(4294924878L);
      land = Brush.Color(4281297722L);
      landDark = Brush.Color(4280571182L);
      tree = Brush.Color(4279976995L);
      treeLight = Brush.Color(4282288714L);
      sand = Brush.Color(4292461450L);
      water = Brush.Color(4280250290L);
      waterDeep = Brush.Color(4279786132L);
      craft = Brush.Color(4294964192L);
      // Same value as danger. The two are separate fields, so changing one leaves the other as it
      // is.
      craftTrim = Brush.Color(4294924878L);
      hull = Brush.Color(4294046190L);
      deck = Brush.Color(4293421098L);
      drone = Brush.Color(4291324927L);
      // Same value as gold.
      fuel = Brush.Color(4294953276L);
      fuelInk = Brush.Color(4282001920L);
      bridge = Brush.Color(4288301620L);
      road = Brush.Color(4284178278L);
      boom = Brush.Color(4294937149L);
   }
}
