package au.melnerix.tv;

/** A score marker rising above the spot where points were earned. */
public final class BurrowPop {
    /**
     * Arguments come points first, while the fields list the position first.
     */
    public BurrowPop(int points, float x, float y) {
        this.x = x;
        this.y = y;
        this.points = points;
    }
    public final float x, y;
    public final int points;
    public int age;                  // frames alive
}
