package au.melnerix.tv

import androidx.compose.ui.graphics.Color

object InvadersColors {

    val bg = Color(4278651412L)
    val field = Color(4278915104L)
    val edge = Color(4280166980L)
    val text = Color(4293915640L)
    val dim = Color(4287404717L)
    val accent = Color(4283291903L)
    val gold = Color(4294953276L)
    val cannon = Color(4286382002L)
    val shield = Color(4282244228L)
    val shot = Color(4294967295L)
    /**
     * Same value as gold.
     */
    val bomb = Color(4294953276L)
    val ufo = Color(4294921070L)
    val boom = Color(4294937149L)

    /**
     * Colour by InvaderKind ordinal. Only ordinals 0 to 2 are mapped and any other throws, so a
     * new kind needs a case here. Ordinal 1 matches accent.
     */
    fun of(kind: InvaderKind): Color = when (kind.ordinal) {
        0 -> Color(4294929355L)
        1 -> Color(4283291903L)
        2 -> Color(4290314091L)
        else -> throw IllegalStateException(kind.toString())
    }
}
