package au.melnerix.tv;

import androidx.compose.ui.graphics.AndroidPath;
import androidx.compose.ui.graphics.LinearGradient;

public final class GemArt {

    // Prebuilt shapes and brushes for drawing one gem.
    public final AndroidPath body;
    public final AndroidPath table;
    public final AndroidPath lightFacets;
    public final AndroidPath darkFacets;
    public final LinearGradient bodyBrush;
    public final LinearGradient tableBrush;
    public final long rim;

    /**
     * Stores the given paths and brushes as they are. Nothing is copied, so later changes to those
     * objects show up here.
     */
    public GemArt(AndroidPath body, AndroidPath table, AndroidPath lightFacets, AndroidPath darkFacets, LinearGradient bodyBrush, LinearGradient tableBrush, long rim) {
        this.body = body;
        this.table = table;
        this.lightFacets = lightFacets;
        this.darkFacets = darkFacets;
        this.bodyBrush = bodyBrush;
        this.tableBrush = tableBrush;
        this.rim = rim;
    }
}
