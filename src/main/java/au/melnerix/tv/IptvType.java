package au.melnerix.tv;

import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;

import kotlin.ResultKt;

/** Text styles: colour, size, weight, family and line height; the last argument is the default-argument mask. */
public abstract class IptvType {
    /**
     * 16646104 is the default-argument mask for this argument set. Passing any further argument
     * requires a different mask. Line height runs 6 sp above font size here; the smaller styles
     * use 4 sp.
     */
    public static final TextStyle pageTitle = new TextStyle(IptvColors.primary, ResultKt.getSp(28), FontWeight.Bold, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(34), 16646104);

    public static final TextStyle banner = new TextStyle(IptvColors.primary, ResultKt.getSp(26), FontWeight.SemiBold, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(32), 16646104);

    public static final TextStyle guideDetail = new TextStyle(IptvColors.primary, ResultKt.getSp(24), FontWeight.SemiBold, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(28), 16646104);

    public static final TextStyle channel = new TextStyle(IptvColors.primary, ResultKt.getSp(20), FontWeight.SemiBold, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(24), 16646104);

    public static final TextStyle control = new TextStyle(IptvColors.primary, ResultKt.getSp(18), FontWeight.Medium, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(22), 16646104);

    /**
     * The only style not drawn in the primary colour.
     */
    public static final TextStyle secondary = new TextStyle(IptvColors.secondary, ResultKt.getSp(16), FontWeight.Normal, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(20), 16646104);

    /**
     * Same size as secondary, but SemiBold and in the primary colour.
     */
    public static final TextStyle badge = new TextStyle(IptvColors.primary, ResultKt.getSp(16), FontWeight.SemiBold, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(20), 16646104);
    public static final TextStyle brand = new TextStyle(IptvColors.primary, ResultKt.getSp(22), FontWeight.Bold, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(26), 16646104);

    /**
     * Same size and line height as control, but Normal weight.
     */
    public static final TextStyle hint = new TextStyle(IptvColors.primary, ResultKt.getSp(18), FontWeight.Normal, FontFamily.SansSerif, 0L, null, null, 0, ResultKt.getSp(22), 16646104);

    public static TextStyle getControl() {
        return control;
    }
}
