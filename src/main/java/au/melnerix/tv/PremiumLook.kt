package au.melnerix.tv

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Condensed display family for the Netflix look, from static Barlow Condensed Semi Bold.
 */
val NetflixCondensed: FontFamily = FontFamily(
    Font(R.font.barlow_condensed_semibold),
)
