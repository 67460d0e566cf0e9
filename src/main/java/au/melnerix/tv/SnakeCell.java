/*
 * An immutable pair of board coordinates with value equality, so cells work as keys in hash sets
 * and maps.
 */
package au.melnerix.tv;

/** A square on the board, in cell units. */
public final class SnakeCell {
    public final int x;
    public final int y;

    public SnakeCell(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SnakeCell)) return false;
        SnakeCell cell = (SnakeCell) other;
        return x == cell.x && y == cell.y;
    }

    @Override
    public int hashCode() {
        // Worked example: (2, 3) hashes to 31·2 + 3 = 65; (0, 31) and (1, 0) both give 31, which
        // equals then tells apart.
        int result = x;
        result = 31 * result + y;
        return result;
    }

    @Override
    public String toString() {
        return "SnakeCell(x=" + x + ", y=" + y + ")";
    }
}
