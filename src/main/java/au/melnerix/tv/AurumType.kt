/*
 * Builds the Aurum look's two font families, each from a single variable font file with one Font
 * per weight and its wght axis set to match, and the TextStyles that AurumTheme places into
 * Material Typography slots.
 */
package au.melnerix.tv

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The Aurum look's type: the Display (Cormorant Garamond) and Sans (Manrope) variable fonts and the text styles. */
@OptIn(ExperimentalTextApi::class)
object AurumType {
    /**
     * Each entry pairs FontWeight(n) with FontVariation.weight(n), so a style asking for weight
     * 600 also draws the variable file with its wght axis at 600.
     */
    val Display: FontFamily = FontFamily(
        listOf(500, 600).map { intValue ->
            Font(R.font.cormorant_garamond_variable, FontWeight(intValue), variationSettings = FontVariation.Settings(FontVariation.weight(intValue)))
        },
    )

    /**
     * Same pairing over four weights, 400 through 700, from one file.
     */
    val Sans: FontFamily = FontFamily(
        listOf(400, 500, 600, 700).map { intValue2 ->
            Font(R.font.manrope_variable, FontWeight(intValue2), variationSettings = FontVariation.Settings(FontVariation.weight(intValue2)))
        },
    )

    init {
        TextStyle(fontSize = 48.sp, fontWeight = FontWeight(500), fontFamily = Display, lineHeight = 50.sp)
    }

    /**
     * The only style here on Display; AurumTheme sets it as displayLarge.
     */
    val displayL = TextStyle(fontSize = 30.sp, fontWeight = FontWeight(500), fontFamily = Display, lineHeight = 34.sp)
    val title = TextStyle(fontSize = 20.sp, fontWeight = FontWeight(600), fontFamily = Sans, lineHeight = 24.sp)
    val headline = TextStyle(fontSize = 16.sp, fontWeight = FontWeight(600), fontFamily = Sans, lineHeight = 20.sp)
    /**
     * Serves both bodyLarge and bodyMedium in AurumTheme.
     */
    val body = TextStyle(fontSize = 13.sp, fontWeight = FontWeight(400), fontFamily = Sans, lineHeight = 19.sp)
    val label = TextStyle(fontSize = 11.sp, fontWeight = FontWeight(600), fontFamily = Sans, lineHeight = 14.sp)
    val overline = TextStyle(fontSize = 10.sp, fontWeight = FontWeight(700), fontFamily = Sans, lineHeight = 11.sp)
    val caption = TextStyle(fontSize = 10.sp, fontWeight = FontWeight(500), fontFamily = Sans, lineHeight = 14.sp)
}
