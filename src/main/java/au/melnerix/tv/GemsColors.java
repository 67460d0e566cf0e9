package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

public abstract class GemsColors {

    /**
     * Six colours in a fixed order; anything indexing this list must stay within 0 to 5.
     */
    public static final List gems = CollectionsKt__CollectionsKt.listOf(new Color[]{new Color(Brush.Color(4294925434L)), new Color(Brush.Color(4294942531L)), new Color(Brush.Color(4294959206L)), new Color(Brush.Color(4284473482L)), new Color(Brush.Color(4283413503L)), new Color(Brush.Color(4291263999L))});
    public static final CalmPalette palette = new CalmPalette(Brush.Color(4062518336L), Brush.Color(4281345615L), Brush.Color(4294308095L), Brush.Color(4289305545L), Brush.Color(4294959738L), Brush.Color(4280556048L));
    public static final long bg = Brush.Color(4279964720L);
    public static final long board = Brush.Color(4280687938L);
    public static final long cellA = Brush.Color(4281214032L);
    public static final long cellB = Brush.Color(4280885320L);
    /**
     * Same value as the fifth palette entry.
     */
    public static final long cursor = Brush.Color(4294959738L);
    public static final long selected = Brush.Color(4286574808L);
}
