package au.melnerix.tv

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import au.melnerix.tv.tv2.Tv2

/**
 * body, display and mono are getters, so each read follows the current Tv2.premiumNetflix value.
 */
object PremiumType {
    val bodoni400 = variable(R.font.bodoni_moda, 400)
    val bodoni500 = variable(R.font.bodoni_moda, 500)
    val jost300 = variable(R.font.jost, 300)
    val mono400 = variable(R.font.jetbrains_mono, 400)

    /** The font that CARRIES the chosen body role (Netflix = system; otherwise Jost). */
    val body get() = if (Tv2.premiumNetflix) FontFamily.Default else jost300
    /**
     * Display family: Bodoni 400, or the condensed face under the Netflix look.
     */
    val display get() = if (Tv2.premiumNetflix) NetflixCondensed else bodoni400
    /**
     * Under the Netflix look this is the system default, not a monospaced face.
     */
    val mono get() = if (Tv2.premiumNetflix) FontFamily.Default else mono400

    // One weight of a variable font resource, pinned through its 'wght' axis.
    @OptIn(ExperimentalTextApi::class)
    fun variable(resId: Int, weight: Int): FontFamily = FontFamily(
        Font(resId, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight))),
    )
}
