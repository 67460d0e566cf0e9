/*
 * Immutable value for one guide move, with equality, hash and text form all built from its three
 * fields.
 */
package au.melnerix.tv;

/** Where a guide Left/Right press lands: the new cursor and window start, and whether focus moves onto the label. */
public final class IptvGuideMove {
    public final long cursor;
    public final long winStart;
    public final boolean toLabel;

    public IptvGuideMove(long cursor, long winStart, boolean toLabel) {
        this.cursor = cursor;
        this.winStart = winStart;
        this.toLabel = toLabel;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IptvGuideMove)) {
            return false;
        }
        IptvGuideMove that = (IptvGuideMove) obj;
        return this.cursor == that.cursor && this.winStart == that.winStart && this.toLabel == that.toLabel;
    }

    @Override
    public final int hashCode() {
        // Folds each long into an int by XORing its high and low 32 bits, mixes the two with 31,
        // and adds 1231 or 1237 for the flag as Boolean.hashCode does, so equal moves hash
        // equally.
        return ((int) (cursor ^ (cursor >>> 32)) * 31 + (int) (winStart ^ (winStart >>> 32))) * 31
                + (toLabel ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "IptvGuideMove(cursor=" + this.cursor + ", winStart=" + this.winStart + ", toLabel=" + this.toLabel + ")";
    }
}
