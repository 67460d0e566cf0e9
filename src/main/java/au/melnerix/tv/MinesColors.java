package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Minesweeper colours. */
public abstract class MinesColors {
    public static final long bg = Brush.Color(0xFF1A2026L);
    /** A tile not yet opened. */
    public static final long hidden = Brush.Color(0xFF55708AL);
    /** Alternate shade for hidden tiles. */
    public static final long hiddenAlt = Brush.Color(0xFF4D6880L);
    /** An opened tile. */
    public static final long open = Brush.Color(0xFFE9E4DAL);
    /**
     * Alternates with open in the same way hiddenAlt does with hidden.
     */
    public static final long openAlt = Brush.Color(0xFFE1DBCFL);
    /** The tile you hit a mine on. */
    public static final long boom = Brush.Color(0xFFE0574FL);
    /**
     * Flag marker colour, kept distinct from boom.
     */
    public static final long flag = Brush.Color(0xFFF2643FL);
    public static final long mine = Brush.Color(0xFF242A31L);
    /** The frame around the selected tile. */
    public static final long cursor = Brush.Color(0xFFFFD45CL);

    // Colours of the field numbers 1 to 8.
    public static final List numbers = CollectionsKt.listOf(new Color[]{
        new Color(Brush.Color(0xFF2F6FD1L)),
        new Color(Brush.Color(0xFF2E8B57L)),
        new Color(Brush.Color(0xFFD1453BL)),
        new Color(Brush.Color(0xFF7B4CC2L)),
        new Color(Brush.Color(0xFF9A3B2EL)),
        new Color(Brush.Color(0xFF1F8C8CL)),
        new Color(Brush.Color(0xFF333333L)),
        new Color(Brush.Color(0xFF7A7A7AL))});

    /**
     * The fifth entry equals cursor. The first has alpha 0xF2, about 95% opaque.
     */
    public static final CalmPalette palette = new CalmPalette(
        Brush.Color(0xF2222A32L),
        Brush.Color(0xFF2C3640L),
        Brush.Color(0xFFEFF2F5L),
        Brush.Color(0xFF9AA8B5L),
        Brush.Color(0xFFFFD45CL),
        Brush.Color(0xFF1E2228L)
    );
}
