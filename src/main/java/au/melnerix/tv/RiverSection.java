package au.melnerix.tv;

import java.util.ArrayList;

/** A stretch of river: side walls, islands and the things on it. */
public final class RiverSection {
    public final int n;
    public final float[] left;
    public final float[] right;
    public final float[] isleL;
    public final float[] isleR;
    public final ArrayList<RiverThing> things;
    public boolean bridgeUp;

    public RiverSection(int n, float[] left, float[] right, float[] isleL, float[] isleR, ArrayList<RiverThing> things) {
        this.n = n;
        this.left = left;
        this.right = right;
        this.isleL = isleL;
        this.isleR = isleR;
        this.things = things;
        // Every section starts with its bridge up.
        this.bridgeUp = true;
    }

    /** Where this section's bridge crosses the river. */
    public final float getBridgeY() {
        // Bridges sit 4800 apart, 4720 into each stretch: section 0 at 4720, section 2 at 14320.
        return this.n * 4800.0F + 4720.0F;
    }
}
