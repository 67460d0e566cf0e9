/*
 * Immutable record of one pop: the cell index, the gem kind and a long start value.
 */
package au.melnerix.tv;

public final class GemsPop {
    public final int cell;
    public final int kind;
    public final long start;

    public GemsPop(int cell, int kind, long start) {
        this.cell = cell;
        this.kind = kind;
        this.start = start;
    }
}
