package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The four kids' colours, in order. */
public abstract class KidsColours {
    /**
     * Order in all is red, gold, pink, blue. An index into it picks the colour, for example 2
     * gives pink.
     */
    public static final long red = Brush.Color(0xFFE50914L);
    public static final long gold = Brush.Color(0xFFFFB81CL);
    public static final long pink = Brush.Color(0xFFFF2E92L);
    public static final long blue = Brush.Color(0xFF2E7BD6L);

    /**
     * Reordering this list changes which colour each index maps to.
     */
    public static final List all = CollectionsKt.listOf(new Color[]{
            new Color(red),
            new Color(gold),
            new Color(pink),
            new Color(blue)});
}
