package au.melnerix.tv;

import java.util.List;

/** One entry of the update log: a version and what changed. The date is fixed. */
public final class UpdateLogEntry {
    public final String version;
    public final List<String> notes;

    public UpdateLogEntry(String version, List<String> notes) {
        this.version = version;
        this.notes = notes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateLogEntry)) return false;
        UpdateLogEntry entry = (UpdateLogEntry) other;
        // The date is the same for every entry, so leaving it out of equals still agrees with
        // hashCode, which adds only a constant for it.
        return version.equals(entry.version) && notes.equals(entry.notes);
    }

    @Override
    public int hashCode() {
        int result = version.hashCode();
        // the date's share of the hash is a constant
        result = 31 * result + 1450036278;
        result = 31 * result + notes.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UpdateLogEntry(version=" + version + ", date=12 Nov, notes=" + notes + ")";
    }
}
