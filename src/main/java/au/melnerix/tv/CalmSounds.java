package au.melnerix.tv;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Soft tones for the puzzles. [on] turns them off; where no tone
 * generator can be created the sounds simply stay silent. */
public final class CalmSounds {
    public final ToneGenerator tones;
    public boolean on = true;

    /**
     * Construction can throw; any failure leaves tones null and every sound silent. 22 is the
     * volume on ToneGenerator's 0 to 100 scale.
     */
    public CalmSounds() {
        ToneGenerator created;
        try {
            created = new ToneGenerator(AudioManager.STREAM_MUSIC, 22);
        } catch (Throwable e) {
            created = null;
        }
        tones = created;
    }

    /**
     * The duration is in milliseconds. Does nothing when off or without a generator, and failures
     * are swallowed.
     */
    public final void play(int tone, int ms) {
        if (on) {
            try {
                if (tones != null) {
                    tones.startTone(tone, ms);
                }
            } catch (Throwable ignored) {
                // a tone that fails to play is simply skipped
            }
        }
    }

    public final void pick() { play(ToneGenerator.TONE_PROP_ACK, 50); }
    public final void move() { play(ToneGenerator.TONE_PROP_BEEP, 25); }
    public final void good() { play(ToneGenerator.TONE_PROP_BEEP2, 90); }
    public final void nope() { play(ToneGenerator.TONE_PROP_NACK, 120); }
    public final void win() { play(41, 400); }

    /**
     * Safe to call when no generator exists; any exception is swallowed.
     */
    public final void release() {
        try {
            if (tones != null) {
                tones.release();
            }
        } catch (Throwable ignored) {
            // nothing left to clean up
        }
    }
}
