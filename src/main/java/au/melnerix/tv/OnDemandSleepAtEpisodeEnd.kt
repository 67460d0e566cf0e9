/*
 * Composes an effect for an end-of-episode sleep timer: once the episode nears its end, it marks
 * the sleep state as ending and then calls fireSleep with the card, mode, player and user state.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.OdFocus.odSleepEpisodeEnding

// Sleep at episode end: once at least 30s has been watched and the episode
// is within 0.6s of its end, mark the timer as ending and fire it.
@Composable
internal fun OnDemandSleepAtEpisodeEnd(
    cardUp: Boolean,
    remainingMs: Long,
    sleepState: MutableState<OdSleepState>,
    errorMessage: MutableState<String?>,
    watchedMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    stillCard: MutableState<Boolean>,
    mode: MutableState<OdMode>,
    stopping: BooleanArray,
    exoPlayer: ExoPlayer,
    context: Context,
    currentPlaying: State<OdPlaying>,
    userId: String,
    isPlaying: MutableState<Boolean>,
    playingNow: MutableState<OdPlaying?>,
    sleepCard: MutableState<Boolean>,
) {
    // Keyed on remaining time and the chosen sleep option, so each remaining-time update or a new
    // option reruns the checks below.
    LaunchedEffect(remainingMs, sleepState.value.option) {
        val s = sleepState.value
        // cardUp and errorMessage are not keys, so a card closing or an error clearing does not
        // rerun this by itself; the next remainingMs change does.
        if (!s.active || s.option != OdSleepOption.EndOfEpisode || cardUp ||
            errorMessage.value != null
        ) return@LaunchedEffect
        // Example: 20s watched with 300ms left returns, while 45s watched, a positive duration and
        // 600ms left proceeds.
        if (watchedMs.value < 30_000 || durationMs.value <= 0L ||
            remainingMs > 600
        ) return@LaunchedEffect
        // The state is replaced before fireSleep so that call receives the ending state.
        sleepState.value = odSleepEpisodeEnding(sleepState.value)
        fireSleep(
            sleepState, stillCard, mode,
            exoPlayer, context, currentPlaying, userId, sleepCard,
        )
    }
}
