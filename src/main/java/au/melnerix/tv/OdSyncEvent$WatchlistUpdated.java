package au.melnerix.tv;

import java.util.ArrayList;

public final class OdSyncEvent$WatchlistUpdated extends au.melnerix.tv.OdSyncEvent {
    public final ArrayList items;

    /**
     * Items are kept by reference, so edits to that list later shift this event's equality and
     * hash.
     */
    public OdSyncEvent$WatchlistUpdated(ArrayList items) {
        this.items = items;
    }

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OdSyncEvent$WatchlistUpdated)) return false;
        if (!this.items.equals(((OdSyncEvent$WatchlistUpdated) obj).items)) return false;
        return true;
    }

    public final int hashCode() {
        return this.items.hashCode();
    }

    public final java.lang.String toString() {
        return "WatchlistUpdated(items=" + this.items + ")";
    }
}
