/*
 * Stand-in for media3-inspector's FrameExtractor (androidx.media3:media3-inspector is not served by the Maven
 * registry these machines reach; see GUIDE "Stand-ins"). Only the members the app calls (OdScrubThumbs): the
 * Builder with seek parameters, codec selector and effects, getFrame and close. The work is handed on to Android's
 * MediaMetadataRetriever: one frame at a time on a worker thread, scaled by the Presentation effect given.
 */
package androidx.media3.inspector

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executors

class FrameExtractor private constructor(
    private val context: Context,
    private val mediaItem: MediaItem,
    private val seekParameters: SeekParameters,
    private val effects: List<Effect>,
) : AutoCloseable {

    /** A decoded frame; [presentationTimeMs] is the position it was asked for. */
    class Frame(@JvmField val presentationTimeMs: Long, @JvmField val bitmap: Bitmap)

    class Builder(private val context: Context, private val mediaItem: MediaItem) {
        private var seekParameters = SeekParameters.DEFAULT
        private var effects: List<Effect> = emptyList()

        fun setSeekParameters(seekParameters: SeekParameters): Builder = apply { this.seekParameters = seekParameters }

        /** Accepted for the real API's sake: the platform retriever picks its own decoder. */
        @Suppress("UNUSED_PARAMETER")
        fun setMediaCodecSelector(selector: MediaCodecSelector): Builder = this

        fun setEffects(effects: List<Effect>): Builder = apply { this.effects = effects }

        fun build(): FrameExtractor = FrameExtractor(context, mediaItem, seekParameters, effects)
    }

    /** One worker, so grabs run one at a time and close runs after them. */
    private val worker = Executors.newSingleThreadExecutor()
    private var retriever: MediaMetadataRetriever? = null

    /** The frame at [positionMs]; the future fails when the source can't be opened or gives no frame there. */
    fun getFrame(positionMs: Long): ListenableFuture<Frame> {
        val future = SettableFuture.create<Frame>()
        worker.execute {
            try {
                future.set(grab(positionMs))
            } catch (t: Throwable) {
                future.setException(t)
            }
        }
        return future
    }

    private fun grab(positionMs: Long): Frame {
        val r = retriever ?: open().also { retriever = it }
        val option = when (seekParameters) {
            SeekParameters.CLOSEST_SYNC -> MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            SeekParameters.PREVIOUS_SYNC -> MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
            SeekParameters.NEXT_SYNC -> MediaMetadataRetriever.OPTION_NEXT_SYNC
            else -> MediaMetadataRetriever.OPTION_CLOSEST
        }
        val frame = r.getFrameAtTime(positionMs * 1000L, option)
            ?: throw IllegalStateException("no frame at $positionMs ms")
        val height = effects.filterIsInstance<Presentation>().lastOrNull()?.height
        if (height == null || height <= 0 || frame.height <= 0 || frame.height == height) return Frame(positionMs, frame)
        val width = maxOf(1, (frame.width.toLong() * height / frame.height).toInt())
        val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
        if (scaled !== frame) frame.recycle()
        return Frame(positionMs, scaled)
    }

    private fun open(): MediaMetadataRetriever {
        val uri = mediaItem.localConfiguration?.uri ?: throw IllegalStateException("media item has no uri")
        val r = MediaMetadataRetriever()
        try {
            if (uri.scheme == "http" || uri.scheme == "https") r.setDataSource(uri.toString(), HashMap())
            else r.setDataSource(context, uri)
        } catch (t: Throwable) {
            r.release()
            throw t
        }
        return r
    }

    /** Lets the source go once the grabs already asked for are done. */
    override fun close() {
        worker.execute {
            retriever?.release()
            retriever = null
        }
        worker.shutdown()
    }
}
