/*
 * Holds the fixed colour palette as packed colour values, plus two functions that work out a
 * colour from a depth by blending. ground_vNxB06k finds the band of the depth-ordered strata list
 * that a depth falls in and interpolates toward the next band. tunnel_vNxB06k blends two fixed
 * tones according to depth. The getters return four of the constants unchanged.
 */
package au.melnerix.tv;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.UnsignedKt;
import kotlin.collections.CollectionsKt__CollectionsKt;

public abstract class DeepColors {

    /**
     * Each constant is the packed value of an ARGB literal whose leading FF means fully opaque.
     */
    public static final long bg = Brush.Color(0xFF0D0B10L);
    public static final long text = Brush.Color(0xFFF4EEE6L);
    public static final long dim = Brush.Color(0xFFA59C93L);
    public static final long accent = Brush.Color(0xFFFFB13BL);
    public static final long gold = Brush.Color(0xFFFFD45CL);
    public static final long bad = Brush.Color(0xFFFF5A4EL);
    public static final long good = Brush.Color(0xFF6BE38AL);

    public static final long panel = Brush.Color(0xFF231C18L);
    public static final long panelEdge = Brush.Color(0xFF4A3A2EL);
    public static final long pod = Brush.Color(0xFFFFB13BL);        // = accent
    public static final long podDark = Brush.Color(0xFFB86A12L);

    public static final long glass = Brush.Color(0xFF8FE6FFL);
    public static final long tread = Brush.Color(0xFF2B2A30L);
    public static final long steel = Brush.Color(0xFFB9C0CAL);
    public static final long steelDark = Brush.Color(0xFF6A717CL);
    public static final long scan = Brush.Color(0xFF5CF2E6L);
    public static final long gas = Brush.Color(0xFF9DFF6AL);

    public static final long grass = Brush.Color(0xFF6CC24AL);
    public static final long grassDark = Brush.Color(0xFF3F8A35L);

    // Depth strata (starting depth → colour), blended smoothly by ground_vNxB06k().
    public static final List<Pair<Integer, Color>> strata = CollectionsKt__CollectionsKt.listOf(
            TuplesKt.to(0, new Color(Brush.Color(0xFF9A6A3EL))),
            TuplesKt.to(40, new Color(Brush.Color(0xFF8A5536L))),
            TuplesKt.to(90, new Color(Brush.Color(0xFF7B6A58L))),
            TuplesKt.to(150, new Color(Brush.Color(0xFF5C6370L))),
            TuplesKt.to(215, new Color(Brush.Color(0xFF5B4A6EL))),
            TuplesKt.to(300, new Color(Brush.Color(0xFF6E3B3AL))),
            TuplesKt.to(400, new Color(Brush.Color(0xFF4A1E1CL)))
    );

    // Ore colour palette.
    public static final List<Color> ore = CollectionsKt__CollectionsKt.listOf(
            new Color(Brush.Color(0xFFE07A3EL)),
            new Color(Brush.Color(0xFFC9D6E2L)),
            new Color(Brush.Color(0xFFC0462CL)),
            new Color(Brush.Color(0xFF7CFFB2L)),
            new Color(Brush.Color(0xFFEAF2FFL)),
            new Color(Brush.Color(0xFFFFC93CL)),
            new Color(Brush.Color(0xFFFF5A36L)),
            new Color(Brush.Color(0xFF5CC8FFL)),
            new Color(Brush.Color(0xFFB36BFFL)),
            new Color(Brush.Color(0xFFFFF4A8L))
    );

    // Ground colour at a depth: the strata palette blended smoothly between the bands around it,
    // clamped at both ends.
    public static long ground_vNxB06k(int depth) {
        int i = 0;
        // Scans from the deepest band upward and stops at the first whose start depth is at most
        // depth, so i is the band holding it. A negative depth matches nothing and leaves i at 0.
        for (int n = strata.size() - 1; n >= 0; n--) {
            if (((Number) strata.get(n).getFirst()).intValue() <= depth) { i = n; break; }
        }
        // Clamping to size minus two keeps i+1 a valid index, so depths of 400 and beyond use the
        // last pair of bands, 300 to 400.
        i = UnsignedKt.coerceIn(i, 0, strata.size() - 2);
        Pair<Integer, Color> p0 = strata.get(i);
        int d0 = ((Number) p0.getFirst()).intValue();
        long c0 = ((Color) p0.getSecond()).value;
        Pair<Integer, Color> p1 = strata.get(i + 1);
        int d1 = ((Number) p1.getFirst()).intValue();
        long c1 = ((Color) p1.getSecond()).value;
        // Clamping t makes out-of-range depths take the end colours. Depth 65 falls in band 40 to
        // 90 with t = 25/50 = 0.5. Depth 500 gives t = 2, clamped to 1, and depth −10 gives a
        // negative t, clamped to 0.
        float t = UnsignedKt.coerceIn((float) (depth - d0) / (float) (d1 - d0), 0.0f, 1.0f);
        return Brush.lerp_jxsXWHM(c0, c1, t);
    }

    // Tunnel colour at a depth, darkening until depth 120.
    public static long tunnel_vNxB06k(int level) {
        long warm = Brush.Color(0xFF2A1E17L);
        long cool = Brush.Color(0xFF120C10L);
        // Level 60 gives t = 0.5, halfway between the two tones; any level of 120 or more gives
        // the cool tone, and a negative level gives the warm one.
        return Brush.lerp_jxsXWHM(warm, cool, UnsignedKt.coerceIn((float) level / 120.0f, 0.0f, 1.0f));
    }

    /**
     * Plain accessors for four of the constants above.
     */
    public static long getSteel_0d7_KjU() {
        return steel;
    }

    public static long getSteelDark_0d7_KjU() {
        return steelDark;
    }

    public static long getGrassDark_0d7_KjU() {
        return grassDark;
    }

    public static long getBad_0d7_KjU() {
        return bad;
    }
}
