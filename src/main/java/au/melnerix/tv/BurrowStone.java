package au.melnerix.tv;

/** A loose stone. */
public final class BurrowStone {
    public int x, y;
    /**
     * There is no constructor, so every field starts at zero or null until the caller sets it.
     */
    public int timer;
    public BurrowStone$State state;
    public float f;
    public int fallen;
    public int kills;
}
