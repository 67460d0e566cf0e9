package au.melnerix.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import au.melnerix.tv.tv2.Tv2

/**
 * Condensed display family for the Netflix look, from static Barlow Condensed Semi Bold.
 */
val NetflixCondensed: FontFamily = FontFamily(
    Font(R.font.barlow_condensed_semibold),
)

/**
 * Accent colours for the Premium look, built on the Netflix red.
 */
object PremiumLook {
    /** The Netflix red. */
    val netflixRed = Color(0xFFE50914)

    /** The palette's accent when a custom accent or the weed look is set, otherwise the Netflix red. */
    val themeAccent: Color
        get() {
            // The fallback needs both conditions: no custom accent and not the weed look. Either one
            // switches to the palette's accent.
            if (Tv2.custom.accentArgb == null && !Tv2.isWeed()) {
                return netflixRed
            }

            return paletteColor(Tv2.palette.accent)
        }

    val themeAccent200: Color
        get() {
            if (Tv2.custom.accentArgb == null && !Tv2.isWeed()) {
                // Blends 45% of the way from netflixRed toward white to give the pale variant.
                return lerp(netflixRed, Color.White, .45f)
            }

            return paletteColor(Tv2.palette.accent200)
        }

    /** White in the Netflix look, the pale accent when themed, otherwise the given colour. */
    fun accentPale(mix: Color): Color {
        // This check comes first, so when premium netflix is on without the weed look, white wins
        // even if a custom accent is set.
        if (netflixColours) {
            return Color.White
        }
        if (accentThemed) {
            return themeAccent200
        }

        return mix
    }

    // Tv2Palette's colours read from Kotlin as Compose colours, or as their packed values while
    // the palette is a Java class.
    private fun paletteColor(c: Color): Color = c
    private fun paletteColor(packed: Long): Color = Color(packed.toULong())

    val netflixColours: Boolean
        get() = Tv2.premiumNetflix && !Tv2.isWeed()

    val emerald: Boolean
        get() = Tv2.isWeed()

    /** Premium Netflix, the weed look, or a custom accent. */
    val accentThemed: Boolean
        get() = Tv2.premiumNetflix || Tv2.isWeed() || Tv2.custom.accentArgb != null
}
