/*
 * Stores five display values and, on each invoke, forwards them with the composer to
 * TuplesKt.PreviewTile_ecF_xik, then returns Unit.
 */
package au.melnerix.tv.tv2;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.Updater;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Composable callback that redraws the preview tile with its captured arguments.
public final class PreviewTileContent implements Function2 {

    public final boolean isSelected;
    public final long color;
    public final Float progress;
    public final boolean isFocused;
    public final float size;

    public PreviewTileContent(boolean isSelected, long color, Float progress, boolean isFocused, float size, int i) {
        this.isSelected = isSelected;
        this.color = color;
        this.progress = progress;
        this.isFocused = isFocused;
        this.size = size;
    }

    /**
     * The second argument must be a non-null Integer, since getClass runs on it, but its value is
     * not used; the flags passed on come only from the fixed constant below.
     */
    public Object invoke(Object composer, Object changed) {
        ComposerImpl composer2 = (ComposerImpl) composer;
        ((Integer) changed).getClass();
        int changedFlags = Updater.updateChangedFlags(24577);
        TuplesKt.PreviewTile_ecF_xik(isSelected, color, progress, isFocused, size, composer2, changedFlags);
        return Unit.INSTANCE;
    }

}
