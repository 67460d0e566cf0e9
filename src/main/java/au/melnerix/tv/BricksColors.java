package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt__CollectionsKt;
import kotlin.collections.MapsKt__MapsKt;

public abstract class BricksColors {
    public static final long bg = Brush.Color(4279111712L);
    public static final long field = Brush.Color(4279572526L);
    public static final long paddle = Brush.Color(4293587199L);
    /**
     * Same value as the WIDE power color below, so change both together.
     */
    public static final long paddleWide = Brush.Color(4286570696L);
    public static final long ball = Brush.Color(4294964438L);
    public static final List rows;
    public static final Object power;
    public static final CalmPalette palette;

    static {
        // Eight row colors; indexes 0 to 7 only. The third row uses the same value as the MULTI
        // power color.
        rows = CollectionsKt__CollectionsKt.listOf((Object[]) new Color[]{new Color(Brush.Color(4294929291L)), new Color(Brush.Color(4294942554L)), new Color(Brush.Color(4294956124L)), new Color(Brush.Color(4288405853L)), new Color(Brush.Color(4283422402L)), new Color(Brush.Color(4283803903L)), new Color(Brush.Color(4287397119L)), new Color(Brush.Color(4291984639L))});
        // Only these three powers have colors. Looking up any other key returns null.
        power = MapsKt__MapsKt.mapOf(new Pair(BricksPower.WIDE, new Color(Brush.Color(4286570696L))), new Pair(BricksPower.MULTI, new Color(Brush.Color(4294956124L))), new Pair(BricksPower.SLOW, new Color(Brush.Color(4287412479L))));
        // The first color is below 0xFF000000, so it is partly transparent.
        palette = new CalmPalette(Brush.Color(4061797944L), Brush.Color(4280494151L), Brush.Color(4293980927L), Brush.Color(4288323784L), Brush.Color(4294942554L), Brush.Color(4279898662L));
    }
}
