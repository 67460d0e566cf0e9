/*
 * Fixed float position x, y plus a mutable taken flag that starts false.
 */
package au.melnerix.tv;

public final class PaperBundle {
    public final float x;
    public final float y;
    public boolean taken;

    public PaperBundle(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
