@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package au.melnerix.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioTrack
import android.view.Menu
import android.view.MenuItem
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.SupportActionModeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemWrapperICS
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.collection.SimpleArrayMap
import androidx.compose.animation.AndroidFlingSpline
import androidx.compose.animation.FlingCalculator
import androidx.compose.animation.core.Animation
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.VectorizedAnimationSpec
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.autofill.Autofill
import androidx.compose.ui.autofill.AutofillTree
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.`Api26Bitmap$$ExternalSyntheticApiModelOutline0`
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInteropFilter
import androidx.compose.ui.input.pointer.PointerInteropFilter.DispatchToViewState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.`NodeChainKt$fillVector$1`
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.window.DialogProperties
import androidx.core.internal.view.SupportMenuItem
import androidx.emoji2.text.MetadataRepo.Node
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.leanback.widget.`SearchBar$4`
import androidx.leanback.widget.WindowAlignment
import androidx.lifecycle.AtomicReference
import androidx.lifecycle.LifecycleKt
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.Log
import androidx.media3.common.util.ParsableBitArray
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.NalUnitUtil
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.`AudioTrackAudioOutput$OnRoutingChangedListenerApi24$$ExternalSyntheticLambda3`
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import androidx.media3.exoplayer.drm.`DrmSession$_CC`
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.SubtitleParser.OutputOptions
import androidx.media3.extractor.text.pgs.PgsParser.CueBuilder
import androidx.media3.extractor.text.vobsub.VobsubParser.CueBuilder as VobsubCueBuilder
import au.melnerix.tv.GemsFx
import au.melnerix.tv.GemsHand
import au.melnerix.tv.GtvRowHandle
import au.melnerix.tv.IptvPane
import au.melnerix.tv.IptvReason
import au.melnerix.tv.IptvReason.ByYou
import au.melnerix.tv.IptvReason.Language
import au.melnerix.tv.IptvReason.Special
import coil.ComponentRegistry
import coil.`ImageLoader$Builder$build$1`
import coil.`ImageLoader$Builder$build$3`
import coil.RealImageLoader
import coil.compose.`UtilsKt$onStateOf$1`
import coil.decode.ExifOrientationPolicy
import coil.request.DefaultRequestOptions
import coil.size.Dimension
import coil.util.ImageLoaderOptions
import coil.util._Bitmaps
import coil.util._Requests
import com.google.common.collect.ImmutableList
import com.google.common.collect.RegularImmutableList
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.zip.Inflater
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.ResultKt
import kotlin.UnsignedKt
import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.internal.Util
import okhttp3.internal.`Util$$ExternalSyntheticLambda1`
import okhttp3.internal.connection.RealCall
import okhttp3.internal.http.HttpMethod

/** The sign-in form state: [MergedDispatcher] role 20 (`MelnerixSignInState(20)`). */
typealias MelnerixSignInState = MergedDispatcher

/**
 * One type serves several roles, chosen by the classId each constructor sets. The four slots hold
 * different objects per role, and each method casts them to what its role stores. Calling a method
 * of another role fails with ClassCastException or reads the wrong data.
 */
class MergedDispatcher : VectorizedAnimationSpec<AnimationVector>, Autofill, SubtitleParser {
    @JvmField
    var classId: Int = 0
    @JvmField
    var executorServiceOrNull: Any? = null
    @JvmField
    var readyAsyncCalls: Any? = null
    @JvmField
    var runningAsyncCalls: Any? = null
    @JvmField
    var runningSyncCalls: Any? = null

    constructor(classId: Int, executorServiceOrNull: Any?) {
        this.classId = classId
        this.executorServiceOrNull = executorServiceOrNull
    }

    constructor(unused: Boolean) {
        this.classId = 22
    }

