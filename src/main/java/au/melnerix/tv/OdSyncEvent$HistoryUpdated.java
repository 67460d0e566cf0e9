package au.melnerix.tv;

import java.util.ArrayList;

public final class OdSyncEvent$HistoryUpdated extends au.melnerix.tv.OdSyncEvent {
    public final ArrayList entries;

    /**
     * The list is kept by reference, so later changes to it alter this event's equality and hash.
     */
    public OdSyncEvent$HistoryUpdated(ArrayList entries) {
        this.entries = entries;
    }

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OdSyncEvent$HistoryUpdated)) return false;
        if (!this.entries.equals(((OdSyncEvent$HistoryUpdated) obj).entries)) return false;
        return true;
    }

    public final int hashCode() {
        return this.entries.hashCode();
    }

    public final java.lang.String toString() {
        return "HistoryUpdated(entries=" + this.entries + ")";
    }
}
