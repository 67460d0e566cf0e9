package au.melnerix.tv;

/** A shot on the river. */
public final class RiverShot {
    public final float x;
    /**
     * Only y changes after creation; x stays where the shot was made.
     */
    public float y;

    public RiverShot(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
