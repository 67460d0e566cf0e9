package au.melnerix.tv;

/** A boulder coming down the shaft. */
public final class ShaftFallingRock {
    public float vy;
    public final int col;
    public float y;
    public int wobble;

    /**
     * vy starts at zero and wobble at 42; col never changes.
     */
    public ShaftFallingRock(int col, float y) {
        this.col = col;
        this.y = y;
        this.wobble = 42;
    }
}
