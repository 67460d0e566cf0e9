package au.melnerix.tv;

import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

public final class PreviewPlayerPool$drain$1 implements Runnable {

    public final int classId;

    public PreviewPlayerPool$drain$1(final int classId) {
        super();

        this.classId = classId;
    }

    @Override
    public final void run() {
        // classId 0 drains both tiers, and every other value drains only the surplus.
        switch (classId) {
            // Release both tiers once no key has been pressed for 3s; otherwise check again later.
            case 0: {
                final long idleFor = SystemClock.uptimeMillis() - UiIdle.lastKeyAt;

                if (idleFor < 3000L) {
                    // Waits out the rest of the 3s plus 50ms. A key pressed 1200ms ago reposts
                    // after 1850ms, so the next check lands past the window instead of just short
                    // of it.
                    PreviewPlayerPool.main.postDelayed(this, 3000L - idleFor + 50);
                } else {
                    PreviewPlayerPool.releaseIdle();
                }

                break;
            }
            // Release only the surplus tier, under the same quiet-input gate.
            default: {
                final long idleFor = SystemClock.uptimeMillis() - UiIdle.lastKeyAt;

                if (idleFor < 3000L) {
                    PreviewPlayerPool.main.postDelayed(this, 3000L - idleFor + 50);

                    return;
                }

                while (!PreviewPlayerPool.surplus.isEmpty()) {
                    try {
                        ((ExoPlayer) PreviewPlayerPool.surplus.removeFirst()).release();
                    } catch (final Throwable t) {
                        // A player that fails to release is dropped anyway.
                    }
                }

                break;
            }
        }
    }
}
