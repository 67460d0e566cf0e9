/*
 * A UFO with a fixed direction and points; only x changes as it moves.
 */
package au.melnerix.tv;

public final class InvadersUfo {
    public float x;
    public final int dir;
    public final int points;

    public InvadersUfo(float x, int dir, int points) {
        this.x = x;
        this.dir = dir;
        this.points = points;
    }
}
