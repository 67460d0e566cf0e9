package au.melnerix.tv.tv2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb

/*
 * The five skins' palettes (Tv2.applySkin), and the accent and scheme lists of the Look rows, which are made from
 * them. A palette is built from its skin's background, accent and text by the same shading Tv2.applySkin uses for
 * your own colours: stage 15% and bgDeep 40% toward black from the background; the accent 40% and 25% toward white
 * (accent200, accent300) and 25% toward black (accent400).
 */
private fun skinPalette(bg: Color, accent: Color, text: Color, playerBg: Color = Color.Black): Tv2Palette = Tv2Palette(
    stage = lerp(bg, Color.Black, 0.15f),
    playerBg = playerBg,
    videoVoid = Color.Black,
    bg = bg,
    bgDeep = lerp(bg, Color.Black, 0.4f),
    accent = accent,
    accent200 = lerp(accent, Color.White, 0.4f),
    accent300 = lerp(accent, Color.White, 0.25f),
    accent400 = lerp(accent, Color.Black, 0.25f),
    text = text,
    // Tiles: a faint lift of the text colour over the background, darker at the bottom.
    tileTop = lerp(bg, text, 0.10f),
    tileBottom = lerp(bg, text, 0.04f),
    tileTitle = text,
    profileAvatarTop = lerp(accent, Color.White, 0.25f),
    profileAvatarBottom = lerp(accent, Color.Black, 0.25f),
    profileInitial = bg,
    navAvatarTop = lerp(accent, Color.White, 0.25f),
    navAvatarBottom = lerp(accent, Color.Black, 0.25f),
    navInitial = bg,
    keyIdleBg = text.copy(alpha = 0.08f),
    keyIdleBorder = text.copy(alpha = 0.14f),
)

/** "MELNERIX Gold": the brand colours (MelnerixColors: black, gold, pearl). */
val ModernPalette: Tv2Palette = skinPalette(Color(0xFF050608), Color(0xFFE4B967), Color(0xFFF7F4ED))

/** Retro: warm amber on a dark brown, drawn with square corners (Tv2.shape). */
val RetroPalette: Tv2Palette = skinPalette(Color(0xFF1A130C), Color(0xFFFFB347), Color(0xFFF5EDD8))

/** Orbital: cyan on a deep navy, square corners. */
val OrbitalPalette: Tv2Palette = skinPalette(Color(0xFF070D1C), Color(0xFF4FC3F7), Color(0xFFE6F0FF))

/** Emerald: green on a dark green, with the pale green-white text the Premium screens use for it. */
val WeedPalette: Tv2Palette = skinPalette(Color(0xFF0A1A12), Color(0xFF2ECC71), Color(0xFFF2F5EE))

/** Netflix: the Netflix red on its dark grey (the colours the Premium screens use in that look), white text. */
val NetflixPalette: Tv2Palette = skinPalette(Color(0xFF141414), Color(0xFFE50914), Color.White)

/** The skins in Tv2Skin order with their palettes. */
private val SKIN_PALETTES: List<Pair<Tv2Skin, Tv2Palette>> = listOf(
    Tv2Skin.MODERN to ModernPalette, Tv2Skin.RETRO to RetroPalette, Tv2Skin.ORBITAL to OrbitalPalette,
    Tv2Skin.WEED to WeedPalette, Tv2Skin.NETFLIX to NetflixPalette,
)

/** The Accent colour choices: the layout's own (null), then each skin's accent under the skin's name. */
val TV2_ACCENTS: List<Pair<Color?, String>> =
    listOf<Pair<Color?, String>>(null to "Layout's own") + SKIN_PALETTES.map { (skin, p) -> p.accent to Tv2.skinLabel(skin) }

/** The Colour scheme choices: the layout's own colours, then each skin's accent and background together, on any layout. */
val TV2_SCHEMES: List<Tv2Scheme> = listOf(Tv2Scheme("Layout's own", Tv2Custom())) + SKIN_PALETTES.map { (skin, p) ->
    Tv2Scheme(
        Tv2.skinLabel(skin),
        Tv2Custom(accentArgb = p.accent.toArgb().toLong() and 0xffffffffL, backgroundArgb = p.bg.toArgb().toLong() and 0xffffffffL),
    )
}
