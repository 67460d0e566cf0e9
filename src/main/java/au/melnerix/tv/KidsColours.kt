package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** The four kids' colours, in order. */
object KidsColours {
    /**
     * Order in all is red, gold, pink, blue. An index into it picks the colour, for example 2
     * gives pink.
     */
    val red = Color(0xFFE50914)
    val gold = Color(0xFFFFB81C)
    val pink = Color(0xFFFF2E92)
    val blue = Color(0xFF2E7BD6)

    /**
     * Reordering this list changes which colour each index maps to.
     */
    val all: List<Color> = listOf(red, gold, pink, blue)
}
