package au.melnerix.tv;

public final class GemsSparks {

    // Particle pool kept as parallel arrays.
    public int count;
    /**
     * Slot i of every array is one particle. Each array holds 240 slots, so count must stay at or
     * below 240 for loops that run up to it.
     */
    public final float[] x = new float[240];
    public final float[] y = new float[240];
    public final float[] vx = new float[240];
    public final float[] vy = new float[240];
    public final float[] age = new float[240];
    public final float[] life = new float[240];
    public final float[] size = new float[240];
    public final int[] kind = new int[240];
}
