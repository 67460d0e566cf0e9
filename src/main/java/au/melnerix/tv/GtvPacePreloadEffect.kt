package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Another screen's preload effect, merged into OnDemandScreenEffects in the first commit; it waits on GtvPace.

/** Waits 2s, then preloads the media around the current position. */
private suspend fun preloadEffect(
    ctx: CoroutineScope,
    playerReady: MutableState<Boolean>,
    budget: HashMap<Int, Int>,
    pinned: HashSet<Int>,
    preloadManager: DefaultPreloadManager,
    preloadIdx: MutableIntState,
    overlayGone: MutableState<Boolean>,
    resolvingIdx: MutableIntState,
    mediaItems: Array<MediaItem>,
) {
    // Cancellation during this wait skips the preload entirely.
    delay(2_000)
    GtvPace.preloadAround(ctx, playerReady, budget, pinned, preloadManager, preloadIdx, overlayGone, resolvingIdx, mediaItems)
}
