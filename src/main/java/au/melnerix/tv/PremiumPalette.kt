package au.melnerix.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/*
 * The Premium palette: cream text, maroon panels and gold accents, shared by the Premium screens
 * and the on-demand player. Cream, maroon and gold are the colours the Premium code spells out where
 * no theme accent applies (the player's labels, the Kids backdrop).
 */

internal val cream = Color(0xFFF3E3BD)
internal val creamBright = Color(0xFFFFF4DC)
internal val maroon = Color(0xFF4E0F1A)
internal val gold = Color(0xFFC6A15B)
internal val goldBright = Color(0xFFE2C07A)

/** Small metadata lines (year, runtime, department): dimmed cream, medium weight. */
internal val meta = cream.copy(alpha = 0.7f)
internal val metaWeight = FontWeight.Medium

/** Body text (overviews, biographies) in cream at [alpha]. */
internal fun blurb(alpha: Float): Color = cream.copy(alpha = alpha)
