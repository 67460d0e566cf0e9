/*
 * Carries two long counts, done and total, as an immutable value with field-by-field equality,
 * hashing and a readable string form. Nothing ties the two counts together, so done may exceed
 * total.
 */
package au.melnerix.tv;

public final class DownloadProgress {
    public final long done;
    public final long total;

    public DownloadProgress(long done, long total) {
        this.done = done;
        this.total = total;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadProgress)) {
            return false;
        }
        DownloadProgress o = (DownloadProgress) other;
        return done == o.done && total == o.total;
    }

    @Override
    public final int hashCode() {
        long j = done;
        long j2 = total;
        // Each long is folded to an int by xoring its high and low 32 bits, as Long.hashCode does,
        // and the two are combined as 31 × h(done) + h(total).
        return (((int) (j ^ (j >>> 32))) * 31) + ((int) (j2 ^ (j2 >>> 32)));
    }

    @Override
    public final String toString() {
        return "DownloadProgress(done=" + done + ", total=" + total + ")";
    }
}
