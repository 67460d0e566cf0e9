package au.melnerix.tv

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Barlow Condensed (500/600) for headings.
 */
val RelayHeading = FontFamily(
    listOf(
        Font(resId = R.font.barlow_condensed_medium,   weight = FontWeight.Medium),
        Font(resId = R.font.barlow_condensed_semibold, weight = FontWeight.SemiBold),
    )
)

/**
 * Barlow upright (400/500) for body text.
 */
val RelayBody = FontFamily(
    listOf(
        Font(resId = R.font.barlow_regular, weight = FontWeight.Normal),
        Font(resId = R.font.barlow_medium,  weight = FontWeight.Medium),
    )
)
