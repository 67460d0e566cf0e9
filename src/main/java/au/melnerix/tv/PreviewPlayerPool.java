package au.melnerix.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import kotlin.collections.ArrayDeque;

/**
 * Pool of preview players kept for reuse. Releases are deferred until key input has been
 * quiet for 3 seconds.
 */
public abstract class PreviewPlayerPool {
    public static final ArrayDeque idle = new ArrayDeque();

    public static final Handler main = new Handler(Looper.getMainLooper());

    // Players set aside for release.
    public static final ArrayDeque surplus = new ArrayDeque();

    // Releases both tiers once input is quiet.
    public static final PreviewPlayerPool$drain$1 drain = new PreviewPlayerPool$drain$1(0);

    // Releases only the surplus tier once input is quiet.
    public static final PreviewPlayerPool$drain$1 drainSurplus = new PreviewPlayerPool$drain$1(1);

    // Called once at app start, off the main thread: queries the device's decoders for the
    // preview formats, which media3 caches, so the first preview does not wait on that query.
    public static void prewarm(Context context) {
        for (String mime : new String[] {MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265, MimeTypes.AUDIO_AAC}) {
            try {
                MediaCodecUtil.getDecoderInfos(mime, false, false);
            } catch (Throwable t) {
                // A format the device can't decode is simply not cached.
            }
        }
    }

    // Synchronously release everything parked in both tiers.
    public static void releaseIdle() {
        // Cancelling the pending drains stops one of them from later releasing players that were
        // parked after this call.
        main.removeCallbacks(PreviewPlayerPool.drain);
        main.removeCallbacks(PreviewPlayerPool.drainSurplus);
        // The surplus tier is emptied before the idle tier. Each loop runs until its queue is
        // empty, even when a release throws.
        while (!PreviewPlayerPool.surplus.isEmpty()) {
            try {
                ((ExoPlayer) PreviewPlayerPool.surplus.removeFirst()).release();
            } catch (final Throwable t) {
                // A player that fails to release is dropped anyway.
            }
        }
        while (!PreviewPlayerPool.idle.isEmpty()) {
            try {
                ((ExoPlayer) PreviewPlayerPool.idle.removeFirst()).release();
            } catch (final Throwable t) {
            }
        }
    }
}
