package au.melnerix.tv;

/** A loose stone. */
public final class BurrowStone {
    /** Resting, wobbling before it drops, falling, or shattered after landing. */
    public enum State { REST, WOBBLE, FALL, SHATTER }

    public int x, y;
    /**
     * There is no constructor, so every field starts at zero or null until the caller sets it.
     */
    public int timer;
    public State state;
    public float f;
    public int fallen;
    public int kills;
}
