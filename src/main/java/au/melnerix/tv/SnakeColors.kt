/*
 * Holds the palette that SnakeScreen, its menu, HUD and board read, each colour set once in the
 * init block from an ARGB value packed in a Long.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

object SnakeColors {

   val bg: Color
   val board: Color
   val grid: Color
   val snakeHead: Color
   val snakeTail: Color
   val apple: Color
   val gold: Color
   val text: Color
   val dim: Color
   val accent: Color

   init {
      bg = Color(4279046423L)
      board = Color(4279442212L)
      grid = Color(4279969074L)
      snakeHead = Color(4286381931L)
      snakeTail = Color(4280262235L)
      apple = Color(4294921035L)
      gold = Color(4294953276L)
      text = Color(4293915640L)
      dim = Color(4287404717L)
      // Same value as snakeHead.
      accent = Color(4286381931L)
      Color(4061338404L)
   }
}
