/*
 * A shot at a given x that starts at y 762; only y changes.
 */
package au.melnerix.tv;

public final class InvadersShot {
    public final float x;
    public float y;

    public InvadersShot(float x) {
        this.x = x;
        this.y = 762.0f;
    }
}
