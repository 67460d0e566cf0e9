package au.melnerix.tv;

import androidx.compose.animation.core.Animation;

/**
 * Pick naming an existing slot; equality and hash both use slot alone, so they stay consistent.
 */
public final class MvPick$Existing {
    public final int slot;

    public MvPick$Existing(int slot) {
        this.slot = slot;
    }

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MvPick$Existing)) return false;
        if (this.slot != ((MvPick$Existing) obj).slot) return false;
        return true;
    }

    public final int hashCode() {
        return this.slot;
    }

    public final java.lang.String toString() {
        return Animation.m(this.slot, "Existing(slot=", ")");
    }
}
