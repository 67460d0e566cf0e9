package au.melnerix.tv;

import java.util.ArrayList;

public final class OdSyncEvent$WatchedUpdated extends au.melnerix.tv.OdSyncEvent {
    public final ArrayList entries;

    /**
     * The list is stored as given; mutating it afterwards changes how this event compares and
     * hashes.
     */
    public OdSyncEvent$WatchedUpdated(ArrayList entries) {
        this.entries = entries;
    }

    public final boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OdSyncEvent$WatchedUpdated)) return false;
        if (!this.entries.equals(((OdSyncEvent$WatchedUpdated) obj).entries)) return false;
        return true;
    }

    public final int hashCode() {
        return this.entries.hashCode();
    }

    public final java.lang.String toString() {
        return "WatchedUpdated(entries=" + this.entries + ")";
    }
}
