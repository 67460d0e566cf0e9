package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

/** Brand colours. */
public abstract class MelnerixColors {
    /**
     * Same values as the IptvColors gold accent. The two are not linked, so edits must be made in
     * both.
     */
    public static final long gold = Brush.Color(0xFFE4B967L);
    public static final long goldLight = Brush.Color(0xFFF7DCA2L);
    public static final long goldDeep = Brush.Color(0xFFA86F2DL);
    public static final long black = Brush.Color(0xFF050608L);
    public static final long pearl = Brush.Color(0xFFF7F4EDL);
    public static final long secondary = Brush.Color(0xFFB9A992L);
}
