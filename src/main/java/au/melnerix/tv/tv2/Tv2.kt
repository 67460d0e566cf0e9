package au.melnerix.tv.tv2

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import au.melnerix.tv.OdFocus

/**
 * The app-wide theme: the active skin, your own colours and corner style on top of it, and the palette built from
 * both. Held in Compose state so switching skin live recolours everything that reads it.
 */
object Tv2 {
    /**
     * Only applySkin changes this.
     */
    var skin: Tv2Skin by mutableStateOf(Tv2Skin.MODERN)
        private set
    /** The skin of the last explicit pick; Modern until one is made. */
    var fallbackSkin: Tv2Skin = Tv2Skin.MODERN
    var custom: Tv2Custom by mutableStateOf(Tv2Custom())
        private set
    var palette: Tv2Palette by mutableStateOf(ModernPalette)
        private set

    fun isNetflix() = skin == Tv2Skin.NETFLIX

    fun isWeed() = skin == Tv2Skin.WEED

    /** The currently active profile - its display name + stable key. Null before any profile is active. Lets the
     *  theme picker save the chosen skin and colours straight to this profile's prefs. */
    var activeProfile: Pair<String, String>? = null

    /** Shows [skin] with [custom] on top: your own accent and background colours replace the skin's, and a chosen
     *  background colour is darkened until it is dark enough. */
    fun applySkin(skin: Tv2Skin, custom: Tv2Custom) {
        // The skin and custom are stored even when the base palette is used unchanged.
        this.skin = skin
        this.custom = custom
        val base = when (skin) {
            Tv2Skin.MODERN -> ModernPalette
            Tv2Skin.RETRO -> RetroPalette
            Tv2Skin.ORBITAL -> OrbitalPalette
            Tv2Skin.WEED -> WeedPalette
            Tv2Skin.NETFLIX -> NetflixPalette
        }
        val accentArgb = custom.accentArgb
        val backgroundArgb = custom.backgroundArgb
        val background = custom.background
        // A new palette is built only when something is customised; otherwise the skin's palette
        // is used as it is.
        palette = if (accentArgb != null || background != Tv2Background.DEFAULT ||
            custom.corners != Tv2Corners.DEFAULT || backgroundArgb != null
        ) {
            val accent = accentArgb?.let { Color(it) }
            val chosenBg = backgroundArgb?.let {
                // Darkened 12% toward black per step until luminance is at most 0.12. It stops
                // after 20 steps even if it is still brighter.
                var c = Color(it)
                var i = 0
                while (c.luminance() > 0.12f && i < 20) {
                    c = lerp(c, Color.Black, 0.12f)
                    i++
                }
                c
            }
            // A chosen background colour beats the background preset, which beats the skin. Stage
            // is the chosen colour 15% toward black and bgDeep is 40% toward black. The accent
            // shades are 40% and 25% toward white and 25% toward black.
            Tv2Palette(
                if (chosenBg != null) lerp(chosenBg, Color.Black, 0.15f) else background.stage ?: base.stage,
                base.playerBg,
                base.videoVoid,
                chosenBg ?: background.bg ?: base.bg,
                if (chosenBg != null) lerp(chosenBg, Color.Black, 0.4f) else background.bgDeep ?: base.bgDeep,
                accent ?: base.accent,
                if (accent != null) lerp(accent, Color.White, 0.4f) else base.accent200,
                if (accent != null) lerp(accent, Color.White, 0.25f) else base.accent300,
                if (accent != null) lerp(accent, Color.Black, 0.25f) else base.accent400,
                base.text,
                base.tileTop,
                base.tileBottom,
                base.tileTitle,
                base.profileAvatarTop,
                base.profileAvatarBottom,
                base.profileInitial,
                base.navAvatarTop,
                base.navAvatarBottom,
                base.navInitial,
                base.keyIdleBg,
                base.keyIdleBorder,
            )
        } else base
    }

    /** Set + persist the active skin (a pick anywhere in the app, incl. the Settings card). Affects the whole app since
     *  `Tv2.skin` is observed by the Home screen. */
    fun setSkin(context: Context, newSkin: Tv2Skin) {
        // The current custom colours stay on top of the new skin.
        applySkin(newSkin, custom)
        // Your explicit pick also becomes the fallback skin.
        fallbackSkin = newSkin
        // Saved app-wide, and also to the active profile when there is one.
        context.getSharedPreferences("tv2_theme_prefs", Context.MODE_PRIVATE)
            .edit().putString("skin_v2", newSkin.name).apply()
        activeProfile?.let { (name, key) -> OdFocus.saveProfileTheme(context, name, key, newSkin.name) }
    }

    /** Corners of the given radius: SHARP or ROUNDED override every theme; otherwise square on Retro and Orbital and
     *  at most 4dp on Netflix. */
    fun shape(dp: Dp): RoundedCornerShape = when {
        // A corner choice of SHARP or ROUNDED beats every skin.
        custom.corners == Tv2Corners.SHARP -> RoundedCornerShape(0.dp)
        custom.corners == Tv2Corners.ROUNDED -> RoundedCornerShape(dp)
        skin == Tv2Skin.RETRO || skin == Tv2Skin.ORBITAL -> RoundedCornerShape(0.dp)
        // The radius is capped: 12.dp gives 4.dp, and 2.dp stays 2.dp.
        isNetflix() -> RoundedCornerShape(minOf(dp, 4.dp))
        else -> RoundedCornerShape(dp)
    }

    /** Named shapes ([Tv2Shapes]); each follows the corner choice through [shape]. */
    val shape = Tv2Shapes
    /** Named text styles ([Tv2Type]). */
    val type = Tv2Type

    /** The shape for pill buttons. On the Retro theme (unless corners are set to rounded) OR the "Square" corner
     *  choice they drop to square-cornered. */
    fun pillShape(): RoundedCornerShape =
        if ((skin == Tv2Skin.RETRO && custom.corners != Tv2Corners.ROUNDED) || custom.corners == Tv2Corners.SHARP) {
            RoundedCornerShape(0.dp)
        } else RoundedCornerShape(50)

    /**
     * For example, 60 gives the text colour at alpha 0.6.
     */
    fun textAlpha(percent: Int): Color =
        palette.text.copy(alpha = percent / 100.0f)

    /** Apply + persist YOUR OWN palette (colours/background/shape) on top of the current base skin. */
    fun setCustom(context: Context, newCustom: Tv2Custom) {
        // Keeps the current skin.
        applySkin(skin, newCustom)
        // With no active profile, the custom colours are applied in memory only and not saved.
        activeProfile?.let { (name, key) ->
            // Stored under this profile only.
            context.getSharedPreferences("tv2_theme_prefs", Context.MODE_PRIVATE).edit().putString(
                "custom:$key@$name",
                listOf(
                    newCustom.accentArgb?.toString(16) ?: "", newCustom.background.name, newCustom.corners.name,
                    newCustom.backgroundArgb?.toString(16) ?: "",
                ).joinToString("|"),
            ).apply()
        }
    }

    /**
     * These labels differ from the enum names, e.g. WEED shows as "Emerald". The prefs store the
     * enum name.
     */
    fun skinLabel(s: Tv2Skin): String = when (s) {
        Tv2Skin.MODERN -> "MELNERIX Gold"
        Tv2Skin.RETRO -> "Retro"
        Tv2Skin.ORBITAL -> "Orbital"
        Tv2Skin.WEED -> "Emerald"
        Tv2Skin.NETFLIX -> "Netflix"
    }

    /** The premium flag the UI reads. */
    var premiumNetflix by mutableStateOf(false)
}
