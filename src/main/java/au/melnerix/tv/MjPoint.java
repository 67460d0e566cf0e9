/*
 * Value type for an integer grid point, compared and hashed by both coordinates.
 */
package au.melnerix.tv;

/** A grid point. */
public final class MjPoint {
    public final int x;
    public final int y;

    public MjPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MjPoint)) {
            return false;
        }
        MjPoint that = (MjPoint)obj;
        return this.x == that.x && this.y == that.y;
    }

    @Override
    public final int hashCode() {
        // Computes x*31 + y, so distinct points can collide; for example, (0,31) and (1,0) both
        // give 31, and equals still tells them apart.
        return this.x * 31 + this.y;
    }

    @Override
    public final String toString() {
        return "MjPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
