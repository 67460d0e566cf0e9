/*
 * Defines the maze screen's fixed palette as constant colours, plus a lookup that gives each
 * hunter kind its own colour by ordinal.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** Colours used by the maze screen. */
object GlowColors {
    /**
     * Each value is written as 0xAARRGGBB, and every entry has alpha FF, so all are fully opaque.
     */
    val bg        = Color(0xFF050A10)
    val ground    = Color(0xFF0A161B)
    val groundLit = Color(0xFF12262A)
    val hedge     = Color(0xFF1B4D33)
    val hedgeTop  = Color(0xFF2A6B45)
    val leaf      = Color(0xFF3E8D5D)
    val hollow    = Color(0xFF040A0C)
    val vine      = Color(0xFF9BD67A)
    val text      = Color(0xFFEFF5EC)
    val dim       = Color(0xFF8DA39A)
    val accent    = Color(0xFFD8FF5C)
    val seed      = Color(0xFFF2FF9E)
    val moon      = Color(0xFFE4ECFF)
    val gold      = Color(0xFFFFC94D)
    val button    = Color(0xFF14262A)
    val dazzled   = Color(0xFFBFD8FF)

    /** The colour of each kind of hunter, by its position in [HunterKind]. */
    fun of(kind: HunterKind): Color = when (kind.ordinal) {
        // Colours follow HunterKind's declaration order, so reordering its entries changes them;
        // any ordinal above 3 throws.
        0 -> Color(0xFFE8613F)
        1 -> Color(0xFFD4C2FF)
        2 -> Color(0xFF3FD6C4)
        3 -> Color(0xFF8F6BFF)
        else -> throw NoWhenBranchMatchedException()
    }
}
