/*
 * Immutable value holding a swap's two cell indices and two kinds. Equality, hashing and text are
 * built from all four fields, so equal swaps match in sets and maps.
 */
package au.melnerix.tv;

// A queued swap between two cells and the kinds they hold.
public final class GemsQueued {
    public final int from;
    public final int to;
    public final int fromKind;
    public final int toKind;

    public GemsQueued(int from, int to, int fromKind, int toKind) {
        this.from = from;
        this.to = to;
        this.fromKind = fromKind;
        this.toKind = toKind;
    }

    /**
     * Two swaps are equal only when from, to and both kinds all match; exchanging from with to
     * gives a different value.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GemsQueued)) {
            return false;
        }
        GemsQueued gemsQueued = (GemsQueued) other;
        if (this.from != gemsQueued.from) {
            return false;
        }
        if (this.to != gemsQueued.to) {
            return false;
        }
        if (this.fromKind != gemsQueued.fromKind) {
            return false;
        }
        return this.toKind == gemsQueued.toKind;
    }

    /**
     * Folds the fields in order with 31 as the multiplier: from 1, to 2 and kinds 3 and 4 give
     * ((33·31+3)·31)+4 = 31810.
     */
    @Override
    public int hashCode() {
        int result = (((((this.from * 31) + this.to) * 31) + this.fromKind) * 31) + this.toKind;
        return result;
    }

    @Override
    public String toString() {
        return "GemsQueued(from=" + this.from + ", to=" + this.to + ", fromKind=" + this.fromKind + ", toKind=" + this.toKind + ")";
    }
}
