package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Brush$Companion;
import androidx.compose.ui.graphics.Color;

import kotlin.collections.CollectionsKt;

/** Melnerix TV palette. */
public abstract class IptvColors {
    /**
     * Each value is a packed colour built from an 0xAARRGGBB literal, where the top byte is alpha.
     */
    public static final long background = Brush.Color(0xFF0A0908L);
    public static final long player = Brush.Color(0xFF000000L);
    public static final long card = Brush.Color(0xFF15130FL);

    public static final long raised = Brush.Color(0xFF231E16L);
    public static final long divider = Brush.Color(0xFF3D3424L);

    public static final long navyTop = Brush.Color(0xFF1E1910L);
    /**
     * Same value as background, so the gradient ends exactly on the page colour. Keep the two in
     * step.
     */
    public static final long navyBottom = Brush.Color(0xFF0A0908L);

    public static final long accent = Brush.Color(0xFFE4B967L);
    /**
     * Same value as accent but kept separate, so changing one leaves the other as it is.
     */
    public static final long focus = Brush.Color(0xFFE4B967L);
    public static final long primary = Brush.Color(0xFFF7F4EDL);
    public static final long secondary = Brush.Color(0xFFB9A992L);
    public static final long disabled = Brush.Color(0xFF857A6AL);

    public static final long focusSurface = Brush.Color(0xFF3A2D16L);
    public static final long onFocus = Brush.Color(0xFFFFFFFFL);

    // Foreground on the gold accent.
    public static final long onAccent = Brush.Color(0xFF050608L);

    public static final long live = Brush.Color(0xFFFF3B3BL);
    public static final long errorText = Brush.Color(0xFFFF9C9CL);

    public static final long logoLight = Brush.Color(0xFFEFE9DDL);
    public static final long logoDark = Brush.Color(0xFF15130FL);

    /**
     * A 0x73 alpha is 115/255, about 45% black. The int literal only works because its top byte is
     * below 0x80. A higher alpha needs the L suffix, or sign extension fills the upper bits.
     */
    public static final long scrim = Brush.Color(0x73000000);
    /**
     * A 0xF5 alpha is 245/255, about 96% opaque over the background colour.
     */
    public static final long bannerSurface = Brush.Color(0xF50A0908L);
    public static final long panel = Brush.Color(0xFF0A0908L);
    public static final long selectedGroup = Brush.Color(0xFF2A2214L);

    // Programme-guide lane fills.
    public static final long guideNow = Brush.Color(0xFF2A2214L);
    public static final long guideFuture = Brush.Color(0xFF15130FL);
    public static final long guidePast = Brush.Color(0xFF0E0D0BL);

    static {
        // Gold gradient from deep to light; the result is not kept.
        Brush$Companion.horizontalGradient_8A_3gB4$default_2(CollectionsKt.listOf(new Color[]{
                new Color(Brush.Color(0xFFA86F2DL)), new Color(accent), new Color(Brush.Color(0xFFF7DCA2L))}),
                0.0F, 0.0F, 14);
    }

    /**
     * Plain getter for secondary.
     */
    public static long getSecondary_0d7_KjU() {
        return secondary;
    }
}
