/*
 * Immutable row and column pair whose equality and hash depend only on those two values, so equal
 * positions act as the same map key.
 */
package au.melnerix.tv;

public final class GridPos {
    public final int row;
    public final int col;

    public GridPos(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public final int getCol() {
        return this.col;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GridPos)) {
            return false;
        }
        GridPos gridPos = (GridPos) other;
        if (this.row != gridPos.row) {
            return false;
        }
        return this.col == gridPos.col;
    }

    public final int getRow() {
        return this.row;
    }

    /**
     * Computes row·31 + col, so row 2 and col 3 give 65. Different positions such as (0, 31) and
     * (1, 0) share a hash, and equals still tells them apart.
     */
    @Override
    public int hashCode() {
        int result = (this.row * 31) + this.col;
        return result;
    }

    @Override
    public String toString() {
        return "GridPos(row=" + this.row + ", col=" + this.col + ")";
    }
}
