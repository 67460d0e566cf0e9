/*
 * Holds a fixed palette of Compose colours as one object: each field is set once in the init block
 * from an ARGB value packed in a Long, and the first read of any field runs that init.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

object RiverColors {

   val bg: Color
   val edge: Color
   val text: Color
   val dim: Color
   val accent: Color
   val gold: Color
   val danger: Color
   val land: Color
   val landDark: Color
   val tree: Color
   val treeLight: Color
   val sand: Color
   val water: Color
   val waterDeep: Color
   val craft: Color
   val craftTrim: Color
   val hull: Color
   val deck: Color
   val drone: Color
   val fuel: Color
   val fuelInk: Color
   val bridge: Color
   val road: Color
   val boom: Color

   init {
      bg = Color(4278587663L)
      edge = Color(4280039987L)
      text = Color(4293916402L)
      dim = Color(4287604896L)
      accent = Color(4281979584L)
      gold = Color(4294953276L)
      danger = Color(4294924878L)
      land = Color(4281297722L)
      landDark = Color(4280571182L)
      tree = Color(4279976995L)
      treeLight = Color(4282288714L)
      sand = Color(4292461450L)
      water = Color(4280250290L)
      waterDeep = Color(4279786132L)
      craft = Color(4294964192L)
      // Shares danger's value, so the two change together only if both are edited.
      craftTrim = Color(4294924878L)
      hull = Color(4294046190L)
      deck = Color(4293421098L)
      drone = Color(4291324927L)
      // Same value as gold; editing one alone makes them differ.
      fuel = Color(4294953276L)
      fuelInk = Color(4282001920L)
      bridge = Color(4288301620L)
      road = Color(4284178278L)
      boom = Color(4294937149L)
   }
}
