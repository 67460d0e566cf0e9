/*
 * Builds media codec adapters and also answers hover queries over pointer event data.
 * createAdapter creates a codec by name and picks a buffer enqueuer from the moving flag and the
 * platform level. It then wires a callback thread, wraps everything in a GemsHand and configures
 * it. rowId and menu are stored as plain Objects and each method casts them to its own types, so
 * the method in use decides what they must hold.
 */
package au.melnerix.tv;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Trace;
import android.view.Surface;

import androidx.compose.ui.input.pointer.PointerInputEventData;
import androidx.compose.ui.platform.WeakCache;
import androidx.core.view.MenuHostHelper;
import androidx.media3.datasource.cache.CachedContentIndex;
import androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecAdapter$Factory$$ExternalSyntheticLambda0;
import androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecBufferEnqueuer;
import androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecCallback;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter$Factory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import java.io.IOException;
import java.util.List;

import okhttp3.ConnectionPool;
import okhttp3.internal.concurrent.TaskLoggerKt;

public final class GtvRowHandle implements MediaCodecAdapter$Factory {
    public Object rowId;
    public Object menu;
    public boolean moving;

    public GtvRowHandle(String rowId, GtvAppMenu menu, boolean moving) {
        this.rowId = rowId;
        this.menu = menu;
        this.moving = moving;
    }

    /**
     * Scans the list held by menu in order and returns activeHover of the first entry whose id
     * matches. It returns false when no entry matches or the list is empty.
     */
    public boolean activeHoverEvent_0FcD4WY(long id) {
        List values = (List) ((WeakCache) this.menu).values;
        int size = values.size();
        int index = 0;
        while (index < size) {
            PointerInputEventData it = (PointerInputEventData) values.get(index);
            index += 1;
            if (TaskLoggerKt.equals_impl0(it.id, id)) {
                return it.activeHover;
            }
        }
        return false;
    }

    @Override
    public GemsHand createAdapter(final CachedContentIndex configuration) throws IOException {
        String codecName = ((MediaCodecInfo)configuration.keyToContent).name;
        MediaCodec codec = null;
        GemsHand adapter = null;
        try {
            Trace.beginSection(("createCodec:" + codecName));
            codec = MediaCodec.createByCodecName(codecName);
            int asyncMode;
            Object bufferEnqueuer;
            // The alternative enqueuer needs both the moving flag and SDK 36 or later, and it sets
            // mode 4. The threaded enqueuer leaves the mode at 0.
            if (moving && Build.VERSION.SDK_INT >= 36) {
                bufferEnqueuer = new ConnectionPool(2, codec);
                asyncMode = 4;
            }
            else {
                bufferEnqueuer = new AsynchronousMediaCodecBufferEnqueuer(codec, (HandlerThread)((AsynchronousMediaCodecAdapter$Factory$$ExternalSyntheticLambda0)this.menu).get());
                asyncMode = 0;
            }
            // The callback runs on the thread supplied through rowId, while the threaded enqueuer
            // uses the one supplied through menu.
            final AsynchronousMediaCodecCallback mediaCodecCallback = new AsynchronousMediaCodecCallback((HandlerThread)((AsynchronousMediaCodecAdapter$Factory$$ExternalSyntheticLambda0)this.rowId).get());
            GemsHand created = new GemsHand();
            created.game = codec;
            created.selected = mediaCodecCallback;
            created.queued = bufferEnqueuer;
            created.lastSwap = ((MenuHostHelper)configuration.previousStorage);
            created.cursor = 0;
            // From here on a failure releases the adapter rather than the bare codec
            adapter = created;
            Trace.endSection();

            final Surface surface = (Surface)configuration.newIds;
            int flags = asyncMode;
            // Bit 8 is added only when there is no output surface, the codec supports detached
            // surfaces and the SDK is 35 or later. For example, moving on SDK 36 with no surface
            // gives 4 | 8 = 12.
            if (surface == null && ((MediaCodecInfo)configuration.keyToContent).detachedSurfaceSupported && Build.VERSION.SDK_INT >= 35) {
                flags |= 8;
            }
            GemsHand._access$100(adapter, (MediaFormat)configuration.idToKey, surface, (MediaCrypto)configuration.storage, flags);
            return adapter;
        }catch (final Exception e) {
            if (adapter == null) {
                if (codec != null) {
                    codec.release();
                }
            }
            else {
                adapter.release();
            }
            throw e;
        }
    }

    public GtvRowHandle() {
        super();
    }
}
