/*
 * Shared text styles as fixed TextStyle values, all sans-serif, running from 16 to 28 sp. Every
 * style is coloured IptvColors.primary except secondary, which takes IptvColors.secondary.
 */
package au.melnerix.tv

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles: colour, size, weight, family and line height. */
object IptvType {
    /**
     * Line height runs 6 sp above font size here; the smaller styles
     * use 4 sp.
     */
    val pageTitle = TextStyle(color = IptvColors.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif, lineHeight = 34.sp)

    /**
     * banner keeps the same 6 sp gap as pageTitle (26 sp text on 32 sp lines).
     */
    val banner = TextStyle(color = IptvColors.primary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, lineHeight = 32.sp)

    val guideDetail = TextStyle(color = IptvColors.primary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, lineHeight = 28.sp)

    val channel = TextStyle(color = IptvColors.primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, lineHeight = 24.sp)

    val control = TextStyle(color = IptvColors.primary, fontSize = 18.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif, lineHeight = 22.sp)

    /**
     * secondary is the only style in the secondary colour, and one of two Normal-weight styles
     * (hint is the other).
     */
    val secondary = TextStyle(color = IptvColors.secondary, fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, lineHeight = 20.sp)

    /**
     * badge has secondary's 16/20 sp metrics but SemiBold weight and the primary colour.
     */
    val badge = TextStyle(color = IptvColors.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, lineHeight = 20.sp)
    /**
     * brand is Bold like pageTitle, and at 22 sp it sits between channel (20) and guideDetail
     * (24).
     */
    val brand = TextStyle(color = IptvColors.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif, lineHeight = 26.sp)

    /**
     * hint has control's 18/22 sp metrics but Normal weight instead of Medium.
     */
    val hint = TextStyle(color = IptvColors.primary, fontSize = 18.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, lineHeight = 22.sp)
}
