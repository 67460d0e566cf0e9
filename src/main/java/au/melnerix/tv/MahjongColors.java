package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Mahjong board colours. */
public abstract class MahjongColors {
    /**
     * The page behind the felt, a shade darker than it.
     */
    public static final long bg = Brush.Color(0xFF173A31L);
    /** The mat the tiles sit on. */
    public static final long felt = Brush.Color(0xFF1F4A3FL);

    // A tile is a FACE and a SIDE (the thickness it sits on the table).
    public static final long faceTop = Brush.Color(0xFFFFFBF0L);
    public static final long faceBottom = Brush.Color(0xFFF1E6CCL);
    public static final long side = Brush.Color(0xFFC7A46AL);
    public static final long sideDark = Brush.Color(0xFF8E6F3EL);

    /**
     * Same value as the palette's fifth entry. Change both together.
     */
    public static final long cursor = Brush.Color(0xFFFFC94DL);
    /** A selected tile. */
    public static final long picked = Brush.Color(0xFF2FB38AL);
    /**
     * Face fill used with the picked colour.
     */
    public static final long pickedFace = Brush.Color(0xFFD9F3E6L);
    public static final long hint = Brush.Color(0xFF5AA9FFL);
    public static final long line = Brush.Color(0xFFFFD86BL);

    public static final long dots = Brush.Color(0xFF1F63B5L);
    public static final long bamboo = Brush.Color(0xFF1E8A4CL);
    public static final long numerals = Brush.Color(0xFFC0322BL);
    public static final long wind = Brush.Color(0xFF1F2A36L);
    /** Dragon colours: the numerals, bamboo and dots colours. */
    public static final List dragons = CollectionsKt.listOf(new Color[]{new Color(numerals), new Color(bamboo), new Color(dots)});

    /**
     * Six colours for the calm overlay. The first has alpha 0xF2, about 95% opaque.
     */
    public static final CalmPalette palette = new CalmPalette(
        Brush.Color(0xF2163029L),
        Brush.Color(0xFF2A5246L),
        Brush.Color(0xFFF1F5EFL),
        Brush.Color(0xFF9DB8AEL),
        Brush.Color(0xFFFFC94DL),
        Brush.Color(0xFF1E2B26L)
    );
}
