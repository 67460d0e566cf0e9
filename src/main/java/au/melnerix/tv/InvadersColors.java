package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;

import coil.network.HttpException;

public abstract class InvadersColors {

    public static final long bg = Brush.Color(4278651412L);
    public static final long field = Brush.Color(4278915104L);
    public static final long edge = Brush.Color(4280166980L);
    public static final long text = Brush.Color(4293915640L);
    public static final long dim = Brush.Color(4287404717L);
    public static final long accent = Brush.Color(4283291903L);
    public static final long gold = Brush.Color(4294953276L);
    public static final long cannon = Brush.Color(4286382002L);
    public static final long shield = Brush.Color(4282244228L);
    public static final long shot = Brush.Color(4294967295L);
    /**
     * Same value as gold.
     */
    public static final long bomb = Brush.Color(4294953276L);
    public static final long ufo = Brush.Color(4294921070L);
    public static final long boom = Brush.Color(4294937149L);

    /**
     * Colour by InvaderKind ordinal. Only ordinals 0 to 2 are mapped and any other throws, so a
     * new kind needs a case here. Ordinal 1 matches accent.
     */
    public static long of_vNxB06k(InvaderKind kind) {
        switch (kind.ordinal()) {
            case 0:
                return Brush.Color(4294929355L);
            case 1:
                return Brush.Color(4283291903L);
            case 2:
                return Brush.Color(4290314091L);
            default:
                throw new HttpException(0);
        }
    }
}
