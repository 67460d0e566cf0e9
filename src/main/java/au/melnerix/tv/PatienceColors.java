package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/**
 * Patience table and card colours.
 */
public abstract class PatienceColors {
    public static final long bg   = Brush.Color(4279188282L);
    public static final long slot = Brush.Color(4279718224L);
    public static final long face = Brush.Color(4294703345L);
    public static final long red    = Brush.Color(4291572788L);
    public static final long black  = Brush.Color(4280034096L);
    public static final long back   = Brush.Color(4281289354L);
    public static final long backLine = Brush.Color(4283197614L);
    public static final long focus  = Brush.Color(4294956124L);
    public static final long held   = Brush.Color(4286570696L);

    /**
     * The fifth colour passed here is the same value as focus, so change both together if the two
     * should keep matching.
     */
    public static final CalmPalette palette = new CalmPalette(
            Brush.Color(4061282110L), Brush.Color(4280046418L), Brush.Color(4294113010L),
            Brush.Color(4289053373L), Brush.Color(4294956124L), Brush.Color(4279970336L));
}
