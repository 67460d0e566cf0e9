package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/**
 * Fixed palette for the blocks screen. of() covers every kind, so a new BlocksKind needs a branch
 * there.
 */
object BlocksColors {
    val bg = Color(0xFF0B0F1A)
    val well = Color(0xFF111827)
    val grid = Color(0xFF1A2334)
    val edge = Color(0xFF2B3A55)
    val text = Color(0xFFEFF3F8)
    val dim = Color(0xFF8C9AAD)
    val accent = Color(0xFF8B7CFF)
    val gold = Color(0xFFFFC93C)
    val panel = Color(0xFF151D2C)

    /** Guideline block-ish hues: I cyan, O yellow, T purple, S green, Z red, J blue, L orange. */
    fun of(kind: BlocksKind): Color = when (kind) {
        BlocksKind.I -> Color(0xFF35D0F5)
        BlocksKind.O -> Color(0xFFFFD23F)
        BlocksKind.T -> Color(0xFFB46CFF)
        BlocksKind.S -> Color(0xFF4ADE80)
        BlocksKind.Z -> Color(0xFFFF5D6C)
        BlocksKind.J -> Color(0xFF4F7BFF)
        BlocksKind.L -> Color(0xFFFF9F43)
    }
}
