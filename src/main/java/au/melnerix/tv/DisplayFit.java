/*
 * Keeps a screen-fit scale factor in observable Compose state, and supplies the list of factors on
 * offer and a text label for each.
 */
package au.melnerix.tv;

import androidx.compose.runtime.ParcelableSnapshotMutableFloatState;
import androidx.compose.ui.Modifier$_CC;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

// Adjustable screen-fit scale, held in Compose state rather than persisted.
public final class DisplayFit {

    // Selectable fit factors, full screen first.
    public static final List<Float> OPTIONS = CollectionsKt__CollectionsKt.listOf(
            Float.valueOf(1.00f), Float.valueOf(0.98f), Float.valueOf(0.96f),
            Float.valueOf(0.94f), Float.valueOf(0.92f), Float.valueOf(0.90f)
    );

    // Current fit factor.
    public static final ParcelableSnapshotMutableFloatState factor$delegate = new ParcelableSnapshotMutableFloatState(1.0f);

    // Label for a factor: "Full screen", else its percentage.
    public static String label(float f) {
        // Comparing against 0.999 instead of exactly 1.0 lets a float a hair under 1 still read as
        // full screen; 0.94f gives round(94.0) = 94 for the percentage.
        if (f >= 0.999f) return "Full screen";
        return Modifier$_CC.m(Math.round(f * 100), "%");
    }
}
