package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/**
 * Colours are 0xAARRGGBB literals. The 0xFF prefix keeps them opaque, and translucent variants are
 * derived with copy(alpha).
 */
object Relay {
    val bg            = Color(0xFF1D2D3D)
    val playerBg      = Color(0xFF101A24)
    val text          = Color(0xFFF2F2F3)
    /**
     * This equals text at 22% opacity.
     */
    val divider       = Color(0xFFF2F2F3).copy(alpha = 0.22f)
    val accent300     = Color(0xFFB5D9FD)
    val accent400     = Color(0xFF94BCE3)
    val accent600     = Color(0xFF597EA3)

    // Body text colour at the given opacity, in percent.
    fun textAlpha(alpha: Int): Color = text.copy(alpha = alpha / 100f)

    /** Subtle focus-state backdrop for tiles — accent at low alpha. */
    val tileFocusBg   = accent400.copy(alpha = 0.16f)

    /** Glass-path focus fill — same family as [tileFocusBg] but at a lower alpha. */
    val glassFocusFill = accent400.copy(alpha = 0.06f)
}
