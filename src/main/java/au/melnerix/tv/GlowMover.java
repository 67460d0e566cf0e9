/*
 * A mover at whole cell x, y that slides along dir with progress t, so getFx gives x + dx·t and
 * getFy gives y + dy·t: x 2, dx 1 and t 0.5 give 2.5.
 */
package au.melnerix.tv;

public final class GlowMover {
    public float t;
    public GlowDir dir;
    public boolean moving;
    public int x;
    public int y;

    public GlowMover(int px, int py, GlowDir direction) {
        this.x = px;
        this.y = py;
        this.dir = direction;
        this.moving = true;
    }

    public float getFx() {
        return ((float)this.x) + ((GlowDir)this.dir).dx * this.t;
    }

    public float getFy() {
        return ((float)this.y) + ((GlowDir)this.dir).dy * this.t;
    }

    public GlowMover() {}
}
