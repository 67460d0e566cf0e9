package au.melnerix.tv;

/**
 * A burst at a point, with its kind and age.
 */
public final class ShaftBurst {
    /** What made the burst: drill dust, a gas pocket going off, a rock or a hard landing hitting the ship. */
    public enum Kind { DUST, GAS, HIT }

    /**
     * Starts at zero and is the only field that can change; position and kind are fixed when the
     * burst is made.
     */
    public int age;
    public final float x;
    public final float y;
    public final Kind kind;

    public ShaftBurst(float x, float y, Kind kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    public final int getAge() {
        return this.age;
    }

    public final Kind getKind() {
        return this.kind;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }
}
