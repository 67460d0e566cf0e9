package au.melnerix.tv;

/** Smooth movement between cells - the mole glides rather than hops. */
public final class BurrowMover {
    public int x, y;
    public BurrowDir dir;        // non-null while travelling
    public float t;              // 0..1 towards the next cell

    public BurrowMover(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Fractional position while gliding. For example, x 3, dx 1 and t 0.25 give 3.25; with no
     * direction it is just x.
     */
    public final float getFx() {
        return (dir == null ? 0 : dir.dx) * t + x;
    }

    public final float getFy() {
        return (dir == null ? 0 : dir.dy) * t + y;
    }

    /**
     * Switches to the target cell once t reaches 0.5, so a move counts as arrived at the halfway
     * point.
     */
    public final int getNearX() {
        return (t >= 0.5f) ? x + (dir == null ? 0 : dir.dx) : x;
    }

    public final int getNearY() {
        return (t >= 0.5f) ? y + (dir == null ? 0 : dir.dy) : y;
    }
}
