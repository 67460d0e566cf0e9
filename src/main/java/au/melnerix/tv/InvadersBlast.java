/*
 * One blast at a fixed position with its kind and points; age is the only field that changes, and
 * it starts at 0.
 */
package au.melnerix.tv;

public final class InvadersBlast {
    public final float x;
    public final float y;
    public final InvadersBlast$Kind kind;
    public final int points;
    public int age;

    public InvadersBlast(float x, float y, InvadersBlast$Kind kind, int points) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.points = points;
    }
}
