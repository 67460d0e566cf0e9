package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/**
 * Colors are packed 0xAARRGGBB longs. Every value at or above 0xFF000000 is fully opaque.
 */
public abstract class AurumColors {
    public static final long surface000 = Brush.Color(4278650634L);
    public static final long surface100 = Brush.Color(4279111186L);
    public static final long surface200 = Brush.Color(4279637532L);
    public static final long surface300 = Brush.Color(4280295465L);
    public static final long line = Brush.Color(4281084982L);
    public static final long ink = Brush.Color(4294242278L);
    public static final long inkMuted = Brush.Color(4288912787L);

    static {
        Brush.Color(4285491811L);
    }

    public static final long gold = Brush.Color(4291406190L);
    public static final long goldStrong = Brush.Color(4293051791L);
    public static final long goldDeep = Brush.Color(4287591492L);
    public static final long onGold = Brush.Color(4279899144L);
    public static final long live = Brush.Color(4291310138L);
    public static final long onLive = Brush.Color(4294967295L);
    /**
     * This value is below 0xFF000000, so unlike the others the scrim is partly transparent.
     */
    public static final long scrim = Brush.Color(3087468298L);

    public static long getInk_0d7_KjU() {
        return ink;
    }

    public static long getInkMuted_0d7_KjU() {
        return inkMuted;
    }

    public static long getSurface100_0d7_KjU() {
        return surface100;
    }

    public static long getSurface300_0d7_KjU() {
        return surface300;
    }
}
