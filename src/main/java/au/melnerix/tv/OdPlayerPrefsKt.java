package au.melnerix.tv;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class OdPlayerPrefsKt {
    public static final List OD_LOOK_SIZES = CollectionsKt.listOf(new OdSubSize[]{OdSubSize.Small, OdSubSize.Medium, OdSubSize.Large});
    public static final List OD_LOOK_STYLES = CollectionsKt.listOf(new OdSubBackground[]{OdSubBackground.Shadow, OdSubBackground.BlackBox, OdSubBackground.Yellow, OdSubBackground.Box});

    /**
     * Signed seconds with trailing zeros cut: 1500 gives "+1.5s", -250 gives "−0.25s", 2000 gives
     * "+2.0s".
     */
    public static final java.lang.String odFormatSubOffset(long offsetMs) {
        String trimEnd;
        if (offsetMs == 0) {
            return "0.0s";
        }
        long abs = java.lang.Math.abs(offsetMs);
        long msPerSecond = 1000;
        long seconds = abs / msPerSecond;
        // Padding to three digits first turns 5 ms into "005", giving "+0.005s".
        trimEnd = StringsKt.trimEnd(StringsKt.padStart(java.lang.String.valueOf(abs % msPerSecond), 3, '0'), '0');
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        // Negative values use the Unicode minus sign, not a hyphen.
        sb.append(offsetMs < 0 ? "\u2212" : "+");
        sb.append(seconds);
        sb.append(".");
        sb.append(trimEnd.length() == 0 ? "0" : trimEnd);
        sb.append("s");
        return sb.toString();
    }
}
