/*
 * Immutable x, y grid cell that compares by value, so it can serve as a hash key or set element.
 */
package au.melnerix.tv;

public final class BlocksCell {
    public final int x;
    public final int y;

    public BlocksCell(int i, int i2) {
        this.x = i;
        this.y = i2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BlocksCell)) {
            return false;
        }
        BlocksCell blocksCell = (BlocksCell) obj;
        if (this.x != blocksCell.x) {
            return false;
        }
        return this.y == blocksCell.y;
    }

    public final int hashCode() {
        // Uses both coordinates, so (1,0) hashes to 31 and (0,1) hashes to 1, and equal cells
        // always give equal hashes.
        return (this.x * 31) + this.y;
    }

    public final String toString() {
        int i = this.x;
        int i2 = this.y;
        return "BlocksCell(x=" + i + ", y=" + i2 + ")";
    }
}
