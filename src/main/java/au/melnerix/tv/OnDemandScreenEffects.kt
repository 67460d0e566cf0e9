package au.melnerix.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import au.melnerix.tv.tv2.Tv2PlayerStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/** While something is playing, marks the player ready after 10s. When playback
 *  is cleared, resets the overlay state and snaps the overlay back to full opacity. */
private suspend fun playingOverlayEffect(
    playingState: OdPlaying?,
    overlayAlpha: Animatable<Float, *>,
    playerReady: MutableState<Boolean>,
    overlayGone: MutableState<Boolean>,
    followTarget: MutableState<String?>,
    followLoaded: MutableState<Boolean>,
    followIsTrailer: MutableState<Boolean>,
    resolving: MutableState<Boolean>,
    trailerHandover: MutableState<Boolean>,
) {
    if (playingState == null) {
        playerReady.value = false
        overlayGone.value = false
        followTarget.value = null
        followLoaded.value = false
        followIsTrailer.value = false
        // Keep the trailer handover while a resolve is still in flight.
        if (!resolving.value) trailerHandover.value = false
        // The resets above are done before this suspends, so they stand even if it is cancelled.
        overlayAlpha.snapTo(1f)
    } else {
        // If this call is cancelled within the 10s, playerReady keeps its old value.
        delay(10_000); playerReady.value = true
    }
}

/** Runs [block] on [receiver] under [mutex] with [priority]. A running mutation of
 *  higher priority makes this throw; otherwise the running one is interrupted. */
private suspend fun <T, R> followMutateEffect(
    priority: MutatePriority,
    mutex: MutatorMutex,
    receiver: T,
    block: suspend T.() -> R,
): R = mutex.mutateWith(receiver, priority, block)

/** Resolves the preview source for [target], records in [preloaded] whether one
 *  exists, and after 2.5s, if the grid's current key is still this target, primes
 *  the preview. [preloadLoading] holds null while priming and 0 once primed. */
internal suspend fun previewLoadEffect(
    context: Context,
    target: OdPreviewTarget,
    previewMutex: Mutex,
    previewCache: HashMap<String, OdStreamSource>,
    preloaded: ConcurrentHashMap<String, Boolean>,
    preloadLoading: SnapshotStateMap<String, Int?>,
    followUrlKey: String,
    key: () -> String?,
) {
    try {
        val source = previewSource(previewMutex, previewCache, context, target)
        // Recorded before the wait, so the result survives cancellation during the 2.5s delay.
        preloaded[target.key] = source != null && source.sources.isNotEmpty()
        if (source == null || source.sources.isEmpty()) return
        delay(2_500)
        // Only go on while TvGrid's current key is still this target.
        if (key() != target.key) return
        val quickStart = Tv2PlayerStore.load(context, followUrlKey).quickStart
        val sources = source.sources
        // An index outside the list ends the effect at getOrNull below.
        val idx = if (quickStart) odQuickStartIndex(sources.map { it.label }) else 0
        val candidate = sources.getOrNull(idx) ?: return
        val url = candidate.url
        preloadLoading[target.key] = null
        val handler = Handler(Looper.getMainLooper())
        // coroutineScope returns only after every coroutine primePreview launches has finished.
        val primed: Boolean = coroutineScope {
            primePreview(context, url, handler, preloadLoading, target)
        }
        // A missing or null entry counts as not primed (1), so a failed prime clears the marker
        // unless primePreview already set it to 0.
        if (!primed && (preloadLoading[target.key] ?: 1) != 0) {
            preloadLoading.remove(target.key)
            return
        }
        preloadLoading[target.key] = 0
    } catch (e: CancellationException) {
        // Keep an entry already at 0 so a finished prime stays recorded, and rethrow so
        // cancellation still propagates; this catch must come before the Throwable one.
        if ((preloadLoading[target.key] ?: 1) != 0) preloadLoading.remove(target.key)
        throw e
    } catch (e: Throwable) {
        // Other failures only clear the marker and are not rethrown.
        preloadLoading.remove(target.key)
    }
}
