package au.melnerix.tv;

/** A blast on the river and the points it gave. */
public final class RiverBlast {
    /**
     * Starts at zero and is the only field that changes after construction.
     */
    public int age;
    public final float x;
    public final float y;
    public final RiverBlast$Kind kind;
    public final int points;

    public RiverBlast(float x, float y, RiverBlast$Kind kind, int points) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.points = points;
    }
}
