package au.melnerix.tv;

import androidx.compose.foundation.gestures.Orientation;
import androidx.compose.foundation.lazy.LazyListMeasureResult;
import androidx.compose.foundation.lazy.LazyListMeasuredItem;
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult;
import androidx.compose.foundation.lazy.grid.LazyGridMeasuredItem;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Position is a grid point (x, y) plus t steps along dir. With x = 2, dx = -1 and t = 0.25, getFx
 * gives 1.75.
 */
public final class GlowMover {
    public float t;
    public GlowDir dir;
    public boolean moving;
    public int x;
    public int y;

    public GlowMover(int px, int py, GlowDir direction) {
        this.x = px;
        this.y = py;
        this.dir = direction;
        this.moving = true;
    }

    /**
     * Next item past the visible ones: last index + 1 going forward, first index - 1 going back.
     * The result can be -1 or one past the last item, since no bounds are checked here. An empty
     * visible list throws NoSuchElementException.
     */
    public static int calculateClosestNextItemToPrefetch(LazyGridMeasureResult result, boolean forward) {
        if (forward) {
            return ((LazyGridMeasuredItem) CollectionsKt.last((List) result.visibleItemsInfo)).index + 1;
        }
        return ((LazyGridMeasuredItem) CollectionsKt.first((List) result.visibleItemsInfo)).index - 1;
    }

    /**
     * Same rule as the grid version, for a list.
     */
    public static int calculateIndexToPrefetch(LazyListMeasureResult result, boolean forward) {
        if (forward) {
            return ((LazyListMeasuredItem) CollectionsKt.last((List) result.visibleItemsInfo)).index + 1;
        }
        return ((LazyListMeasuredItem) CollectionsKt.first((List) result.visibleItemsInfo)).index - 1;
    }

    public static int calculateLineIndexToPrefetch(LazyGridMeasureResult result, boolean forward) {
        LazyGridMeasuredItem item = (LazyGridMeasuredItem) (forward
                ? CollectionsKt.last((List) result.visibleItemsInfo)
                : CollectionsKt.first((List) result.visibleItemsInfo));
        // Rows for a vertical grid, columns for a horizontal one
        int line = result.orientation == Orientation.Vertical ? item.row : item.column;
        // Line-level counterpart: one line beyond the edge, possibly -1.
        return forward ? line + 1 : line - 1;
    }

    public float getFx() {
        return ((float)this.x) + ((GlowDir)this.dir).dx * this.t;
    }

    public float getFy() {
        return ((float)this.y) + ((GlowDir)this.dir).dy * this.t;
    }

    /**
     * Leaves dir null, so getFx and getFy throw until dir is set.
     */
    public GlowMover() {}
}
