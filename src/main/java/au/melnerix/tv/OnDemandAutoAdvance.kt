/*
 * Composes an effect that passes Up Next autoplay to tryAutoAdvance, forwarding the card, sleep,
 * counter, interaction, focus and player state it receives, so that call makes the rest of the
 * decision once the timing gate below passes.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.Tv2PlayerSettings

// Up Next autoplay: when enabled in the settings and Up Next is showing,
// try to advance within 0.6s of the end (see `tryAutoAdvance`).
@Composable
internal fun OnDemandAutoAdvance(
    settings: Tv2PlayerSettings,
    showUpNext: Boolean,
    remainingMs: Long,
    cardUp: Boolean,
    upNextFired: MutableState<Boolean>,
    sleepState: MutableState<OdSleepState>,
    autoCount: MutableState<Int>,
    userInteracted: MutableState<Boolean>,
    lastKeyAtMs: MutableState<Long>,
    onNext: () -> Unit,
    exoPlayer: ExoPlayer,
    context: Context,
    currentPlaying: MutableState<OdPlaying?>,
    userId: String,
    stillCard: MutableState<Boolean>,
    mode: MutableState<OdMode>,
    stopping: BooleanArray,
    isPlaying: MutableState<Boolean>,
    playingNow: MutableState<OdPlaying?>,
    sleepCard: MutableState<Boolean>,
    stillFocus: MutableState<Boolean>,
) {
    // Because remainingMs is a key, each new remaining-time value from the caller cancels the
    // previous run and checks the gate again, so advancing relies on the caller recomposing with
    // fresh values near the end.
    LaunchedEffect(showUpNext, remainingMs, settings.autoplayNext) {
        // The comparison is inclusive: remainingMs of 601 returns, while 600 or any negative value
        // passes.
        if (!settings.autoplayNext || !showUpNext || remainingMs > 600) return@LaunchedEffect
        // cardUp is read as captured when the effect launched and is not a key, so a change to it
        // alone does not rerun this check.
        tryAutoAdvance(
            cardUp, settings, upNextFired, sleepState, autoCount,
            userInteracted, lastKeyAtMs, onNext, exoPlayer, context,
            currentPlaying, userId, stillCard, mode, sleepCard, stillFocus,
        )
    }
}
