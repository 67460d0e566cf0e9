/*
 * Holds two suspend effects that share no state: one asks the thumbnail source for scrub spots
 * around the playhead after eight seconds of playback, and the other runs a bring-into-view scroll
 * on a ContentInViewNode and then settles its queued requests; quickSeekMs is the step for both.
 */
package au.melnerix.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job

/**
 * Pre-fetches the scrub thumbnails around the playback position once playback has run for a while.
 */
internal suspend fun CoroutineScope.quickSeekThumbs(
    thumbs: OdScrubThumbs?,
    quickSeekMs: Long,
    playingNow: MutableState<Boolean>,
    durationMs: MutableState<Long>,
    exoPlayer: ExoPlayer,
) {
    // Returning before the delay means nothing waits when playback is stopped or no thumbnail
    // source exists.
    if (!playingNow.value || thumbs == null) return
    // If the coroutine is cancelled during this wait, no thumbnails are requested.
    delay(8000L)
    // A zero duration skips the request, since the spots are placed against it.
    if (durationMs.value > 0L) {
        val spots = odScrubSpots(
            exoPlayer.playerPosition(),
            quickSeekMs,
            durationMs.value,
        )
        thumbs.want(spots)
    }
}

/**
 * Runs the bring-into-view scroll animation for [node], then resumes the pending requests on success
 * or cancels them when the animation ends otherwise.
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun CoroutineScope.quickSeekBringIntoView(
    state: UpdatableAnimationState,
    node: ContentInViewNode,
    spec: BringIntoViewSpec,
    quickSeekMs: Long,
) {
    // Stays null on normal completion or non-cancellation errors, so finally cancels the requests
    // with a null cause then.
    var cancellation: CancellationException? = null
    val block = quickSeekScrollBlock(state, node, spec, quickSeekMs, coroutineContext.job)
    with(node) {
        try {
            isAnimationRunning = true
            scrollingLogic.scroll(MutatePriority.Default, block)
            // Runs only after scroll returns normally.
            bringIntoViewRequests.resumeAndRemoveAll()
        } catch (c: CancellationException) {
            cancellation = c
            throw c
        } finally {
            isAnimationRunning = false
            // After a successful resume this finds nothing left to cancel.
            bringIntoViewRequests.cancelAndRemoveAll(cancellation)
            trackingFocusedChild = false
        }
    }
}
