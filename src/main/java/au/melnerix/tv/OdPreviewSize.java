package au.melnerix.tv;

import androidx.compose.runtime.ParcelableSnapshotMutableIntState;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * LABELS and HEIGHTS are parallel by position; the index starts at 1, "Large" with height 540.
 */
public abstract class OdPreviewSize {
    public static final List LABELS = CollectionsKt.listOf(new java.lang.String[]{"Standard", "Large", "Huge"});
    public static final List HEIGHTS = CollectionsKt.listOf(new java.lang.Integer[]{460, 540, 600});
    public static final ParcelableSnapshotMutableIntState index$delegate = new ParcelableSnapshotMutableIntState(1);

    public static void setIndex(int index) {
        index$delegate.setIntValue(index);
    }
}
