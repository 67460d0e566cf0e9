package au.melnerix.tv

import androidx.compose.ui.graphics.Color

/** The colours a calm puzzle skin paints with. */
class CalmPalette(
    val panel: Color,
    val card: Color,
    val text: Color,
    val dim: Color,
    val accent: Color,
    /** ink on the accent */
    val onAccent: Color,
)
// Arguments follow field order, so two adjacent colours can be swapped without any error.
