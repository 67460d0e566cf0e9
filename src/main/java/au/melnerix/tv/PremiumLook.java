package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import au.melnerix.tv.tv2.Tv2;

/**
 * Accent colours for the Premium look, built on the Netflix red.
 */
public abstract class PremiumLook {
    /** The Netflix red. */
    public static final long netflixRed = Brush.Color(0xFFE50914L);

    /** The palette's accent when a custom accent or the weed look is set, otherwise the Netflix red. */
    public static long getThemeAccent_0d7_KjU() {
        // The fallback needs both conditions: no custom accent and not the weed look. Either one
        // switches to the palette's accent.
        if (Tv2.getCustom().accentArgb == null && !Tv2.isWeed()) {
            return netflixRed;
        }

        return Tv2.getPalette().accent;
    }

    public static long getThemeAccent200_0d7_KjU() {
        if (Tv2.getCustom().accentArgb == null && !Tv2.isWeed()) {
            // Blends 45% of the way from netflixRed toward white to give the pale variant.
            return Brush.lerp_jxsXWHM(netflixRed, Color.White, .45f);
        }

        return Tv2.getPalette().accent200;
    }

    /** White in the Netflix look, the pale accent when themed, otherwise the given colour. */
    public static long accentPale_l2rxGTc(final long mix) {
        // This check comes first, so when premium netflix is on without the weed look, white wins
        // even if a custom accent is set.
        if (getNetflixColours()) {
            return Color.White;
        }
        if (getAccentThemed()) {
            return getThemeAccent200_0d7_KjU();
        }

        return mix;
    }

    public static boolean getNetflixColours() {
        return Tv2.getPremiumNetflix() && !Tv2.isWeed();
    }

    public static boolean getEmerald() {
        return Tv2.isWeed();
    }

    /** Premium Netflix, the weed look, or a custom accent. */
    public static boolean getAccentThemed() {
        return Tv2.getPremiumNetflix() || Tv2.isWeed() || Tv2.getCustom().accentArgb != null;
    }

}
