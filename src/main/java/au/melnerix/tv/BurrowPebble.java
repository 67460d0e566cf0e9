/*
 * Bundles several unrelated helpers into one class, with the field m holding a different object
 * depending on the constructor used. Those objects are a wrapped Applier that offsets root-level
 * child indices (variant 2), a float tween that delegates to MergedDispatcher (variant 1), a byte
 * grid (variant 7), an int grid queried by open (variant 6), an LruCache rebuilt by
 * applyPolicyChanges, and an MP4 sample-size reader over a ParsableByteArray (variant 4). Most
 * methods cast m to the type their variant stores, so calling one on the wrong variant throws
 * ClassCastException. The fields bounces and life change meaning with each variant.
 */
package au.melnerix.tv;

import android.util.SparseArray;

import androidx.collection.LruCache;
import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.Easing;
import androidx.compose.animation.core.FloatTweenSpec;
import androidx.compose.animation.core.VectorizedDurationBasedAnimationSpec;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposerKt;
import androidx.media3.common.Format;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.container.Mp4Box.LeafBox;

import java.lang.reflect.Array;

import kotlin.jvm.functions.Function2;


/** Several small helpers sharing one shape; [variant] tells which one an
 * instance is and what [m] holds. */
public final class BurrowPebble implements VectorizedDurationBasedAnimationSpec, Applier {
    /**
     * Set by the constructor; only toString reads it, where 7 prints the byte grid.
     */
    public final int variant;
    public Object m;
    /**
     * Grid width, tween duration in ms, root index offset, cache policy code, or fixed sample
     * size, where -1 means sizes are stored per sample.
     */
    public int bounces;
    /**
     * Grid height, tween delay in ms, nesting depth counted by down and up, cache capacity, or
     * sample count.
     */
    public int life;

    /**
     * Variant 6: m is a row-major int grid of width bounces and height life, read by open.
     */
    public BurrowPebble(int bounces, int life, int[] m) {
        variant = 6;
        this.m = m;
        this.bounces = bounces;
        this.life = life;
    }

    @Override
    public void apply(Function2 block, Object value) {
        ((Applier) m).apply(block, value);
    }

    @Override
    public void clear() {
        ((Applier) m).clear();
    }

    @Override
    public Object getCurrent() {
        return ((Applier) m).getCurrent();
    }

    /**
     * The policy code in bounces decides the cache: 2 keeps an LruCache of exactly life entries, 1
     * and 3 keep one capped at Integer.MAX_VALUE, and any other code drops it.
     */
    public void applyPolicyChanges() {
        int bounces = this.bounces;
        if (bounces == 2) {
            if (life <= 0) {
                throw new IllegalArgumentException();
            }
            LruCache cache = (LruCache) this.m;
            if (cache != null) {
                // An existing cache of the right size is kept so its entries survive; a new size,
                // such as going from 50 to 100, starts empty.
                if (cache.maxSize() == life) {
                    return;
                }
            }
            this.m = new LruCache(life);
            return;
        }
        if (bounces != 3 && bounces != 1) {
            this.m = null;
            return;
        }
        LruCache cache = (LruCache) this.m;
        if (cache == null || cache.maxSize() != Integer.MAX_VALUE) {
            this.m = new LruCache(Integer.MAX_VALUE);
        }
    }

