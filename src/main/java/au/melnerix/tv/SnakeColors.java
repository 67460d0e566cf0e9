package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/**
 * Fixed colours for the snake game, built once when the class loads and held as longs.
 */
public abstract class SnakeColors {

   public static final long bg;
   public static final long board;
   public static final long grid;
   public static final long snakeHead;
   public static final long snakeTail;
   public static final long apple;
   public static final long gold;
   public static final long text;
   public static final long dim;
   public static final long accent;

   static {
      bg = Brush.Color(4279046423L);
      board = Brush.Color(4279442212L);
      grid = Brush.Color(4279969074L);
      snakeHead = Brush.Color(4286381931L);
      snakeTail = Brush.Color(4280262235L);
      apple = Brush.Color(4294921035L);
      gold = Brush.Color(4294953276L);
      text = Brush.Color(4293915640L);
      dim = Brush.Color(4287404717L);
      // Same value as snakeHead, kept as its own field.
      accent = Brush.Color(4286381931L);
      Brush.Color(4061338404L);
   }
}
