package au.melnerix.tv

import android.content.Context
import android.media.AudioManager
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.PrefetchScheduler
import androidx.compose.runtime.snapshots.`Snapshot$Companion$$ExternalSyntheticLambda0`
import androidx.compose.ui.geometry.getAudioManager
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.media3.common.C
import androidx.media3.common.audio.AudioBecomingNoisyManager
import androidx.media3.common.util.SystemClock
import androidx.media3.common.util.SystemHandlerWrapper
import androidx.media3.common.util.TimedValueQueue
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.`DefaultTrackSelector$SpatializerWrapperV32$1`
import androidx.media3.exoplayer.video.`PlaybackVideoGraphWrapper$$ExternalSyntheticLambda1`
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.SubtitleTranscodingTrackOutput
import coil.disk.DiskLruCache
import coil.util.closeQuietly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Objects
import kotlin.math.sqrt
import okio.Path

/**
 * Shared holder whose fields take their meaning from the constructor that built it.
 */
class IptvTuneCoalescer : ExtractorOutput {
    @JvmField
    val timer: Any?

    @JvmField
    var tune: Any? = null

    @JvmField
    var pending: Any? = null

    @JvmField
    var cooling: Boolean = false

    constructor(
        timer: `Snapshot$Companion$$ExternalSyntheticLambda0`,
        startTune: `IptvModel$$ExternalSyntheticLambda1`,
    ) {
        this.timer = timer
        tune = startTune
    }

    /**
     * Both checks and the closing flag are handled under the cache's lock. A second call finds
     * cooling already set and throws.
     */
    fun complete(success: Boolean) {
        val cache = pending as DiskLruCache
        synchronized(cache) {
            if (cooling) {
                throw IllegalStateException("editor is closed")
            }
            // The edit is only completed while the entry still names this object as its editor.
            // The flag is set either way.
            if ((timer as DiskLruCache.Entry).currentEditor == this) {
                DiskLruCache.`_access$completeEdit`(cache, this, success)
            }
            cooling = true
        }
    }

    /**
     * Forwards first. Then, if any non-text track was requested, every text wrapper is told to
     * suppress parsing errors.
     */
    override fun endTracks() {
        val outputs = pending as SparseArray<*>
        (timer as ExtractorOutput).endTracks()
        if (cooling) {
            for (i in 0 until outputs.size()) {
                (outputs.valueAt(i) as SubtitleTranscodingTrackOutput).shouldSuppressParsingErrors = true
            }
        }
    }

    /**
     * Records the index as written and returns its dirty path. The index must fit both the
     * BooleanArray and dirtyFiles, or it throws.
     */
    fun file(index: Int): Path {
        val cache = pending as DiskLruCache
        synchronized(cache) {
            if (cooling) {
                throw IllegalStateException("editor is closed")
            }
            (tune as BooleanArray)[index] = true
            val path = (timer as DiskLruCache.Entry).dirtyFiles[index]
            val fileSystem = cache.fileSystem
            // Make sure the dirty file exists before it is handed out.
            if (!fileSystem.exists(path)) {
                // Creates an empty file, so callers always get a path that exists.
                fileSystem.sink(path).closeQuietly()
            }
            return path
        }
    }

    /**
     * Locks on timer, so this throws NullPointerException when timer is null, as in the
     * constructor's no-spatializer branch.
     */
    fun isOpen(): Boolean {
        synchronized(timer!!) {
            return cooling
        }
    }

    override fun seekMap(seekMap: SeekMap) {
        (timer as ExtractorOutput).seekMap(seekMap)
    }

    /**
     * Does nothing unless cooling is set. Clearing it after the post means repeated calls post
     * only once until it is set again.
     */
    fun setEnabled() {
        val handler = pending as SystemHandlerWrapper
        if (!cooling) return
        handler.post(`FreezeWatch$$ExternalSyntheticLambda2`(9, this))
        cooling = false
    }

    /**
     * Resets pending and sets cooling before the coroutine is launched and tune is invoked with
     * the request.
     */
    fun start(request: IptvModel.GuideTuneRequest) {
        pending = null
        cooling = true
        val timer = this.timer as `Snapshot$Companion$$ExternalSyntheticLambda0`
        val lambda = `SelfAdb$$ExternalSyntheticLambda1`(22, this)
        @Suppress("UNCHECKED_CAST")
        (timer.`f$0` as IptvModel).scope.launch(
            block = `IptvModel$tune$1`(lambda, null, 11) as suspend CoroutineScope.() -> Unit
        )
        (tune as `IptvModel$$ExternalSyntheticLambda1`).invoke(request)
    }

