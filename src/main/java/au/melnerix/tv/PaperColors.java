package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

/**
 * The Paperboy palette.
 */
public abstract class PaperColors {
    /**
     * Each colour is kept as the long that Brush.Color returns, not as a Color object; wrap it in
     * Color where an object is needed, as the lists below do.
     */
    public static final long bg       = Brush.Color(4279506730L);
    public static final long text     = Brush.Color(4294374122L);
    public static final long dim      = Brush.Color(4289112510L);
    public static final long accent   = Brush.Color(4294948167L);
    public static final long good     = Brush.Color(4286439562L);
    public static final long bad      = Brush.Color(4294929246L);
    public static final long button   = Brush.Color(4280691268L);

    // the made-up street
    public static final long skyTop     = Brush.Color(4281612395L);
    public static final long skyLow     = Brush.Color(4294420350L);
    public static final long lawn       = Brush.Color(4284195923L);
    public static final long lawnStripe = Brush.Color(4284919901L);
    public static final long hedge      = Brush.Color(4281298487L);
    public static final long path       = Brush.Color(4293582013L);
    public static final long pavement   = Brush.Color(4291412920L);
    public static final long slab       = Brush.Color(4290097059L);
    public static final long kerb       = Brush.Color(4293518554L);
    public static final long road       = Brush.Color(4282007111L);
    public static final long dash       = Brush.Color(4293783021L);
    public static final long lit        = Brush.Color(4294959754L);
    public static final long unlit      = Brush.Color(4285497496L);
    public static final long dullDoor   = Brush.Color(4284442227L);
    public static final long mailbox    = Brush.Color(4292428603L);
    public static final long dullBox    = Brush.Color(4287469220L);
    public static final long paper      = Brush.Color(4294440172L);
    public static final long ink        = Brush.Color(4281019702L);
    public static final long shirt      = Brush.Color(4281316776L);
    public static final long frame      = Brush.Color(4293413949L);

    /** House wall colours, for the row to cycle through. */
    public static final List<Color> walls = CollectionsKt__CollectionsKt.listOf(new Color[]{
            new Color(Brush.Color(4294963410L)), new Color(Brush.Color(4291685336L)), new Color(Brush.Color(4291419378L)),
            new Color(Brush.Color(4294103245L)), new Color(Brush.Color(4293514416L)), new Color(Brush.Color(4292661488L))});
    /**
     * walls, roofs and doors each hold six colours and cars holds five, so an index taken modulo
     * six fits the first three lists but not cars.
     */
    public static final List<Color> roofs = CollectionsKt__CollectionsKt.listOf(new Color[]{
            new Color(Brush.Color(4288363578L)), new Color(Brush.Color(4283061352L)), new Color(Brush.Color(4286205742L)),
            new Color(Brush.Color(4281297514L)), new Color(Brush.Color(4285218670L)), new Color(Brush.Color(4287257139L))});
    public static final List<Color> doors = CollectionsKt__CollectionsKt.listOf(new Color[]{
            new Color(Brush.Color(4293214266L)), new Color(Brush.Color(4281302497L)), new Color(Brush.Color(4280722010L)),
            new Color(Brush.Color(4294095410L)), new Color(Brush.Color(4288371158L)), new Color(Brush.Color(4294933053L))});
    /**
     * These lists come from listOf over an array and are fixed-size, so adding or removing at run
     * time throws; change a palette here instead.
     */
    public static final List<Color> cars = CollectionsKt__CollectionsKt.listOf(new Color[]{
            new Color(Brush.Color(4282351577L)), new Color(Brush.Color(4293047100L)), new Color(Brush.Color(4292432719L)),
            new Color(Brush.Color(4287602869L)), new Color(Brush.Color(4283611016L))});

}