    /**
     * Tests only the cells strictly between the two ends, so ends 2 and 5 check y=3 and y=4; equal
     * or adjacent ends check nothing and return true.
     */
    public boolean clearCol(int x, int fromY, int toY) {
        int y = Math.min(fromY, toY) + 1;
        int max = Math.max(fromY, toY);
        for (; y < max; y++) {
            if (!open(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as clearCol, but along row y.
     */
    public boolean clearRow(int y, int fromX, int toX) {
        int x = Math.min(fromX, toX) + 1;
        int max = Math.max(fromX, toX);
        for (; x < max; x++) {
            if (!open(x, y)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void down(Object node) {
        // Tracks nesting depth; while it is zero, the index-based calls below add bounces to every
        // index passed to the wrapped applier.
        life++;
        ((Applier) m).down(node);
    }

    /**
     * Variant 7 byte grid, indexed row first.
     */
    public byte get(int x, int y) {
        return ((byte[][]) m)[y][x];
    }

    @Override
    public int getDelayMillis() {
        return life;
    }

    @Override
    public int getDurationMillis() {
        return bounces;
    }

    @Override
    public long getDurationNanos(AnimationVector initialValue, AnimationVector targetValue,
            AnimationVector initialVelocity) {
        int delayMillis = getDelayMillis();
        // The total includes the delay: a 300 ms tween with a 100 ms delay gives 400,000,000 ns.
        return (getDurationMillis() + delayMillis) * 1000000L;
    }

    @Override
    public AnimationVector getEndVelocity(AnimationVector initialValue, AnimationVector targetValue,
            AnimationVector initialVelocity) {
        // The end velocity is the velocity sampled at the end of the full delayed duration.
        long durationNanos = getDurationNanos(initialValue, targetValue, initialVelocity);
        return ((MergedDispatcher) m).getVelocityFromNanos(durationNanos, initialValue, targetValue, initialVelocity);
    }

    /**
     * Variant 4: the nonzero stsz sample size, or -1 when sizes are listed per sample.
     */
    public int getFixedSampleSize() {
        return bounces;
    }

    public int getSampleCount() {
        return life;
    }

    @Override
    public AnimationVector getValueFromNanos(long playTimeNanos, AnimationVector initialValue,
            AnimationVector targetValue, AnimationVector initialVelocity) {
        return ((MergedDispatcher) m).getValueFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity);
    }

    @Override
    public AnimationVector getVelocityFromNanos(long playTimeNanos, AnimationVector initialValue,
            AnimationVector targetValue, AnimationVector initialVelocity) {
        return ((MergedDispatcher) m).getVelocityFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity);
    }

    @Override
    public void insertBottomUp(int index, Object instance) {
        ((Applier) m).insertBottomUp(index + (life == 0 ? bounces : 0), instance);
    }

    @Override
    public void insertTopDown(int index, Object instance) {
        ((Applier) m).insertTopDown(index + (life == 0 ? bounces : 0), instance);
    }

    @Override
    public boolean isInfinite() {
        return false;
    }

    @Override
    public void move(int from, int to, int count) {
        // Both from and to shift by the same offset, so a move among root children keeps their
        // relative order.
        int offset;
        if (life == 0) {
            offset = this.bounces;
        } else {
            offset = 0;
        }
        ((Applier) m).move(from + offset, to + offset, count);
    }

    @Override
    public void onEndChanges() {}

    /** True outside the grid's border and on negative cells inside it. */
    public boolean open(int x, int y) {
        // Only the one-cell ring at -1 and at width or height counts as outside; anything further
        // out, such as x=-2, returns false. Interior cells at index y*bounces+x are open when
        // their value is negative.
        if (x >= -1 && y >= -1) {
            int bounces = this.bounces;
            if (x <= bounces) {
                int life = this.life;
                if (y <= life
                        && (x == -1 || y == -1 || x == bounces || y == life || ((int[]) m)[y * bounces + x] < 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int readNextSampleSize() {
        int bounces = this.bounces;
        // With -1, each call reads the next 32-bit entry from the table, so calls must follow
        // sample order.
        return bounces == -1 ? ((ParsableByteArray) m).readUnsignedIntToInt() : bounces;
    }

    @Override
    public void remove(int index, int count) {
        ((Applier) m).remove(index + (life == 0 ? bounces : 0), count);
    }

    @Override
    public void reuse() {
        ((Applier) m).reuse();
    }

    /**
     * Only the low eight bits of value are stored.
     */
    public void set(int x, int y, int value) {
        ((byte[][]) m)[y][x] = (byte) value;
    }

    @Override
    public String toString() {
        switch (variant) {
            case 7:
                {
                    int bounces;
                    int life;
                    // Each cell prints as two characters: 0 and 1 appear as digits and any other
                    // value appears as blanks, with a newline after each row.
                    StringBuilder builder = new StringBuilder((bounces = this.bounces) * 2 * (life = this.life) + 2);
                    for (int y = 0; y < life; y++) {
                        byte[] row = ((byte[][]) m)[y];
                        for (int x = 0; x < bounces; x++) {
                            byte cell = row[x];
                            if (cell != 0) {
                                if (cell != 1) {
                                    builder.append("  ");
                                } else {
                                    builder.append(" 1");
                                }
                            } else {
                                builder.append(" 0");
                            }
                        }
                        builder.append('\n');
                    }
                    return builder.toString();
                }
            default:
                return super.toString();
        }
    }

    @Override
    public void up() {
        // An up without a matching down reports a compose runtime error before the depth is
        // decremented.
        if (life <= 0) {
            ComposerKt.composeImmediateRuntimeError("OffsetApplier up called with no corresponding down");
        }
        life--;
        ((Applier) m).up();
    }

    /**
     * Variant 7 allocates a byte grid of life rows by bounces columns, and variant 8 keeps bounces
     * and sets life from its low three bits, so 13 gives 5 and 16 gives 8. Any other variant
     * stores a BurrowMover at (bounces, life) and leaves both fields zero.
     */
    public BurrowPebble(int bounces, int life, int variant) {
        this.variant = variant;
        switch (variant) {
            case 7:
                {
                    int[] dimensions = new int[2];
                    dimensions[1] = bounces;
                    dimensions[0] = life;
                    m = (byte[][]) Array.newInstance(byte.class, dimensions);
                    this.bounces = bounces;
                    this.life = life;
                    return;
                }
            case 8:
                {
                    m = null;
                    this.bounces = bounces;
                    int low = life & 7;
                    this.life = low == 0 ? 8 : low;
                    return;
                }
            default:
                m = new BurrowMover(bounces, life);
                return;
        }
    }

    /**
     * Variant 8 starts with an empty table of 256 BurrowPebble slots; any other variant leaves m
     * null.
     */
    public BurrowPebble(int variant) {
        this.variant = variant;
        switch (variant) {
            case 8:
                m = new BurrowPebble[256];
                bounces = 0;
                life = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Variant 2: wraps an Applier and shifts root-level indices by bounces.
     */
    public BurrowPebble(Applier m, int bounces) {
        variant = 2;
        this.m = m;
        this.bounces = bounces;
    }

    /**
     * Variant 1: a float tween of bounces ms after a delay of life ms.
     */
    public BurrowPebble(int bounces, int life, Easing easing) {
        variant = 1;
        this.bounces = bounces;
        this.life = life;
        m = new MergedDispatcher(new FloatTweenSpec(bounces, life, easing));
    }

    /**
     * Variant 5 keeps the given SparseArray along with the two numbers.
     */
    public BurrowPebble(int bounces, int life, SparseArray m) {
        variant = 5;
        this.bounces = bounces;
        this.life = life;
        this.m = m;
    }

    public BurrowPebble(LeafBox box, Format format) {
        variant = 4;
        ParsableByteArray data = box.data;
        m = data;
        // Position 12 skips the 8-byte box header and the 4 bytes of version and flags, landing on
        // the sample size; the sample count follows it.
        data.setPosition(12);
        int sampleSize = data.readUnsignedIntToInt();
        if ("audio/raw".equals(format.sampleMimeType)) {
            int pcmEncoding = format.pcmEncoding;
            int channelCount = format.channelCount;
            int frameSize = Util.getByteDepth(pcmEncoding) * channelCount;
            // For raw audio, a size that is zero or not a whole number of frames is replaced by
            // the frame size; 16-bit stereo, for example, gives 4 bytes.
            if (sampleSize == 0 || sampleSize % frameSize != 0) {
                Log.w("BoxParsers",
                        "Audio sample size mismatch. stsd sample size: " + frameSize + ", stsz sample size: "
                        + sampleSize);
                sampleSize = frameSize;
            }
        }
        // Zero means each sample's size is listed in the table and read by readNextSampleSize.
        bounces = sampleSize == 0 ? -1 : sampleSize;
        life = data.readUnsignedIntToInt();
    }
}
