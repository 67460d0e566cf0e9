package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Brush$Companion;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.LinearGradient;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

/** Colours and gradients for the retro TV guide. */
public abstract class RetroColors {
    /** Top of the sky gradient. */
    public static final long SkyTop = Brush.Color(4281800269L);

    /**
     * Returns the one shared gradient built in the static block, so every caller gets the same
     * instance.
     */
    public static LinearGradient getSky() {
        return Sky;
    }

    public static final long Header   = Brush.Color(4280027735L);
    public static final long Panel    = Brush.Color(4280363098L);
    public static final long Footer   = Brush.Color(4280496752L);
    public static final long Row      = Brush.Color(4279904114L);
    public static final long RowAlt   = Brush.Color(4279575137L);
    public static final long Cell     = Brush.Color(4280167300L);
    public static final long CellFocus= Brush.Color(4282011848L);
    public static final long TimeHeader= Brush.Color(4280287322L);
    public static final long Grid      = Brush.Color(4278520360L);
    public static final long BevelLight = Brush.Color(4282542270L);
    public static final long BevelDark  = Brush.Color(4279244600L);

    public static final long Yellow = Brush.Color(4294967040L);
    public static final long Text   = Brush.Color(4294243310L);
    public static final long Muted  = Brush.Color(4289244377L);
    public static final long Cyan   = Brush.Color(4286641393L);
    public static final long Live   = Brush.Color(4294918216L);

    public static final LinearGradient Gold;
    public static final LinearGradient Tuned;
    public static final LinearGradient Sky;
    public static final List IconTints;

    static {
        final long skyMid = Brush.Color(4285871658L);
        final long skyHigh = Brush.Color(4290270983L);

        // Gold runs top to bottom through three stops, and Tuned runs left to right through two.
        Gold = Brush$Companion.verticalGradient_8A_3gB4$default_2(CollectionsKt__CollectionsKt.listOf(new Color[]{new Color(Brush.Color(4291257600L)), new Color(Brush.Color(4287444491L)), new Color(Brush.Color(4282524484L))}), 0.0F, 0.0F, 14);
        Tuned = Brush$Companion.horizontalGradient_8A_3gB4$default_2(CollectionsKt__CollectionsKt.listOf(new Color[]{new Color(Brush.Color(4290404608L)), new Color(Brush.Color(4283707466L))}), 0.0F, 0.0F, 14);
        // SkyTop is declared above this block, so it is already set when Sky is built. If it were
        // moved below the block, Sky would read it as 0.
        Sky = Brush$Companion.verticalGradient_8A_3gB4$default_2(CollectionsKt__CollectionsKt.listOf(new Color[]{new Color(SkyTop), new Color(skyMid), new Color(skyHigh)}), 0.0F, 0.0F, 14);
        // There are eight tints, so any index into them must stay below eight, for example by
        // taking it modulo the list size.
        IconTints = CollectionsKt__CollectionsKt.listOf(new Color[]{new Color(Brush.Color(4294937149L)), new Color(Brush.Color(4294921581L)), new Color(Brush.Color(4292467174L)), new Color(Brush.Color(4290350335L)), new Color(Brush.Color(4284212093L)), new Color(Brush.Color(4283422952L)), new Color(Brush.Color(4294934235L)), new Color(Brush.Color(4294957133L))});
    }
}
