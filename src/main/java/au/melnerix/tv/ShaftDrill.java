/*
 * Bundles one drill's grid cell, direction, start and target points, duration and the rock
 * involved. Every field but one is final and set once by the constructor.
 */
package au.melnerix.tv;

/** A drill in progress: from (sx, sy) toward (tx, ty) over secs seconds. */
public final class ShaftDrill {
    public float t;
    public final int col;
    public final int row;
    public final ShaftDir dir;
    public final float sx;
    public final float sy;
    public final float tx;
    public final float ty;
    public final float secs;
    public final ShaftRock rock;

    public ShaftDrill(int col, int row, ShaftDir dir, float sx, float sy, float tx, float ty, float secs,
            ShaftRock rock) {
        this.col = col;
        this.row = row;
        this.dir = dir;
        this.sx = sx;
        this.sy = sy;
        this.tx = tx;
        this.ty = ty;
        this.secs = secs;
        this.rock = rock;
    }

    /**
     * Only row has a getter; the other fields are read directly.
     */
    public final int getRow() {
        return this.row;
    }
}
