package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt__CollectionsKt;

/** Palette for the burrow game. */
public abstract class BurrowColors {
    /**
     * Each colour is kept as the raw long that Brush.Color returns, so it can be passed around
     * without boxing.
     */
    public static final long bg = Brush.Color(4279373323L);
    public static final long edge = Brush.Color(4282002464L);
    public static final long text = Brush.Color(4294373350L);
    public static final long dim = Brush.Color(4289239434L);

    /**
     * gold holds the same value as the third entry of gems.
     */
    public static final long accent = Brush.Color(4294947924L);
    public static final long gold = Brush.Color(4294956124L);

    // Earth.
    public static final long tunnel = Brush.Color(4280030223L);
    public static final long tunnelRim = Brush.Color(4281016087L);
    public static final long sky = Brush.Color(4281023068L);
    public static final long grass = Brush.Color(4284332876L);
    public static final long grassDark = Brush.Color(4282289206L);

    // The mole.
    public static final long mole = Brush.Color(4285424512L);
    public static final long moleLight = Brush.Color(4287858598L);
    public static final long snout = Brush.Color(4294943678L);

    // The enemies.
    public static final long beetle = Brush.Color(4294928957L);
    public static final long beetleDark = Brush.Color(4287507476L);
    public static final long digger = Brush.Color(4290145279L);
    public static final long diggerDark = Brush.Color(4283769996L);

    /** Loose stones. */
    public static final long stone = Brush.Color(4289179576L);
    public static final long stoneDark = Brush.Color(4284245102L);
    public static final long pebble = Brush.Color(4294110950L);
    public static final long nest = Brush.Color(4294937149L);

    /**
     * gems and soils wrap their values in Color objects because a List cannot hold raw longs.
     */
    public static final List gems = CollectionsKt__CollectionsKt.listOf(new Color[]{
            new Color(Brush.Color(4284281574L)),
            new Color(Brush.Color(4294934216L)),
            new Color(Brush.Color(4294956124L))});

    public static final long panel = Brush.Color(4280951066L);

    /** Soil layers as (light, dark) pairs. */
    public static final List soils = CollectionsKt__CollectionsKt.listOf(new Pair[]{
            new Pair(new Color(Brush.Color(4287257140L)), new Color(Brush.Color(4283051546L))),
            new Pair(new Color(Brush.Color(4288700474L)), new Color(Brush.Color(4284099100L))),
            new Pair(new Color(Brush.Color(4286409294L)), new Color(Brush.Color(4282069542L))),
            new Pair(new Color(Brush.Color(4288445010L)), new Color(Brush.Color(4283777066L)))});
}
