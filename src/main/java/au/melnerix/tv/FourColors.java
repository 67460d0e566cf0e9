package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/**
 * Fixed colours for the Four screens, built once when the class loads; every field is final.
 */
public abstract class FourColors {

    public static final CalmPalette palette = new CalmPalette(Brush.Color(4061602886L), Brush.Color(4280431193L), Brush.Color(4294046971L), Brush.Color(4288325576L), Brush.Color(4294953276L), Brush.Color(4280030726L));
    public static final long bg = Brush.Color(4279245363L);
    public static final long board = Brush.Color(4280571593L);
    public static final long boardEdge = Brush.Color(4279910296L);
    public static final long hole = Brush.Color(4278915880L);
    public static final long you = Brush.Color(4294953276L);
    public static final long tv = Brush.Color(4293939310L);
    public static final long win = Brush.Color(4294967295L);

}
