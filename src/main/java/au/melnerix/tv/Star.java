package au.melnerix.tv;

/** A star: its position, radius, phase and speed, and whether it sparkles. */
public final class Star {
    public final float x;
    public final float y;
    public final float r;
    public final float phase;
    public final float speed;
    public final boolean sparkle;

    public Star(float x, float y, float r, float phase, float speed, boolean sparkle) {
        this.x = x;
        this.y = y;
        this.r = r;
        this.phase = phase;
        this.speed = speed;
        this.sparkle = sparkle;
    }
}