    constructor(languages: Set<String>, show: Set<String>, hide: Set<String>, langOf: (String) -> String) {
        this.classId = 19
        this.executorServiceOrNull = languages
        this.readyAsyncCalls = show
        this.runningAsyncCalls = hide
        this.runningSyncCalls = langOf
    }

    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory?, defaultExtras: CreationExtras) {
        this.classId = 10
        this.executorServiceOrNull = store
        this.readyAsyncCalls = factory
        this.runningAsyncCalls = defaultExtras
        this.runningSyncCalls = HlsManifest(1)
    }

    /**
     * Fills the slots for the role given by classId; any value not listed gets the call queues.
     */
    constructor(classId: Int) {
        this.classId = classId
        when (classId) {
            8 -> {
                this.executorServiceOrNull = ArrayList<Any?>()
                this.readyAsyncCalls = HashMap<Any?, Any?>()
                this.runningAsyncCalls = HashMap<Any?, Any?>()
            }
            9 -> {
                // readyAsyncCalls and runningAsyncCalls share one axis, as do
                // executorServiceOrNull and runningSyncCalls. toString reports readyAsyncCalls as
                // horizontal and executorServiceOrNull as vertical.
                val axis = WindowAlignment.Axis()
                this.executorServiceOrNull = axis
                val otherAxis = WindowAlignment.Axis()
                this.readyAsyncCalls = otherAxis
                this.runningAsyncCalls = otherAxis
                this.runningSyncCalls = axis
            }
            15 -> {
                this.executorServiceOrNull = ParsableByteArray()
                this.readyAsyncCalls = ParsableByteArray()
                this.runningAsyncCalls = CueBuilder()
            }
            20 -> {
                // The sign-in form (MelnerixSignInState): typed code, key cursor, submitting flag
                // and the error shown under the code.
                this.executorServiceOrNull = mutableStateOf("")
                this.readyAsyncCalls = mutableIntStateOf(0)
                this.runningAsyncCalls = mutableStateOf(false)
                this.runningSyncCalls = mutableStateOf<String?>(null)
            }
            22 -> {
                // classId 22 starts as GET with no headers or tags. The URL must be set with url()
                // before build().
                this.runningSyncCalls = LinkedHashMap<Class<*>, Any>()
                this.readyAsyncCalls = "GET"
                this.runningAsyncCalls = Headers.Builder(0)
            }
            else -> {
                // Default role: empty queues for ready async, running async and running sync
                // calls. executorServiceOrNull stays null until executorService() fills it.
                this.readyAsyncCalls = ArrayDeque<RealCall.AsyncCall>()
                this.runningAsyncCalls = ArrayDeque<RealCall.AsyncCall>()
                this.runningSyncCalls = ArrayDeque<RealCall>()
            }
        }
    }

    constructor(view: AndroidComposeView, autofillTree: AutofillTree) {
        this.classId = 5
        this.executorServiceOrNull = view
        this.readyAsyncCalls = autofillTree
        // Throws when the platform exposes no AutofillManager.
        val autofillManager = view.context.getSystemService(AutofillManager::class.java)
            ?: throw IllegalStateException("Autofill service could not be located.")
        this.runningAsyncCalls = autofillManager
        `Api26Bitmap$$ExternalSyntheticApiModelOutline0`.m(view)
        // The view must have an autofill id; without one, construction fails.
        val autofillIdCompat = Dimension.getAutofillId(view)
        val autofillId = if (autofillIdCompat != null) autofillIdCompat.mWrappedObj as AutofillId? else null
        if (autofillId == null) {
            throw `Modifier$_CC`.m("Required value was null.")
        }
        this.runningSyncCalls = autofillId
    }

    constructor(group: String, groupKey: String, detail: String?, pane: IptvPane) {
        this.classId = 18
        this.executorServiceOrNull = group
        this.readyAsyncCalls = groupKey
        this.runningAsyncCalls = detail
        this.runningSyncCalls = pane
    }

    /**
     * Starts in state Unknown. Layout coordinates stay null until set, and dispatch throws before
     * then.
     */
    constructor(filter: PointerInteropFilter) {
        this.classId = 6
        this.runningSyncCalls = filter
        this.readyAsyncCalls = DispatchToViewState.Unknown
    }

    constructor(initializationData: List<ByteArray>) {
        this.classId = 16
        this.executorServiceOrNull = ParsableByteArray()
        this.readyAsyncCalls = ParsableByteArray()
        val cueBuilder = VobsubCueBuilder()
        this.runningAsyncCalls = cueBuilder
        // Only the first initialization entry is read, as UTF-8 IDX text, and an empty list throws
        // IndexOutOfBoundsException. Lines split on LF or CRLF.
        val idx = String(initializationData[0], StandardCharsets.UTF_8).trim { it <= ' ' }
        for (line in idx.split(Regex("\\r?\\n"))) {
            if (line.startsWith("palette: ")) {
                // Text after "palette: " (9 characters) is comma-separated hex. An entry that
                // fails to parse becomes 0 rather than aborting, so later entries keep their
                // indexes.
                val values = line.substring(9).split(",")
                cueBuilder.palette = IntArray(values.size)
                for (i in values.indices) {
                    val palette = cueBuilder.palette
                    val value = values[i].trim { it <= ' ' }
                    var color = 0
                    try {
                        color = Integer.parseInt(value, 16)
                    } catch (e: RuntimeException) {
                    }
                    palette[i] = color
                }
            } else if (line.startsWith("size: ")) {
                // For example, "size: 720x480" sets a 720 by 480 plane. Anything other than two
                // integers leaves hasPlane false, and parse then emits no cues.
                val dimensions = line.substring(6).trim { it <= ' ' }.split("x")
                if (dimensions.size == 2) {
                    try {
                        cueBuilder.planeWidth = Integer.parseInt(dimensions[0])
                        cueBuilder.planeHeight = Integer.parseInt(dimensions[1])
                        cueBuilder.hasPlane = true
                    } catch (e: RuntimeException) {
                        Log.w("VobsubParser", "Parsing IDX failed", e)
                    }
                }
            }
        }
    }

    constructor(typeface: Typeface, metadataList: MetadataList) {
        this.classId = 7
        this.runningSyncCalls = typeface
        this.executorServiceOrNull = metadataList
        this.runningAsyncCalls = Node(1024)
        // Length of the flatbuffer list vector
        val listOffset = metadataList.__offset(6)
        // A field offset of 0 means the vector is absent and reads as length 0. Otherwise the
        // stored int is relative to its own position, and the int at the target is the element
        // count.
        val listLength = if (listOffset != 0) {
            val vectorPosition = listOffset + metadataList.bb_pos
            val vectorStart = (metadataList.bb as ByteBuffer).getInt(vectorPosition) + vectorPosition
            (metadataList.bb as ByteBuffer).getInt(vectorStart)
        } else {
            0
        }
        this.readyAsyncCalls = CharArray(listLength * 2)
        val countOffset = metadataList.__offset(6)
        val count = if (countOffset != 0) {
            val vectorPosition = countOffset + metadataList.bb_pos
            val vectorStart = (metadataList.bb as ByteBuffer).getInt(vectorPosition) + vectorPosition
            (metadataList.bb as ByteBuffer).getInt(vectorStart)
        } else {
            0
        }
        for (index in 0 until count) {
            val rasterizer = TypefaceEmojiRasterizer(this, index)
            val idItem = rasterizer.getMetadataItem()
            val idOffset = idItem.__offset(4)
            Character.toChars(
                if (idOffset != 0) (idItem.bb as ByteBuffer).getInt(idOffset + idItem.bb_pos) else 0,
                this.readyAsyncCalls as CharArray,
                index * 2
            )
            val codepointsItem = rasterizer.getMetadataItem()
            val codepointsOffset = codepointsItem.__offset(16)
            val codepointsLength = if (codepointsOffset != 0) {
                val vectorPosition = codepointsOffset + codepointsItem.bb_pos
                val vectorStart = (codepointsItem.bb as ByteBuffer).getInt(vectorPosition) + vectorPosition
                (codepointsItem.bb as ByteBuffer).getInt(vectorStart)
            } else {
                0
            }
            // An entry with no code points throws and aborts the whole construction.
            if (codepointsLength <= 0) {
                throw IllegalArgumentException("invalid metadata codepoint length")
            }
            val root = this.runningAsyncCalls as Node
            val lengthItem = rasterizer.getMetadataItem()
            val lengthOffset = lengthItem.__offset(16)
            val length = if (lengthOffset != 0) {
                val vectorPosition = lengthOffset + lengthItem.bb_pos
                val vectorStart = (lengthItem.bb as ByteBuffer).getInt(vectorPosition) + vectorPosition
                (lengthItem.bb as ByteBuffer).getInt(vectorStart)
            } else {
                0
            }
            root.put(rasterizer, 0, length - 1)
        }
    }

    /**
     * classId 21 requires a context and keeps only its application context. Other classIds accept
     * null, and only a null context presets the default audio capabilities.
     */
    constructor(context: Context?, classId: Int) {
        this.classId = classId
        when (classId) {
            21 -> {
                this.executorServiceOrNull = context!!.applicationContext
                this.readyAsyncCalls = _Requests.DEFAULT_REQUEST_OPTIONS
                this.runningAsyncCalls = null
                this.runningSyncCalls = ImageLoaderOptions(true, true, true, 4, ExifOrientationPolicy.RESPECT_PERFORMANCE)
            }
            else -> {
                this.executorServiceOrNull = context?.applicationContext
                this.runningAsyncCalls = DefaultAudioTrackBufferSizeProvider.DEFAULT
                if (context == null) {
                    this.runningSyncCalls = AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
                }
            }
        }
    }

    constructor(hand: GemsHand, fx: GemsFx, pair: Pair<*, *>?, text: TextMeasurer) {
        this.classId = 17
        this.executorServiceOrNull = hand
        this.readyAsyncCalls = fx
        this.runningAsyncCalls = pair
        this.runningSyncCalls = text
    }

    constructor(context: Context, callback: android.view.ActionMode.Callback) {
        this.classId = 1
        this.readyAsyncCalls = context
        this.executorServiceOrNull = callback
        this.runningAsyncCalls = ArrayList<SupportActionModeWrapper?>()
        this.runningSyncCalls = SimpleArrayMap<Menu, Menu>(0)
    }

    constructor(
        list: RegularImmutableList<*>?,
        first: NalUnitUtil.H265RepFormatsAndIndices?,
        second: NalUnitUtil.H265RepFormatsAndIndices?,
        third: NalUnitUtil.H265RepFormatsAndIndices?
    ) {
        this.classId = 11
        if (list != null) {
            this.executorServiceOrNull = ImmutableList.copyOf(list as Collection<Any?>)
        } else {
            this.executorServiceOrNull = ImmutableList.of<Any>()
        }
        this.readyAsyncCalls = first
        this.runningAsyncCalls = second
        this.runningSyncCalls = third
    }

    constructor(
        onDismissRequest: () -> Unit,
        modifier: Modifier,
        properties: DialogProperties,
        content: ComposableLambdaImpl
    ) {
        this.classId = 4
        this.executorServiceOrNull = onDismissRequest
        this.readyAsyncCalls = modifier
        this.runningAsyncCalls = properties
        this.runningSyncCalls = content
    }

    /**
     * The routing listener is registered on a handler for the current thread's looper, so routing
     * changes are delivered there.
     */
    constructor(audioTrack: AudioTrack, listener: `SearchBar$4`?) {
        this.classId = 12
        this.executorServiceOrNull = audioTrack
        this.readyAsyncCalls = listener
        val handler = androidx.media3.common.util.Util.createHandlerForCurrentLooper(null)
        this.runningAsyncCalls = handler
        val routingListener = `AudioTrackAudioOutput$OnRoutingChangedListenerApi24$$ExternalSyntheticLambda3`(this)
        this.runningSyncCalls = routingListener
        audioTrack.addOnRoutingChangedListener(routingListener, handler)
    }

    constructor(spec: FloatAnimationSpec) : this(2, DrawResult(12, spec))

    /**
     * Two extra flag arrays, one entry per track group, start all false.
     */
    constructor(trackGroups: TrackGroupArray, flags: BooleanArray) {
        this.classId = 14
        this.executorServiceOrNull = trackGroups
        this.readyAsyncCalls = flags
        val length = trackGroups.length
        this.runningAsyncCalls = BooleanArray(length)
        this.runningSyncCalls = BooleanArray(length)
    }

    /**
     * Only the three sets can change; langOf is kept.
     */
    fun copy(
        languages: Set<String> = executorServiceOrNull as Set<String>,
        show: Set<String> = readyAsyncCalls as Set<String>,
        hide: Set<String> = runningAsyncCalls as Set<String>
    ): MergedDispatcher = MergedDispatcher(languages, show, hide, runningSyncCalls as (String) -> String)

    private fun resetPgsParser() {
    }

    private fun resetVobsubParser() {
    }

    /**
     * Adds without removing earlier values, so a name may repeat; header() replaces instead.
     */
    public fun addHeader(name: String, value: String) {
        val headers = runningAsyncCalls as Headers.Builder
        UnsignedKt.checkName(name)
        UnsignedKt.checkValue(value, name)
        headers.addLenient(name, value)
    }

    public fun build(): Request {
        // A URL is required. Tags are copied, so later builder changes do not reach the built
        // request, and no tags gives an empty map. The request body is always null here.
        check(executorServiceOrNull != null) { "url == null" }
        val method = readyAsyncCalls as String
        val headers = (runningAsyncCalls as Headers.Builder).build()
        val tags = runningSyncCalls as LinkedHashMap<Class<*>, Any>
        val immutableTags: Map<Class<*>, Any> = if (tags.isEmpty()) {
            emptyMap()
        } else {
            Collections.unmodifiableMap(LinkedHashMap(tags))
        }
        return Request(executorServiceOrNull as HttpUrl, method, headers, null, immutableTags)
    }

    /**
     * The two fixed groups always pass. Other groups pass when langOf maps them to a language in
     * the set.
     */
    public fun byLanguage(group: String): Boolean {
        return group == "Live Sports" || group == "Live TV" ||
            (executorServiceOrNull as Set<*>).contains((runningSyncCalls as (String) -> Any?)(group))
    }

    /**
     * An empty directive string removes Cache-Control instead of setting an empty value.
     */
    public fun cacheControl(cacheControl: CacheControl) {
        val value = cacheControl.toString()
        if (value.isEmpty()) {
            (runningAsyncCalls as Headers.Builder).removeAll("Cache-Control")
        } else {
            header("Cache-Control", value)
        }
    }

    /**
     * Clears the error even when there is nothing to delete.
     */
    public fun delete() {
        if (code.length > 0) {
            code = code.dropLast(1)
        }
        setError(null)
    }

    /**
     * Any already consumed change cancels dispatch to the view and returns. Otherwise the event
     * goes to the view in root coordinates. While the state is Dispatching, its changes are
     * consumed if asked, and interception is allowed unless the filter disallows it.
     */
    public fun dispatchToView(pointerEvent: PointerEvent, consumeChanges: Boolean) {
        val filter = runningSyncCalls as PointerInteropFilter
        val changes = pointerEvent.changes
        for (index in 0 until changes.size) {
            if (changes[index].isConsumed) {
                stopDispatching(pointerEvent)
                return
            }
        }
        val layoutCoordinates = executorServiceOrNull as LayoutCoordinates?
            ?: throw IllegalStateException("layoutCoordinates not set")
        HttpMethod.toMotionEventScope_ubNVwUQ(
            pointerEvent,
            layoutCoordinates.localToRoot_MK_Hz9U(0L),
            `UtilsKt$onStateOf$1`(this, 4, filter),
            false
        )
        if (readyAsyncCalls === DispatchToViewState.Dispatching) {
            if (consumeChanges) {
                for (index in 0 until changes.size) {
                    changes[index].consume()
                }
            }
            val internalPointerEvent: GtvRowHandle? = pointerEvent.internalPointerEvent
            if (internalPointerEvent != null) {
                internalPointerEvent.moving = !filter.disallowIntercept
            }
        }
    }

    /**
     * Created lazily on first use, under the lock. Core size 0 with a SynchronousQueue keeps no
     * queue: each task takes an idle thread or starts a new one, and idle threads end after 60
     * seconds. The pool has no practical bound; the limits in promoteAndExecute are what cap
     * concurrency.
     */
    @Synchronized
    public fun executorService(): ExecutorService {
        if (executorServiceOrNull == null) {
            val name = Util.okHttpName + " Dispatcher"
            executorServiceOrNull = ThreadPoolExecutor(
                0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(),
                `Util$$ExternalSyntheticLambda1`(name, false)
            )
        }
        return executorServiceOrNull as ThreadPoolExecutor
    }

    public fun findFragmentByWho() {
        for (value in (readyAsyncCalls as HashMap<*, *>).values) {
            Animation.m_4(value)
        }
    }

    /**
     * The call must be in the given deque, otherwise AssertionError is thrown. The lock is
     * released before promoting, which may start waiting calls.
     */
    public fun finished(calls: ArrayDeque<*>, call: Any?) {
        synchronized(this) {
            if (!(calls as ArrayDeque<Any?>).remove(call)) throw AssertionError("Call wasn't in-flight!")
        }
        promoteAndExecute()
    }

    /**
     * The per-host count drops before the call leaves the running deque, so the promotion that
     * follows already sees the freed host slot.
     */
    public fun `finished$okhttp`(call: RealCall.AsyncCall) {
        call.callsPerHost.decrementAndGet()
        finished(runningAsyncCalls as ArrayDeque<*>, call)
    }

    /**
     * Wrappers are matched by identity to the framework mode, so each mode keeps one wrapper
     * across callbacks.
     */
    public fun getActionModeWrapper(mode: ActionMode): SupportActionModeWrapper {
        val wrappers = runningAsyncCalls as ArrayList<SupportActionModeWrapper?>
        val size = wrappers.size
        for (i in 0 until size) {
            val wrapper = wrappers.get(i)
            if (wrapper != null && wrapper.mWrappedObject === mode) {
                return wrapper
            }
        }

        val wrapper = SupportActionModeWrapper(readyAsyncCalls as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    public fun getActiveFragmentStateManagers(): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        for (value in (readyAsyncCalls as HashMap<*, *>).values) {
            Animation.m_4(value)
        }
        return list
    }

    public var code: String
        get() = (executorServiceOrNull as MutableState<String>).value
        set(value) {
            (executorServiceOrNull as MutableState<String>).value = value
        }

    /**
     * The combined duration is the longest per-dimension duration; a zero-size vector gives 0.
     */
    public override fun getDurationNanos(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): Long {
        var maxDuration: Long = 0
        var i = 0
        val vectorSize = initialValue.size
        while (i < vectorSize) {
            val spec = (executorServiceOrNull as DrawResult).get(i)
            val start = initialValue.get(i)
            val end = targetValue.get(i)
            val velocity = initialVelocity.get(i)
            val duration = spec.getDurationNanos(start, end, velocity)
            maxDuration = Math.max(maxDuration, duration)
            i++
        }
        return maxDuration
    }

    public override fun getEndVelocity(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // The result vector is allocated once and reused, so each call overwrites what the last
        // one returned.
        if (runningSyncCalls == null) {
            runningSyncCalls = initialVelocity.newVector()
        }
        val endVel = runningSyncCalls as AnimationVector
        var i = 0
        val endVelocitySize = endVel.size
        while (i < endVelocitySize) {
            val spec = (executorServiceOrNull as DrawResult).get(i)
            val start = initialValue.get(i)
            val end = targetValue.get(i)
            val vel = initialVelocity.get(i)
            endVel.set(i, spec.getEndVelocity(start, end, vel))
            i++
        }
        return endVel
    }

    /**
     * An empty list returns the shared immutable empty list; otherwise a copy is made while
     * holding the list's lock.
     */
    public fun getFragments(): List<*> {
        val added = executorServiceOrNull as ArrayList<*>
        if (added.isEmpty()) {
            return Collections.EMPTY_LIST
        }
        synchronized(added) {
            return ArrayList(added)
        }
    }

    public override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // Reused across calls like the end-velocity vector; its size comes from the first call.
        if (readyAsyncCalls == null) {
            readyAsyncCalls = initialValue.newVector()
        }
        val value = readyAsyncCalls as AnimationVector
        var i = 0
        val valueSize = value.size
        while (i < valueSize) {
            val spec = (executorServiceOrNull as DrawResult).get(i)
            val initialVal = initialValue.get(i)
            val targetVal = targetValue.get(i)
            val velocity = initialVelocity.get(i)
            value.set(i, spec.getValueFromNanos(playTimeNanos, initialVal, targetVal, velocity))
            i++
        }
        return value
    }

    public override val isInfinite: Boolean
        get() = false

    public fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        if (runningAsyncCalls == null) {
            runningAsyncCalls = initialValue.newVector()
        }
        val velocityVector = runningAsyncCalls as AnimationVector
        var i = 0
        val velocitySize = velocityVector.size
        while (i < velocitySize) {
            val spec = executorServiceOrNull as DrawResult
            val initVel = initialVelocity.get(i)
            val playTimeMillis = playTimeNanos / 1000000L
            val flingInfo = (spec.block as FlingCalculator).flingInfo(initVel)
            val duration = flingInfo.duration
            // Fraction of the fling elapsed. For example, 150 ms into a 300 ms fling gives 0.5,
            // and a zero duration counts as finished.
            val fraction = if (duration > 0L) {
                playTimeMillis.toFloat() / duration
            } else {
                1.0f
            }
            val velCoeff = AndroidFlingSpline.flingPosition(fraction).velocityCoefficient
            val sign = Math.signum(flingInfo.initialVelocity)
            // Takes the sign of the initial velocity. Distance over duration is per millisecond,
            // and the factor 1000 gives per second.
            velocityVector.set(i, sign * velCoeff * flingInfo.distance / duration * 1000.0f)
            i++
        }
        return velocityVector
    }

    /**
     * Under the store lock, an existing model of the requested class is returned. For a
     * SavedStateViewModelFactory with a lifecycle, it is first given its saved-state handle.
     * Otherwise a new model is created with the key added to the extras.
     */
    public fun `getViewModel$lifecycle_viewmodel_release`(modelClass: ClassReference, key: String): ViewModel {
        val viewModelClass = modelClass as KClass<ViewModel>
        synchronized(runningSyncCalls as HlsManifest) {
            val store = executorServiceOrNull as ViewModelStore
            val existing = store.map[key]
            if (modelClass.isInstance(existing)) {
                val factory = readyAsyncCalls
                if (factory is SavedStateViewModelFactory) {
                    val lifecycle = factory.lifecycle
                    if (lifecycle != null) {
                        LifecycleKt.attachHandleIfNeeded(existing!!, factory.savedStateRegistry!!, lifecycle)
                    }
                }
                return existing!!
            }
            val mutableExtras = MutableCreationExtras(runningAsyncCalls as CreationExtras)
            mutableExtras.extras.put(AtomicReference.VIEW_MODEL_KEY, key)
            val factory = readyAsyncCalls as ViewModelProvider.Factory
            // Factories that lack the newer create overloads throw AbstractMethodError, so each
            // older form is tried in turn.
            val model: ViewModel = try {
                factory.create(viewModelClass, mutableExtras)
            } catch (e: AbstractMethodError) {
                try {
                    factory.create(viewModelClass.java, mutableExtras)
                } catch (e1: AbstractMethodError) {
                    factory.create(viewModelClass.java)
                }
            }
            // A model stored under the same key, including one of another class, is cleared once
            // replaced.
            val previous = store.map.put(key, model)
            previous?.clear()
            return model
        }
    }

    public fun header(name: String, value: String) {
        val headers = runningAsyncCalls as Headers.Builder
        UnsignedKt.checkName(name)
        UnsignedKt.checkValue(value, name)
        headers.removeAll(name)
        headers.addLenient(name, value)
    }

    /**
     * The method is stored only after both checks pass. POST, PUT, PATCH, PROPPATCH and REPORT
     * need a body, and a body with a method that HttpMethod.permitsRequestBody rejects throws.
     */
    public fun method(method: String, body: ResultKt?) {
        require(!method.isEmpty()) { "method.isEmpty() == true" }
        if (body == null) {
            if (method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH" || method == "REPORT") {
                throw IllegalArgumentException("method $method must have a request body.")
            }
        } else if (!HttpMethod.permitsRequestBody(method)) {
            throw IllegalArgumentException("method $method must not have a request body.")
        }
        readyAsyncCalls = method
    }

    public fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return (executorServiceOrNull as android.view.ActionMode.Callback).onActionItemClicked(
            getActionModeWrapper(mode), MenuItemWrapperICS(readyAsyncCalls as Context, item as SupportMenuItem))
    }

    /**
     * Menus are wrapped once and cached by identity, so the callback sees the same wrapper each
     * time.
     */
    public fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val callback = executorServiceOrNull as android.view.ActionMode.Callback
        val wrapper = getActionModeWrapper(mode)
        val menus = runningSyncCalls as SimpleArrayMap<Menu, Menu>
        var wrappedMenu = menus.get(menu)
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(readyAsyncCalls as Context, menu as MenuBuilder)
            menus.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * classId 15 parses PGS sections; every other classId parses a single VobSub packet using the
     * IDX data read at construction.
     */
    public override fun parse(
        data: ByteArray,
        offset: Int,
        length: Int,
        outputOptions: OutputOptions,
        output: Consumer<CuesWithTiming>
    ) {
        when (classId) {
            15 -> {
                val cueBuilder = runningAsyncCalls as CueBuilder
                val inflatedBuffer = readyAsyncCalls as ParsableByteArray
                val buffer = executorServiceOrNull as ParsableByteArray
                buffer.reset(offset + length, data)
                buffer.setPosition(offset)
                // The Inflater is created on first use and reused across calls.
                if (runningSyncCalls == null) {
                    runningSyncCalls = Inflater()
                }
                val inflater = runningSyncCalls as Inflater
                // 0x78 marks zlib-compressed data
                if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 120 &&
                    androidx.media3.common.util.Util.inflate(buffer, inflatedBuffer, inflater)
                ) {
                    // After a successful inflate, parsing continues on the inflated bytes;
                    // otherwise the raw bytes are used.
                    buffer.reset(inflatedBuffer.limit, inflatedBuffer.data)
                }
                // Builder state is reset on every call, so a display set split across two parse
                // calls is not joined.
                cueBuilder.planeWidth = 0
                val colors = cueBuilder.colors
                val bitmapData = cueBuilder.bitmapData
                cueBuilder.planeHeight = 0
                cueBuilder.bitmapX = 0
                cueBuilder.bitmapY = 0
                cueBuilder.bitmapWidth = 0
                cueBuilder.bitmapHeight = 0
                bitmapData.reset(0)
                cueBuilder.colorsSet = false
                val cues = ArrayList<Cue>()
                // Every section starts with a 1-byte type and a 2-byte length, so fewer than 3
                // bytes left cannot hold one.
                while (buffer.bytesLeft() >= 3) {
                    val limit = buffer.limit
                    val sectionType = buffer.readUnsignedByte()
                    val sectionLength = buffer.readUnsignedShort()
                    val nextSectionPosition = buffer.position + sectionLength
                    val cue: Cue?
                    if (nextSectionPosition > limit) {
                        buffer.setPosition(limit)
                        cue = null
                    } else {
                        if (sectionType != 128) {
                            when (sectionType) {
                                // A palette section is a 2-byte header plus 5-byte entries (id, Y,
                                // Cr, Cb, alpha), so its length leaves remainder 2. For example,
                                // length 12 holds 12 / 5 = 2 entries. Any other length is skipped.
                                20 -> if (sectionLength % 5 == 2) {
                                    buffer.skipBytes(2)
                                    // Indexes the section does not define stay 0, which is fully
                                    // transparent.
                                    Arrays.fill(colors, 0)
                                    val entryCount = sectionLength / 5
                                    for (entry in 0 until entryCount) {
                                        val id = buffer.readUnsignedByte()
                                        val y = buffer.readUnsignedByte()
                                        val cr = buffer.readUnsignedByte()
                                        val cb = buffer.readUnsignedByte()
                                        val alpha = buffer.readUnsignedByte()
                                        // Entries are YCbCr with chroma centred on 128, converted
                                        // to ARGB with each channel clamped to 0..255. For
                                        // example, Y=235, Cr=Cb=128 and alpha 255 give 0xFFEBEBEB.
                                        val crOffset = (cr - 128).toDouble()
                                        val luma = y.toDouble()
                                        val cbOffset = (cb - 128).toDouble()
                                        colors[id] = (androidx.media3.common.util.Util.constrainValue(
                                            (1.402 * crOffset + luma).toInt(), 0, 255) shl 16) or
                                            (alpha shl 24) or
                                            (androidx.media3.common.util.Util.constrainValue(
                                                (luma - 0.34414 * cbOffset - crOffset * 0.71414).toInt(), 0, 255) shl 8) or
                                            androidx.media3.common.util.Util.constrainValue(
                                                (cbOffset * 1.772 + luma).toInt(), 0, 255)
                                    }
                                    cueBuilder.colorsSet = true
                                }
                                21 -> if (sectionLength >= 4) {
                                    buffer.skipBytes(3)
                                    // Bit 0x80 of the flags marks the first fragment of a bitmap.
                                    // That fragment carries a 3-byte total length and 2-byte width
                                    // and height; later fragments only append data.
                                    val isBaseSection = (0x80 and buffer.readUnsignedByte()) != 0
                                    var remainingLength = sectionLength - 4
                                    var skip = false
                                    if (isBaseSection) {
                                        if (remainingLength < 7) {
                                            skip = true
                                        } else {
                                            val totalLength = buffer.readUnsignedInt24()
                                            if (totalLength < 4) {
                                                skip = true
                                            } else {
                                                cueBuilder.bitmapWidth = buffer.readUnsignedShort()
                                                cueBuilder.bitmapHeight = buffer.readUnsignedShort()
                                                // The total length counts the 4 bytes of width and
                                                // height, so the bitmap buffer holds totalLength - 4
                                                // pixel bytes. The body left in this section is its
                                                // length minus 4 header bytes and 7 size bytes,
                                                // hence minus 11.
                                                bitmapData.reset(totalLength - 4)
                                                remainingLength = sectionLength - 11
                                            }
                                        }
                                    }
                                    if (!skip) {
                                        val position = bitmapData.position
                                        val bitmapLimit = bitmapData.limit
                                        // Fragments are copied only up to the announced size, and
                                        // extra bytes are dropped. Data arriving before a first
                                        // fragment is ignored, because the limit is still 0 from
                                        // the reset.
                                        if (position < bitmapLimit && remainingLength > 0) {
                                            val bytesToRead = Math.min(remainingLength, bitmapLimit - position)
                                            buffer.readBytes(bitmapData.data, position, bytesToRead)
                                            bitmapData.setPosition(position + bytesToRead)
                                        }
                                    }
                                }
                                // A presentation section of at least 19 bytes gives the plane
                                // width and height. After 11 skipped bytes it gives the bitmap's x
                                // and y on that plane.
                                22 -> if (sectionLength >= 19) {
                                    cueBuilder.planeWidth = buffer.readUnsignedShort()
                                    cueBuilder.planeHeight = buffer.readUnsignedShort()
                                    buffer.skipBytes(11)
                                    cueBuilder.bitmapX = buffer.readUnsignedShort()
                                    cueBuilder.bitmapY = buffer.readUnsignedShort()
                                }
                                else -> {
                                }
                            }
                            cue = null
                        } else {
                            // A cue is built only when the plane, the bitmap size, a palette and
                            // the complete bitmap (position equal to limit) have all arrived since
                            // the last end section. A partly received bitmap yields no cue.
                            if (cueBuilder.planeWidth != 0 && cueBuilder.planeHeight != 0 &&
                                cueBuilder.bitmapWidth != 0 && cueBuilder.bitmapHeight != 0 &&
                                bitmapData.limit != 0 && bitmapData.position == bitmapData.limit &&
                                cueBuilder.colorsSet
                            ) {
                                bitmapData.setPosition(0)
                                val pixelCount = cueBuilder.bitmapWidth * cueBuilder.bitmapHeight
                                val argbBitmapData = IntArray(pixelCount)
                                var index = 0
                                // Run-length decoding. A non-zero byte is one pixel of that
                                // palette index. A zero byte is followed by a switch byte, and a
                                // zero switch adds no pixels. Otherwise bits 0-5 give the run
                                // length, bit 0x40 widens it to 14 bits with the next byte, and
                                // bit 0x80 means the color index follows in another byte instead
                                // of index 0. For example, 00 83 07 paints 3 pixels of colors[7],
                                // and 00 45 10 paints 0x510 = 1296 pixels of colors[0].
                                while (index < pixelCount) {
                                    val colorIndex = bitmapData.readUnsignedByte()
                                    if (colorIndex != 0) {
                                        argbBitmapData[index] = colors[colorIndex]
                                        index++
                                    } else {
                                        val switchBits = bitmapData.readUnsignedByte()
                                        if (switchBits != 0) {
                                            val runLength = if ((switchBits and 0x40) == 0) {
                                                switchBits and 0x3f
                                            } else {
                                                ((switchBits and 0x3f) shl 8) or bitmapData.readUnsignedByte()
                                            }
                                            val color = if ((switchBits and 0x80) == 0) {
                                                colors[0]
                                            } else {
                                                colors[bitmapData.readUnsignedByte()]
                                            }
                                            Arrays.fill(argbBitmapData, index, index + runLength, color)
                                            index += runLength
                                        }
                                    }
                                }
                                val bitmap = Bitmap.createBitmap(
                                    argbBitmapData, cueBuilder.bitmapWidth, cueBuilder.bitmapHeight,
                                    Bitmap.Config.ARGB_8888
                                )
                                val bitmapX = cueBuilder.bitmapX.toFloat()
                                val planeWidth = cueBuilder.planeWidth.toFloat()
                                val bitmapY = cueBuilder.bitmapY.toFloat()
                                val planeHeight = cueBuilder.planeHeight.toFloat()
                                // Position and size are fractions of the plane. For example, a
                                // 480x120 bitmap at (720, 900) on a 1920x1080 plane gives position
                                // 0.375, line about 0.833, width 0.25 and height about 0.111.
                                val widthFraction = cueBuilder.bitmapWidth / planeWidth
                                val heightFraction = cueBuilder.bitmapHeight / planeHeight
                                cue = Cue(
                                    null, null, null, bitmap, bitmapY / planeHeight, 0, 0, bitmapX / planeWidth, 0,
                                    Int.MIN_VALUE, -3.4028235E38f, widthFraction, heightFraction, false, -16777216,
                                    Int.MIN_VALUE, 0.0f, 0
                                )
                            } else {
                                cue = null
                            }
                            // State is cleared after every end section, whether a cue was emitted
                            // or not, so nothing carries over to the next display set.
                            cueBuilder.planeWidth = 0
                            cueBuilder.planeHeight = 0
                            cueBuilder.bitmapX = 0
                            cueBuilder.bitmapY = 0
                            cueBuilder.bitmapWidth = 0
                            cueBuilder.bitmapHeight = 0
                            bitmapData.reset(0)
                            cueBuilder.colorsSet = false
                        }
                        // Each section resumes at its declared end, however much of its body was
                        // read, so unknown types and short reads do not throw the stream out of
                        // step.
                        buffer.setPosition(nextSectionPosition)
                    }
                    if (cue != null) {
                        cues.add(cue)
                    }
                }
                output.accept(CuesWithTiming(-9223372036854775807L, -9223372036854775807L, cues))
            }
            else -> {
                val buffer = executorServiceOrNull as ParsableByteArray
                buffer.reset(offset + length, data)
                buffer.setPosition(offset)
                val inflatedBuffer = readyAsyncCalls as ParsableByteArray
                val cueBuilder = runningAsyncCalls as VobsubCueBuilder
                if (runningSyncCalls == null) {
                    runningSyncCalls = Inflater()
                }
                val inflater = runningSyncCalls as Inflater
                // 0x78 marks zlib-compressed data
                if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 120 &&
                    androidx.media3.common.util.Util.inflate(buffer, inflatedBuffer, inflater)
                ) {
                    buffer.reset(inflatedBuffer.limit, inflatedBuffer.data)
                }
                cueBuilder.hasColors = false
                cueBuilder.boundingBox = null
                cueBuilder.dataOffset0 = -1
                cueBuilder.dataOffset1 = -1
                val bytesLeft = buffer.bytesLeft()
                val cue: Cue?
                if (bytesLeft >= 2 && buffer.readUnsignedShort() == bytesLeft) {
                    val palette = cueBuilder.palette
                    if (palette != null && cueBuilder.hasPlane) {
                        // The second word is an offset from the packet start. Having read 4 bytes,
                        // skipping value - 2 lands 2 bytes past that offset, where the word ending
                        // the command loop is read. For example, 0x0100 moves to position 0x102.
                        buffer.skipBytes(buffer.readUnsignedShort() - 2)
                        val end = buffer.readUnsignedShort()
                        val colors = cueBuilder.colors
                        // Commands run until that end position, or until a command is unknown or
                        // its operands are cut short. Commands 0, 1 and 2 take no operands.
                        commands@ while (buffer.position < end && buffer.bytesLeft() > 0) {
                            when (buffer.readUnsignedByte()) {
                                0, 1, 2 -> {
                                }
                                3 -> {
                                    if (buffer.bytesLeft() < 2) {
                                        break@commands
                                    }
                                    val first = buffer.readUnsignedByte()
                                    val second = buffer.readUnsignedByte()
                                    // Each nibble indexes the IDX palette. The high nibble of the
                                    // first byte goes to colors[3] and the low nibble of the
                                    // second byte goes to colors[0].
                                    colors[3] = VobsubCueBuilder.getColor(palette, first shr 4)
                                    colors[2] = VobsubCueBuilder.getColor(palette, first and 0xf)
                                    colors[1] = VobsubCueBuilder.getColor(palette, second shr 4)
                                    colors[0] = VobsubCueBuilder.getColor(palette, second and 0xf)
                                    cueBuilder.hasColors = true
                                }
                                // Alpha nibbles apply only once colors are set. Alpha before
                                // colors, or fewer than 2 bytes, ends the commands.
                                4 -> if (buffer.bytesLeft() >= 2 && cueBuilder.hasColors) {
                                    val first = buffer.readUnsignedByte()
                                    val second = buffer.readUnsignedByte()
                                    colors[3] = VobsubCueBuilder.setAlpha(colors[3], first shr 4)
                                    colors[2] = VobsubCueBuilder.setAlpha(colors[2], first and 0xf)
                                    colors[1] = VobsubCueBuilder.setAlpha(colors[1], second shr 4)
                                    colors[0] = VobsubCueBuilder.setAlpha(colors[0], second and 0xf)
                                } else {
                                    break@commands
                                }
                                5 -> {
                                    if (buffer.bytesLeft() < 6) {
                                        break@commands
                                    }
                                    val b0 = buffer.readUnsignedByte()
                                    val b1 = buffer.readUnsignedByte()
                                    val b2 = buffer.readUnsignedByte()
                                    val b3 = buffer.readUnsignedByte()
                                    val b4 = buffer.readUnsignedByte()
                                    val b5 = buffer.readUnsignedByte()
                                    // Six bytes pack four 12-bit values: x start, x end, y start
                                    // and y end. Ends are inclusive, hence the +1. For example, 00
                                    // 10 2F gives left 1 and right 48, a width of 47.
                                    cueBuilder.boundingBox = Rect(
                                        (b0 shl 4) or (b1 shr 4),
                                        (b3 shl 4) or (b4 shr 4),
                                        (((b1 and 0xf) shl 8) or b2) + 1,
                                        (((b4 and 0xf) shl 8) or b5) + 1
                                    )
                                }
                                6 -> {
                                    if (buffer.bytesLeft() < 4) {
                                        break@commands
                                    }
                                    cueBuilder.dataOffset0 = buffer.readUnsignedShort()
                                    cueBuilder.dataOffset1 = buffer.readUnsignedShort()
                                }
                                else -> break@commands
                            }
                        }
                    }
                    // A cue needs the IDX palette and size, colors from command 3, a box at least
                    // 2 by 2 and both data offsets from command 6; otherwise the list is empty.
                    if (cueBuilder.palette != null && cueBuilder.hasPlane && cueBuilder.hasColors) {
                        val boundingBox = cueBuilder.boundingBox
                        if (boundingBox != null && cueBuilder.dataOffset0 != -1 && cueBuilder.dataOffset1 != -1 &&
                            boundingBox.width() >= 2 && boundingBox.height() >= 2
                        ) {
                            val width = boundingBox.width()
                            val argbBitmapData = IntArray(boundingBox.height() * width)
                            val bitReader = ParsableBitArray()
                            // Pixel data is decoded in two passes into one array: first from
                            // dataOffset0 with true, then from dataOffset1 with false.
                            buffer.setPosition(cueBuilder.dataOffset0)
                            bitReader.reset(buffer)
                            cueBuilder.parseRleData(bitReader, true, boundingBox, argbBitmapData)
                            buffer.setPosition(cueBuilder.dataOffset1)
                            bitReader.reset(buffer)
                            cueBuilder.parseRleData(bitReader, false, boundingBox, argbBitmapData)
                            val bitmap = Bitmap.createBitmap(
                                argbBitmapData, boundingBox.width(), boundingBox.height(), Bitmap.Config.ARGB_8888
                            )
                            val position = boundingBox.left.toFloat() / cueBuilder.planeWidth
                            val line = boundingBox.top.toFloat() / cueBuilder.planeHeight
                            val size = boundingBox.width().toFloat() / cueBuilder.planeWidth
                            val bitmapHeight = boundingBox.height().toFloat() / cueBuilder.planeHeight
                            cue = Cue(
                                null, null, null, bitmap, line, 0, 0, position, 0, Int.MIN_VALUE,
                                -3.4028235E38f, size, bitmapHeight, false, -16777216, Int.MIN_VALUE, 0.0f, 0
                            )
                        } else {
                            cue = null
                        }
                    } else {
                        cue = null
                    }
                } else {
                    cue = null
                }
                val cueList: ImmutableList<Cue> = if (cue != null) {
                    ImmutableList.of(cue)
                } else {
                    ImmutableList.of()
                }
                output.accept(CuesWithTiming(-9223372036854775807L, 5000000L, cueList))
            }
        }
    }

    public override fun parseToLegacySubtitle(data: ByteArray, offset: Int, length: Int): Subtitle {
        return `DrmSession$_CC`.`$default$parseToLegacySubtitle`(this, data, length)
    }

    /**
     * Moves ready calls to running under the lock, then hands them to the executor after releasing
     * it. Executor work and failure callbacks therefore never run while this object is locked.
     */
    fun promoteAndExecute() {
        val executableCalls = ArrayList<RealCall.AsyncCall>()

        synchronized(this) {
            val iterator = (readyAsyncCalls as ArrayDeque<RealCall.AsyncCall>).iterator()
            while (iterator.hasNext()) {
                val asyncCall = iterator.next()

                // At most 64 running calls in total and 5 per host
                if ((runningAsyncCalls as ArrayDeque<RealCall.AsyncCall>).size >= 64) break
                // A call whose host is full stays in the ready queue, and later calls for other
                // hosts can still pass it.
                if (asyncCall.callsPerHost.get() < 5) {
                    iterator.remove()
                    asyncCall.callsPerHost.incrementAndGet()
                    executableCalls.add(asyncCall)
                    (runningAsyncCalls as ArrayDeque<RealCall.AsyncCall>).add(asyncCall)
                }
            }

            runningCallsCount()
        }

        for (i in 0 until executableCalls.size) {
            val asyncCall = executableCalls.get(i)
            val executorService = executorService()
            val call = asyncCall.`this$0`
            var success = false
            try {
                // The running entry and per-host count were taken above, so every path must end in
                // finished$okhttp.
                executorService.execute(asyncCall)
                success = true
            } catch (e: RejectedExecutionException) {
                val ioe = InterruptedIOException("executor rejected")
                ioe.initCause(e)
                call.noMoreExchanges(ioe)
                asyncCall.responseCallback.onFailure(call, ioe)
            } finally {
                if (!success) {
                    call.client.dispatcher.`finished$okhttp`(asyncCall)
                }
            }
        }
    }

    /**
     * Explicit choices win. A group in the hide set gives ByYou(false) even if it is also in show,
     * then show gives ByYou(true). Otherwise the two fixed groups are Special and the rest are
     * judged by language.
     */
    public fun reason(group: String): IptvReason {
        val byYou: Boolean? = if ((runningAsyncCalls as Set<*>).contains(group)) {
            false
        } else if ((readyAsyncCalls as Set<*>).contains(group)) {
            true
        } else {
            null
        }
        if (byYou != null) {
            return ByYou(byYou)
        }
        if (group != "Live Sports" && group != "Live TV") {
            return Language((runningSyncCalls as (String) -> String)(group), byLanguage(group))
        }
        return Special
    }

    override fun reset() {
    }

    /**
     * Counts running async and running sync calls; ready calls are not included.
     */
    @Synchronized
    public fun runningCallsCount(): Int {
        return (runningAsyncCalls as ArrayDeque<*>).size + (runningSyncCalls as ArrayDeque<*>).size
    }

    public fun setError(error: String?) {
        (runningSyncCalls as MutableState<String?>).value = error
    }

    /** Sign-in form: the error under the code, or null for the hint. */
    public val status: String?
        get() = (runningSyncCalls as MutableState<String?>).value

    /** Sign-in form: true while a redeem is running. */
    public var submitting: Boolean
        get() = (runningAsyncCalls as MutableState<Boolean>).value
        set(value) {
            (runningAsyncCalls as MutableState<Boolean>).value = value
        }

    /**
     * Sign-in form: the on-screen key under the cursor, 0-31 the letter keys row by row, then
     * MelnerixSignIn.ACTION_KEYS 32 Delete, 33 Clear and 34 Sign in.
     */
    public var keyCursor: Int
        get() = (readyAsyncCalls as MutableIntState).intValue
        set(value) {
            (readyAsyncCalls as MutableIntState).intValue = value
        }

    /**
     * Sign-in form: one key press. The D-pad moves the cursor over the 4 x 8 letter keys and the
     * Delete / Clear / Sign in row (each of those sits under the letter columns it spans), OK or
     * Enter presses the key under the cursor, letters and digits typed on a keyboard go straight
     * into the code and Backspace deletes. Returns true only when the code should be sent: Sign in
     * pressed with all 8 characters entered and no sign-in running.
     */
    public fun onTvKey(ev: KeyEvent): Boolean {
        if (ev.type != KeyEventType.KeyDown) return false
        val cursor = keyCursor
        val onActions = cursor in MelnerixSignIn.ACTION_KEYS
        when (ev.key) {
            Key.DirectionUp -> keyCursor = when {
                onActions -> 24 + intArrayOf(1, 3, 6)[cursor - 32]
                cursor >= 8 -> cursor - 8
                else -> cursor
            }
            Key.DirectionDown -> keyCursor = when {
                onActions -> cursor
                cursor >= 24 -> when (cursor % 8) { 0, 1 -> 32; 2, 3, 4 -> 33; else -> 34 }
                else -> cursor + 8
            }
            Key.DirectionLeft -> if (if (onActions) cursor > 32 else cursor % 8 > 0) keyCursor = cursor - 1
            Key.DirectionRight -> if (if (onActions) cursor < 34 else cursor % 8 < 7) keyCursor = cursor + 1
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when (cursor) {
                32 -> deleteLast()
                33 -> {
                    code = ""
                    setError(null)
                }
                34 -> return code.length == 8 && !submitting
                else -> type("ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[cursor])
            }
            Key.Backspace, Key.Delete -> deleteLast()
            else -> if (ev.utf16CodePoint > 0) type(ev.utf16CodePoint.toChar())
        }
        return false
    }

    private fun deleteLast() {
        code = code.dropLast(1)
        setError(null)
    }

    /**
     * Sends a cancel only if dispatch is under way, then always returns to NotDispatching.
     */
    public fun stopDispatching(pointerEvent: PointerEvent) {
        if (readyAsyncCalls === DispatchToViewState.Dispatching) {
            val layoutCoordinates = executorServiceOrNull as LayoutCoordinates?
                ?: throw IllegalStateException("layoutCoordinates not set")
            HttpMethod.toMotionEventScope_ubNVwUQ(
                pointerEvent,
                layoutCoordinates.localToRoot_MK_Hz9U(0L),
                `NodeChainKt$fillVector$1`(11, runningSyncCalls as PointerInteropFilter),
                true
            )
        }
        readyAsyncCalls = DispatchToViewState.NotDispatching
    }

    public override fun toString(): String {
        when (classId) {
            9 -> return "horizontal=" + readyAsyncCalls + "; vertical=" + executorServiceOrNull
            else -> return super.toString()
        }
    }

    public fun type(codePoint: Char) {
        // Input is upper-cased first, so lower-case letters are accepted. Characters outside the
        // alphabet, and input past 8 characters, are ignored without touching the error.
        val ch = java.lang.Character.toUpperCase(codePoint)
        // Allowed code characters leave out I, O, 0 and 1
        if ("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".indexOf(ch) != -1 && code.length < 8) {
            code += ch
            setError(null)
        }
    }

    fun url(url: String) {
        var httpUrl = url
        if (url.regionMatches(0, "ws:", 0, 3, ignoreCase = true)) {
            httpUrl = "http:".plus(url.substring(3))
        } else if (url.regionMatches(0, "wss:", 0, 4, ignoreCase = true)) {
            httpUrl = "https:".plus(url.substring(4))
        }

        val builder = HttpUrl.Builder()
        builder.parse(null, httpUrl)

        executorServiceOrNull = builder.build()
    }

    /**
     * A memory cache given in runningAsyncCalls is used as is; otherwise a lazy default is made.
     * The component registry starts empty.
     */
    fun buildImageLoader(): RealImageLoader {
        val context = executorServiceOrNull as Context

        val defaults = readyAsyncCalls as DefaultRequestOptions
        val options = runningSyncCalls as ImageLoaderOptions
        val memoryCacheLazy = runningAsyncCalls as Lazy<*>?

        val empty = emptyList<Nothing>()

        return RealImageLoader(
            context, defaults,
            memoryCacheLazy ?: _Bitmaps.lazy(`ImageLoader$Builder$build$1`(this, 0)),
            _Bitmaps.lazy(`ImageLoader$Builder$build$1`(this, 1)),
            _Bitmaps.lazy(`ImageLoader$Builder$build$3`.INSTANCE),
            ComponentRegistry(empty, empty, empty, empty, empty),
            options
        )
    }
}