    override fun track(id: Int, type: Int): TrackOutput {
        @Suppress("UNCHECKED_CAST")
        val outputs = pending as SparseArray<SubtitleTranscodingTrackOutput>
        val output = timer as ExtractorOutput
        // Only text tracks get wrapped for subtitle transcoding.
        if (type != C.TRACK_TYPE_TEXT) {
            // A non-text track sets cooling, which endTracks later reads.
            cooling = true
            return output.track(id, type)
        }
        // A repeated id returns the same wrapper, so the underlying output is asked for each text
        // track only once.
        val existing = outputs.get(id)
        if (existing != null) {
            return existing
        }
        val created = SubtitleTranscodingTrackOutput(output.track(id, type), tune as SubtitleParser.Factory)
        outputs.put(id, created)
        return created
    }

    constructor(kind: Int) {
        when (kind) {
            5 -> {
                // 16 floats hold one 4x4 matrix each.
                timer = FloatArray(16)
                tune = FloatArray(16)
                pending = TimedValueQueue<Any>()
            }
            else -> {
                timer = Any()
                tune = ArrayList<Any>()
                pending = ArrayList<Any>()
                cooling = true
            }
        }
    }

    constructor(output: ExtractorOutput, subtitleParserFactory: SubtitleParser.Factory) {
        timer = output
        tune = subtitleParserFactory
        pending = SparseArray<SubtitleTranscodingTrackOutput>()
    }

    constructor(
        context: Context,
        looper: Looper,
        receiverLooper: Looper,
        listener: ExoPlayerImpl.ComponentListener,
        clock: SystemClock,
    ) {
        timer = context.applicationContext
        pending = clock.createHandler(looper, null)
        tune = AudioBecomingNoisyManager.AudioBecomingNoisyReceiver(
            this,
            clock.createHandler(receiverLooper, null),
            listener,
        )
    }

    constructor(
        itemContentFactory: LazyLayoutItemContentFactory,
        subcomposeLayoutState: SubcomposeLayoutState,
        prefetchScheduler: PrefetchScheduler,
    ) {
        timer = itemContentFactory
        tune = subcomposeLayoutState
        pending = prefetchScheduler
        cooling = true
    }

    constructor(cache: DiskLruCache, entry: DiskLruCache.Entry) {
        pending = cache
        timer = entry
        // One flag per file index, so file() accepts only 0 or 1.
        tune = BooleanArray(2)
    }

    constructor(context: Context?, selector: DefaultTrackSelector, disabled: Boolean?) {
        val manager: AudioManager? = if (context == null) null else getAudioManager(context)
        if (manager != null && disabled != true) {
            val spatializer = manager.spatializer
            timer = spatializer
            // cooling is true when the spatializer reports any immersive level other than 0.
            cooling = spatializer.immersiveAudioLevel != 0
            val listener = `DefaultTrackSelector$SpatializerWrapperV32$1`(selector)
            pending = listener
            // The calling thread needs a Looper; requireNonNull throws otherwise.
            val handler = Handler(Objects.requireNonNull(Looper.myLooper()))
            tune = handler
            spatializer.addOnSpatializerStateChangedListener(
                `PlaybackVideoGraphWrapper$$ExternalSyntheticLambda1`(2, handler),
                listener,
            )
        } else {
            // A null context, no AudioManager or disabled == true leaves every field empty.
            timer = null
            cooling = false
            tune = null
            pending = null
        }
    }

    companion object {
        /** Builds a Y-axis rotation in [matrix] from the forward components (8 and 10) of [rotation]. */
        @JvmStatic
        fun computeRecenterMatrix(matrix: FloatArray, rotation: FloatArray) {
            // The identity is reset first, so only entries 0, 2, 8 and 10 carry the rotation.
            // Example: rotation[8]=0.6 and rotation[10]=0.8 give length 1, cos 0.8, matrix[2]=0.6
            // and matrix[8]=-0.6. If both are 0, the length is 0 and these entries become NaN.
            Matrix.setIdentityM(matrix, 0)
            val z = rotation[10]
            val x = rotation[8]
            val length = sqrt(x * x + z * z)
            val cos = rotation[10] / length
            matrix[0] = cos
            val sin = rotation[8]
            matrix[2] = sin / length
            matrix[8] = -sin / length
            matrix[10] = cos
        }
    }
}
