package au.melnerix.tv

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Commit the digits, after a 1.2s pause unless three are already in: an exact channel number
 * tunes the set to it; anything else flashes NOT FOUND for 1.5s. The dial is cleared either way.
 */
internal suspend fun retroTvDial(digits: MutableState<String>, channels: MutableState<List<RetroChannel>>, player: ExoPlayer, prefs: SharedPreferences, scope: CoroutineScope, lastTuneAt: MutableLongState, tuned: MutableIntState, lastTuned: MutableIntState, tuneGen: MutableIntState, failures: MutableIntState, playing: MutableState<RetroNow?>, snow: MutableState<Boolean>, tuningCard: MutableState<Boolean>, noSignal: MutableState<String?>, paused: MutableState<Boolean>, behindMs: MutableLongState, numberUntil: MutableLongState, tunedAt: MutableLongState, selRow: MutableIntState, now: MutableLongState, anchor: MutableLongState, viewStart: MutableLongState, loadedTo: MutableLongState, topRow: MutableIntState, watching: MutableState<Boolean>, barsUntil: MutableLongState, playJob: MutableState<Job?>, ready: HashMap<String, RetroTvScreenReady>, playingItem: Array<MediaItem?>, preloaded: HashSet<MediaItem>, preloader: DefaultPreloadManager, notFoundUntil: MutableLongState) {
    // An empty dial returns at once, with no delay, and leaves NOT FOUND untouched.
    if (digits.value.isEmpty()) return
    // digits is read again after the wait, so digits typed during the 1.2s are part of the number.
    if (digits.value.length < 3) delay(1200)
    val ordered = channels.value.map { it.number }
    // The dial number is the channel number; only numbers no channel has fall through to NOT FOUND.
    val index = digits.value.toIntOrNull()?.let(ordered::indexOf)?.takeIf { it >= 0 }
    if (index != null) {
        tune(player, prefs, scope, channels, lastTuneAt, tuned, lastTuned, tuneGen, failures, playing, snow, tuningCard, noSignal, paused, behindMs, numberUntil, tunedAt, selRow, now, anchor, viewStart, loadedTo, topRow, watching, barsUntil, playJob, ready, playingItem, preloaded, preloader, index)
    } else {
        // Wall-clock deadline, unlike the elapsedRealtime timing used for tuning.
        notFoundUntil.longValue = System.currentTimeMillis() + 1500
    }
    digits.value = ""
}
