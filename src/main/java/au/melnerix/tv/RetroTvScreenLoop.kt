/*
 * Runs the screen's background loop until its coroutine ends. Each pass refreshes the guide, then
 * does one of two things. If no channel is tuned yet (tunedState below zero) and channels exist,
 * it tunes. If a channel is tuned and no tune overlay is showing, it preloads around it. Both
 * calls share the ready map, preloaded set, playing-item array and job holders.
 */
package au.melnerix.tv

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager

import java.util.HashMap
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * An extension on CoroutineScope, so isActive reflects the loop's own coroutine. The separate
 * scope argument is the one passed on to tune and preloadAround.
 */
internal suspend fun CoroutineScope.retroTvScreenLoop(
    prefs: SharedPreferences,
    player: ExoPlayer,
    scope: CoroutineScope,
    channelsState: MutableState<List<RetroChannel>>,
    loadedTo: MutableLongState,
    loadError: MutableState<Boolean>,
    now: MutableLongState,
    tunedState: MutableIntState,
    lastTuneAt: MutableLongState,
    lastTunedState: MutableIntState,
    tuneGenState: MutableIntState,
    failuresState: MutableIntState,
    playingState: MutableState<RetroNow?>,
    snowActiveState: MutableState<Boolean>,
    tuningCardActiveState: MutableState<Boolean>,
    noSignalState: MutableState<String?>,
    pausedState: MutableState<Boolean>,
    behindMsState: MutableLongState,
    numberUntilState: MutableLongState,
    tunedAtState: MutableLongState,
    selectedState: MutableIntState,
    dialAnchorState: MutableLongState,
    viewStartState: MutableLongState,
    topIndexState: MutableIntState,
    watchingState: MutableState<Boolean>,
    barsUntilState: MutableLongState,
    playJob: MutableState<Job?>,
    readyState: HashMap<String, RetroTvScreenReady>,
    playingItemState: Array<MediaItem?>,
    preloadedState: HashSet<MediaItem>,
    preloader: DefaultPreloadManager,
    preloadJobState: MutableState<Job?>
) {
    // Cancellation ends the loop, and it also interrupts the delay at the bottom, so a cancelled
    // loop does not wait out the full minute.
    while (isActive) {
        // Called on every pass before the branch below, which reads channelsState.
        refreshGuide(channelsState, loadedTo, loadError, now)
        // Nothing tuned yet: resume the saved last channel, or the first one.
        if (tunedState.intValue < 0 && channelsState.value.isNotEmpty()) {
            // If no id is stored, or the stored id matches no channel, the next line falls back to
            // index 0.
            val lastId = prefs.getString("last_channel", null)
            // indexOfFirst gives -1 when nothing matches, takeIf turns that into null, and the
            // elvis operator gives 0. For channels [a, b, c], a saved id of b gives 1 and a saved
            // id of z gives 0.
            val firstIndex = channelsState.value.indexOfFirst { it.id == lastId }.takeIf { it >= 0 } ?: 0
            // Reached only while tunedState is negative and the list is non-empty, so firstIndex
            // is a valid position in it.
            tune(
                player = player,
                prefs = prefs,
                scope = scope,
                channelsState = channelsState,
                lastTuneAt = lastTuneAt,
                tunedState = tunedState,
                lastTunedState = lastTunedState,
                tuneGenState = tuneGenState,
                failuresState = failuresState,
                playingState = playingState,
                snowActiveState = snowActiveState,
                tuningCardActiveState = tuningCardActiveState,
                noSignalState = noSignalState,
                pausedState = pausedState,
                behindMsState = behindMsState,
                numberUntilState = numberUntilState,
                tunedAtState = tunedAtState,
                selectedState = selectedState,
                now = now,
                dialAnchorState = dialAnchorState,
                viewStartState = viewStartState,
                loadedTo = loadedTo,
                topIndexState = topIndexState,
                watchingState = watchingState,
                barsUntilState = barsUntilState,
                playJob = playJob,
                readyState = readyState,
                playingItemState = playingItemState,
                preloadedState = preloadedState,
                preloader = preloader,
                index = firstIndex
            )
        } else if (tunedState.intValue >= 0 && !snowActiveState.value && !tuningCardActiveState.value) {
            // Held back while snow or the tuning card is showing. If nothing is tuned and the list
            // is empty, neither branch runs and the loop just waits 10 s.
            preloadAround(scope = scope, preloadJobState = preloadJobState, readyState = readyState,
                preloadedState = preloadedState, preloader = preloader, tunedState = tunedState,
                channelsState = channelsState, lastTunedState = lastTunedState, playingItemState = playingItemState)
        }
        // Refresh the guide every 10 s until a channel is tuned, then every minute.
        delay(if (tunedState.intValue < 0) 10_000L else 60_000L)
    }
}
