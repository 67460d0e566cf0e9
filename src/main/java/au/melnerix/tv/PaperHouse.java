package au.melnerix.tv;

/** One house on the street. */
public final class PaperHouse {
    public final int index;
    public final float x;
    public final boolean subscriber;
    public final int look;

    /** Where the paper landed here, once one has. */
    public PaperLanding got;
    /** Passed by without a paper landing. */
    public boolean missed;
    /** Its window has been broken by a paper. */
    public boolean windowBroken;
    public boolean passed;

    public PaperHouse(final int index,
                      final float x,
                      final boolean subscriber,
                      final int look) {
        this.index = index;
        this.x = x;
        this.subscriber = subscriber;
        this.look = look;
    }

    /** A subscriber still waiting for a paper. */
    public boolean getWanting() {
        // Non-subscribers never want a paper. Once got is set or missed is true, the house stops
        // wanting for good unless those fields are reset.
        return subscriber && got == null && !missed;
    }
}
