/*
 * Holds a complete colour theme as twenty-one final fields, each a Compose Color in its packed
 * long form. A caller builds it once through the positional constructor and reads the public
 * fields directly; nothing changes afterwards. equals, hashCode and toString each walk every field
 * in declaration order, so two palettes with the same colours compare equal, share a hash and
 * print the same text.
 */
package au.melnerix.tv.tv2;

import androidx.compose.ui.Modifier$_CC;
import androidx.compose.ui.graphics.Color;

public final class Tv2Palette {

    /**
     * Each field is a raw long, not a Color object, so it is compared, hashed and printed through
     * the Color helpers below, which read the long as a packed colour.
     */
    public final long stage;
    public final long playerBg;
    public final long videoVoid;
    public final long bg;
    public final long bgDeep;
    public final long accent;
    public final long accent200;
    public final long accent300;
    public final long accent400;
    public final long text;
    public final long tileTop;
    public final long tileBottom;
    public final long tileTitle;
    public final long profileAvatarTop;
    public final long profileAvatarBottom;
    public final long profileInitial;
    public final long navAvatarTop;
    public final long navAvatarBottom;
    public final long navInitial;
    public final long keyIdleBg;
    public final long keyIdleBorder;

    /**
     * All twenty-one parameters are longs given in field order, so the compiler cannot catch two
     * swapped arguments; a swapped pair only shows up as wrong colours on screen or as an
     * unexpected result from equals.
     */
    public Tv2Palette(long stage, long playerBg, long videoVoid, long bg, long bgDeep, long accent, long accent200, long accent300, long accent400, long text, long tileTop, long tileBottom, long tileTitle, long profileAvatarTop, long profileAvatarBottom, long profileInitial, long navAvatarTop, long navAvatarBottom, long navInitial, long keyIdleBg, long keyIdleBorder) {
        this.stage = stage;
        this.playerBg = playerBg;
        this.videoVoid = videoVoid;
        this.bg = bg;
        this.bgDeep = bgDeep;
        this.accent = accent;
        this.accent200 = accent200;
        this.accent300 = accent300;
        this.accent400 = accent400;
        this.text = text;
        this.tileTop = tileTop;
        this.tileBottom = tileBottom;
        this.tileTitle = tileTitle;
        this.profileAvatarTop = profileAvatarTop;
        this.profileAvatarBottom = profileAvatarBottom;
        this.profileInitial = profileInitial;
        this.navAvatarTop = navAvatarTop;
        this.navAvatarBottom = navAvatarBottom;
        this.navInitial = navInitial;
        this.keyIdleBg = keyIdleBg;
        this.keyIdleBorder = keyIdleBorder;
    }

