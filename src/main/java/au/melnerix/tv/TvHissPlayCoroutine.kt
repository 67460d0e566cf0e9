/*
 * Runs one suspend body chosen by classId, using target and argument fixed at construction and
 * input supplied on each call. The bodies play the hiss once, poll to cancel a preview or clear a
 * waiting flag, and hand lifecycle-bound or time-limited work to other coroutine classes. Others
 * write a state after a delay, refresh settings, load a Coil image or emit to a flow. Only the
 * image body returns something other than Unit: an AsyncImagePainter.State.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.AdvancedSettingsState
import coil.compose.AsyncImagePainter
import coil.compose.`AsyncImagePainter$updateRequest$2$1`
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import coil.size.Precision
import coil.size.Scale
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

// Shared suspend bodies; classId selects the body, input is the value it is started with.
class TvHissPlayCoroutine(
    private val classId: Int,
    private val target: Any? = null,
    private val argument: Any? = null,
) {

    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(input: Any?): Any? {
        return when (classId) {
            0 -> TvHiss.playOnce()
            1 -> {
                // Cancels the preview once the grid's current key moves away from it.
                val preview = target as OdPreviewTarget
                val job = argument as Deferred<*>
                // The key is first checked after 250 ms and then every 250 ms; the job is
                // cancelled on the first mismatch.
                delay(250)
                while (key == preview.key) {
                    delay(250)
                }
                job.cancel()
                Unit
            }
            2 -> {
                // Clears the waiting flag once the player is playing or ready.
                val player = target as ExoPlayer
                val waiting = argument as MutableState<Boolean>
                // An already cleared flag ends the body at once.
                if (!waiting.value) return Unit
                delay(500)
                while (true) {
                    // Playing and STATE_READY both count; with 500 ms polling, the flag can trail
                    // the player by up to half a second.
                    if (player.isPlaying || player.playbackState == Player.STATE_READY) {
                        waiting.value = false
                    }
                    // The loop also ends when something else has cleared the flag in the meantime.
                    if (!waiting.value) return Unit
                    delay(500)
                }
                Unit
            }
            3 -> {
                val activity = target as ComponentActivity
                // One flag is made per invoke and passed to every run of the block; it is not
                // reset to true on a restart.
                val active = Ref.BooleanRef()
                active.element = true
                // Starts the block whenever the activity reaches STARTED and cancels it below that
                // state; the call returns only once the activity is destroyed.
                activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    TileGuardWatchCoroutine(7, argument as String, active).invoke(this)
                }
                Unit
            }
            4 -> {
                // Cancelling during the 320 ms wait drops the write.
                delay(320)
                (argument as MutableState<Any?>).value = target
                Unit
            }
            5 -> {
                val onDone = target as () -> Any?
                try {
                    // After 25 seconds the work is cancelled and the null result is discarded.
                    withTimeoutOrNull(25_000) {
                        TrayAlarmsReceiveCoroutine(0, argument as Context).invoke(this)
                    }
                } finally {
                    // Runs on timeout, exception, cancellation and normal completion alike.
                    onDone()
                }
                Unit
            }
            6 -> {
                val state = argument as AdvancedSettingsState
                state.show(state.isOpen)
                Unit
            }
            7 -> {
                val painter = target as AsyncImagePainter
                val request = input as ImageRequest
                val imageLoader = painter.imageLoader
                val builder = request.newBuilder()
                    .target(`AsyncImagePainter$updateRequest$2$1`(painter))
                // The painter supplies the size only when the request set no size resolver of its
                // own.
                if (request.defined.sizeResolver == null) {
                    builder.size(`AsyncImagePainter$updateRequest$2$1`(painter))
                }
                if (request.defined.scale == null) {
                    val contentScale = painter.contentScale
                    // Only Fit and Inside map to Scale.FIT; every other ContentScale fills.
                    builder.scale(
                        if (contentScale == ContentScale.Fit || contentScale == ContentScale.Inside) Scale.FIT
                        else Scale.FILL
                    )
                }
                // Any precision that is not explicitly EXACT is downgraded to INEXACT.
                if (request.defined.precision != Precision.EXACT) {
                    builder.precision(Precision.INEXACT)
                }
                val updated = builder.build()
                val result = coroutineScope {
                    // The request runs through TileGuardWatchCoroutine id 16 with the painter's
                    // loader; a result that is not an ImageResult makes the cast throw.
                    TileGuardWatchCoroutine(16, updated, imageLoader).invoke(this)
                } as ImageResult
                // An error gets a painter only when the result carries a drawable.
                when (result) {
                    is SuccessResult -> AsyncImagePainter.State.Success(painter.toPainter(result.drawable), result)
                    is ErrorResult -> AsyncImagePainter.State.Error(result.drawable?.let { painter.toPainter(it) }, result)
                }
            }
            else -> {
                (target as FlowCollector<Any?>).emit(input)
                Unit
            }
        }
    }

}
