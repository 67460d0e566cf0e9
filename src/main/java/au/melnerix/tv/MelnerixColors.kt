/*
 * Opaque brand colours: three shades of gold, a black, a pearl and a muted secondary tone.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** Brand colours. */
object MelnerixColors {
    val gold = Color(0xFFE4B967)
    val goldLight = Color(0xFFF7DCA2)
    val goldDeep = Color(0xFFA86F2D)
    val black = Color(0xFF050608)
    val pearl = Color(0xFFF7F4ED)
    val secondary = Color(0xFFB9A992)
}
