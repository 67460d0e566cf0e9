/*
 * Holds one river object's kind and final y, plus a changeable x, vx and alive flag; alive starts
 * true.
 */
package au.melnerix.tv;

/** Something on or over the water. */
public final class RiverThing {
    public final RiverKind kind;
    public float x;
    public final float y;
    public float vx;
    public boolean alive;

    public RiverThing(RiverKind kind, float x, float y, float vx) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.alive = true;
    }
}
