package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/** Crossword colours and the calm palette its board uses. */
public abstract class CrosswordColors {
    public static final long bg = Brush.Color(4280230960L);
    public static final long square = Brush.Color(4294703345L);
    public static final long block = Brush.Color(4279572770L);
    public static final long word = Brush.Color(4292339442L);      // highlighted run
    public static final long cursor = Brush.Color(4294100859L);    // active square
    public static final long letter = Brush.Color(4280232502L);
    public static final long wrong = Brush.Color(4290795851L);
    public static final long revealed = Brush.Color(4282220198L);
    public static final long number = Brush.Color(4285430408L);

    /**
     * The accent matches cursor, and the ink on the accent matches bg, so the calm board shares
     * the crossword's colours.
     */
    public static final CalmPalette palette = new CalmPalette(
            Brush.Color(4062653755L),
            Brush.Color(4281415753L),
            Brush.Color(4294046453L),
            Brush.Color(4288324533L),
            Brush.Color(4294100859L),
            Brush.Color(4280230960L));
}
