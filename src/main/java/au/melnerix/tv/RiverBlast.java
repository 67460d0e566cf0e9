package au.melnerix.tv;

/** A blast on the river and the points it gave. */
public final class RiverBlast {
    /** What blew up: the craft, a boat, drone or depot, or a bridge. */
    public enum Kind { CRAFT, SMALL, BRIDGE }

    /**
     * Starts at zero and is the only field that changes after construction.
     */
    public int age;
    public final float x;
    public final float y;
    public final Kind kind;
    public final int points;

    public RiverBlast(float x, float y, Kind kind, int points) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.points = points;
    }
}