    /**
     * Returns false at the first field whose colour differs, checking in declaration order, and
     * true only when all twenty-one match; a field added to the class has to be added here, in
     * hashCode and in toString together, so equal palettes keep equal hashes.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Tv2Palette)) return false;
        Tv2Palette that = (Tv2Palette) other;
        // Color.equals_impl0 compares the two packed values directly, so colours with identical
        // bits are equal however they were built.
        if (!Color.equals_impl0(this.stage, that.stage)) return false;
        if (!Color.equals_impl0(this.playerBg, that.playerBg)) return false;
        if (!Color.equals_impl0(this.videoVoid, that.videoVoid)) return false;
        if (!Color.equals_impl0(this.bg, that.bg)) return false;
        if (!Color.equals_impl0(this.bgDeep, that.bgDeep)) return false;
        if (!Color.equals_impl0(this.accent, that.accent)) return false;
        if (!Color.equals_impl0(this.accent200, that.accent200)) return false;
        if (!Color.equals_impl0(this.accent300, that.accent300)) return false;
        if (!Color.equals_impl0(this.accent400, that.accent400)) return false;
        if (!Color.equals_impl0(this.text, that.text)) return false;
        if (!Color.equals_impl0(this.tileTop, that.tileTop)) return false;
        if (!Color.equals_impl0(this.tileBottom, that.tileBottom)) return false;
        if (!Color.equals_impl0(this.tileTitle, that.tileTitle)) return false;
        if (!Color.equals_impl0(this.profileAvatarTop, that.profileAvatarTop)) return false;
        if (!Color.equals_impl0(this.profileAvatarBottom, that.profileAvatarBottom)) return false;
        if (!Color.equals_impl0(this.profileInitial, that.profileInitial)) return false;
        if (!Color.equals_impl0(this.navAvatarTop, that.navAvatarTop)) return false;
        if (!Color.equals_impl0(this.navAvatarBottom, that.navAvatarBottom)) return false;
        if (!Color.equals_impl0(this.navInitial, that.navInitial)) return false;
        if (!Color.equals_impl0(this.keyIdleBg, that.keyIdleBg)) return false;
        if (!Color.equals_impl0(this.keyIdleBorder, that.keyIdleBorder)) return false;
        return true;
    }

    /**
     * Folds the twenty-one colour hashes left to right as result*31+next, so field order matters:
     * if stage hashes to 1 and playerBg to 2, the first step gives 1*31+2 = 33, while swapping
     * them gives 2*31+1 = 63. Int overflow just wraps, which is harmless because only agreement
     * with equals is required.
     */
    public int hashCode() {
        int result = Color.hashCode_impl(this.stage);
        result = result * 31 + Color.hashCode_impl(this.playerBg);
        result = result * 31 + Color.hashCode_impl(this.videoVoid);
        result = result * 31 + Color.hashCode_impl(this.bg);
        result = result * 31 + Color.hashCode_impl(this.bgDeep);
        result = result * 31 + Color.hashCode_impl(this.accent);
        result = result * 31 + Color.hashCode_impl(this.accent200);
        result = result * 31 + Color.hashCode_impl(this.accent300);
        result = result * 31 + Color.hashCode_impl(this.accent400);
        result = result * 31 + Color.hashCode_impl(this.text);
        result = result * 31 + Color.hashCode_impl(this.tileTop);
        result = result * 31 + Color.hashCode_impl(this.tileBottom);
        result = result * 31 + Color.hashCode_impl(this.tileTitle);
        result = result * 31 + Color.hashCode_impl(this.profileAvatarTop);
        result = result * 31 + Color.hashCode_impl(this.profileAvatarBottom);
        result = result * 31 + Color.hashCode_impl(this.profileInitial);
        result = result * 31 + Color.hashCode_impl(this.navAvatarTop);
        result = result * 31 + Color.hashCode_impl(this.navAvatarBottom);
        result = result * 31 + Color.hashCode_impl(this.navInitial);
        result = result * 31 + Color.hashCode_impl(this.keyIdleBg);
        // The fields folded here must stay within those compared in equals, or two equal palettes
        // could hash differently.
        result = result * 31 + Color.hashCode_impl(this.keyIdleBorder);
        return result;
    }

    /**
     * Builds Tv2Palette(name=value, ...) in declaration order, rendering each value with
     * Color.toString_impl rather than as the raw long, so the text shows readable colours.
     */
    public String toString() {
        // Modifier$_CC.m returns the builder already holding the first five pieces, ending with
        // the videoVoid label, so the appends below continue with that value.
        StringBuilder sb = Modifier$_CC.m("Tv2Palette(stage=", Color.toString_impl(this.stage), ", playerBg=", Color.toString_impl(this.playerBg), ", videoVoid=");
        sb.append(Color.toString_impl(this.videoVoid));
        sb.append(", bg=");
        sb.append(Color.toString_impl(this.bg));
        sb.append(", bgDeep=");
        sb.append(Color.toString_impl(this.bgDeep));
        sb.append(", accent=");
        sb.append(Color.toString_impl(this.accent));
        sb.append(", accent200=");
        sb.append(Color.toString_impl(this.accent200));
        sb.append(", accent300=");
        sb.append(Color.toString_impl(this.accent300));
        sb.append(", accent400=");
        sb.append(Color.toString_impl(this.accent400));
        sb.append(", text=");
        sb.append(Color.toString_impl(this.text));
        sb.append(", tileTop=");
        sb.append(Color.toString_impl(this.tileTop));
        sb.append(", tileBottom=");
        sb.append(Color.toString_impl(this.tileBottom));
        sb.append(", tileTitle=");
        sb.append(Color.toString_impl(this.tileTitle));
        sb.append(", profileAvatarTop=");
        sb.append(Color.toString_impl(this.profileAvatarTop));
        sb.append(", profileAvatarBottom=");
        sb.append(Color.toString_impl(this.profileAvatarBottom));
        sb.append(", profileInitial=");
        sb.append(Color.toString_impl(this.profileInitial));
        sb.append(", navAvatarTop=");
        sb.append(Color.toString_impl(this.navAvatarTop));
        sb.append(", navAvatarBottom=");
        sb.append(Color.toString_impl(this.navAvatarBottom));
        sb.append(", navInitial=");
        sb.append(Color.toString_impl(this.navInitial));
        sb.append(", keyIdleBg=");
        sb.append(Color.toString_impl(this.keyIdleBg));
        sb.append(", keyIdleBorder=");
        sb.append(Color.toString_impl(this.keyIdleBorder));
        sb.append(")");
        return sb.toString();
    }

}
