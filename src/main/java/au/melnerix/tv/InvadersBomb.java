/*
 * A bomb with a fixed style and x; only y changes as it moves.
 */
package au.melnerix.tv;

public final class InvadersBomb {
    public final float x;
    public float y;
    public final int style;

    public InvadersBomb(int style, float x, float y) {
        this.style = style;
        this.x = x;
        this.y = y;
    }
}
