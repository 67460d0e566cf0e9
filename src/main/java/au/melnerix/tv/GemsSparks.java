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

    /**
     * Ages and moves every spark by dt seconds (positions in cells, falling at 6 cells/s²) and packs
     * out the spent ones. Once no pop or label is left (live false) the burst is over and its
     * sparks go with it.
     */
    public void step(float dt, boolean live) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            float a = age[i] + dt;
            if (!live || a >= life[i]) continue;
            vy[i] += 6f * dt;
            x[n] = x[i] + vx[i] * dt;
            y[n] = y[i] + vy[i] * dt;
            vx[n] = vx[i];
            vy[n] = vy[i];
            age[n] = a;
            life[n] = life[i];
            size[n] = size[i];
            kind[n] = kind[i];
            n++;
        }
        count = n;
    }
}
