/*
 * Holds one sidewalk obstacle whose kind is fixed, while its position and awake flag stay open to
 * change.
 */
package au.melnerix.tv;

/**
 * One thing on the sidewalk.
 */
public final class PaperObstacle {
    public final PaperObstacleKind kind;
    public float x;
    public float y;
    public boolean awake;

    public PaperObstacle(final float x,
                         final float y,
                         final PaperObstacleKind kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
