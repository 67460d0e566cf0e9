/*
 * Schedules a delayed restart of playback after a player failure. The caller supplies the tune
 * generation current at the time of the failure, and failuresState only chooses the wait: it is
 * read here, never changed. Every player, preloader, channel and screen state object is passed
 * through unchanged to GtvPace.carryOn.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager

import java.util.HashMap
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Suspends for the whole wait, so it belongs in a coroutine that can be cancelled or that outlives
 * the failure callback.
 */
private suspend fun retroTvPlayerErrorRetry(
    gen: Int,
    failuresState: ParcelableSnapshotMutableIntState,
    tuneGenState: ParcelableSnapshotMutableIntState,
    tunedState: ParcelableSnapshotMutableIntState,
    channelsState: MutableState<List<RetroChannel>>,
    scope: CoroutineScope,
    playJob: MutableState<Job?>,
    readyState: HashMap<Int, androidx.media3.exoplayer.source.MediaSource>,
    player: ExoPlayer,
    playingItemState: Array<MediaItem?>,
    preloadedState: HashSet<Int>,
    preloader: DefaultPreloadManager,
    playingState: MutableState<Boolean>,
    noSignalState: MutableState<Boolean>,
    pausedState: MutableState<Boolean>,
    behindMsState: ParcelableSnapshotMutableLongState,
    snowActiveState: MutableState<Boolean>,
    tuningCardActiveState: MutableState<Boolean>
) {
    // Retry 3 s later for the first few failures, then 20 s later; a newer
    // tune bumps the generation and the pending retry is skipped.
    delay(if (failuresState.intValue < 3) 3000L else 20_000L)
    // With failures at 2 the wait is 3000 ms. If the user tunes elsewhere during it, tuneGenState
    // no longer equals gen and the retry does nothing.
    if (gen == tuneGenState.intValue) {
        GtvPace.carryOn(tuneGenState, tunedState, channelsState, scope, playJob, readyState,
            player, playingItemState, preloadedState, preloader,
            playingState, noSignalState, pausedState, behindMsState,
            snowActiveState, tuningCardActiveState)
    }
}
