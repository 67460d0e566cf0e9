package au.melnerix.tv;

/**
 * A burst at a point, with its kind and age.
 */
public final class ShaftBurst {
    /**
     * Starts at zero and is the only field that can change; position and kind are fixed when the
     * burst is made.
     */
    public int age;
    public final float x;
    public final float y;
    public final ShaftBurst$Kind kind;

    public ShaftBurst(float x, float y, ShaftBurst$Kind kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    public final int getAge() {
        return this.age;
    }

    public final ShaftBurst$Kind getKind() {
        return this.kind;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }
}
