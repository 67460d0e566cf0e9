/*
 * Holds the Live TV screens' fixed colours as Compose Colors in 0xAARRGGBB form; composables read
 * them directly, as IptvTickRow fills a focused row with accent and writes its text in onAccent.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Melnerix TV palette. */
object IptvColors {
    /**
     * The same value as navyBottom and panel, so those surfaces blend with the page.
     */
    val background = Color(0xFF0A0908)
    val player = Color(0xFF000000)
    val card = Color(0xFF15130F)

    val raised = Color(0xFF231E16)
    val divider = Color(0xFF3D3424)

    val navyTop = Color(0xFF1E1910)
    val navyBottom = Color(0xFF0A0908)

    val accent = Color(0xFFE4B967)
    /**
     * Equal to accent.
     */
    val focus = Color(0xFFE4B967)
    val primary = Color(0xFFF7F4ED)
    val secondary = Color(0xFFB9A992)
    val disabled = Color(0xFF857A6A)

    val focusSurface = Color(0xFF3A2D16)
    val onFocus = Color(0xFFFFFFFF)

    // Foreground on the gold accent.
    val onAccent = Color(0xFF050608)

    val live = Color(0xFFFF3B3B)
    val errorText = Color(0xFFFF9C9C)

    val logoLight = Color(0xFFEFE9DD)
    val logoDark = Color(0xFF15130F)

    /**
     * Alpha 0x73 is 115 of 255, so black at about 45% opacity.
     */
    val scrim = Color(0x73000000)
    /**
     * The background colour with alpha 0xF5, about 96% opaque.
     */
    val bannerSurface = Color(0xF50A0908)
    val panel = Color(0xFF0A0908)
    /**
     * Equal to guideNow.
     */
    val selectedGroup = Color(0xFF2A2214)

    // Programme-guide lane fills.
    val guideNow = Color(0xFF2A2214)
    val guideFuture = Color(0xFF15130F)
    val guidePast = Color(0xFF0E0D0B)

    init {
        // Gold gradient from deep to light; the result is not kept.
        Brush.horizontalGradient(listOf(Color(0xFFA86F2D), accent, Color(0xFFF7DCA2)))
    }
}
