package au.melnerix.tv;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.graphics.AndroidPath;
import androidx.compose.ui.graphics.AndroidPath_androidKt;

import coil.util._Bitmaps;

import java.util.ArrayList;
import java.util.List;

import kotlin.SynchronizedLazyImpl;
import kotlin.collections.CollectionsKt__CollectionsKt;

public abstract class GemArts {

    // Gem art, built on first use
    public static final SynchronizedLazyImpl all$delegate = _Bitmaps.lazy(new TvHiss$$ExternalSyntheticLambda0(8));

    // Joins the points in order into one closed path.
    public static AndroidPath path(List pts) {
        AndroidPath p = AndroidPath_androidKt.Path();
        int i = 0;
        for (Object obj : pts) {
            int next = i + 1;
            // Guard from indexed iteration: i only goes negative after Int.MAX_VALUE points.
            if (i < 0) {
                CollectionsKt__CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // Offset packs x into the high 32 bits and y into the low 32, each as raw float bits.
            long point = ((Offset) obj).packedValue;
            float x = Float.intBitsToFloat((int) (point >> 32));
            float y = Float.intBitsToFloat((int) (point & 0xffffffffL));
            // The first point starts the path. An empty list gives a path with no segments.
            if (i == 0) {
                p.moveTo(x, y);
            } else {
                p.lineTo(x, y);
            }
            i = next;
        }
        p.close();
        return p;
    }

    /**
     * Places n points evenly on a circle around (0, 0), with topAngle in degrees placing the
     * first. With n = 6 and topAngle = -90, the first is (0, -radius), the top on a y-down canvas,
     * then one every 60 degrees. n = 0 gives an empty list.
     */
    public static ArrayList ring(int n, float radius, float topAngle) {
        ArrayList points = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            double a = (((i * 360.0f) / n) + topAngle) * 3.1415927f / 180.0f;
            float x = ((float) Math.cos(a)) * radius;
            float y = ((float) Math.sin(a)) * radius;
            // Packed the same way path reads it: x high, y low.
            points.add(new Offset((Float.floatToRawIntBits(y) & 4294967295L) | ((long) Float.floatToRawIntBits(x) << 32)));
        }
        return points;
    }
}
