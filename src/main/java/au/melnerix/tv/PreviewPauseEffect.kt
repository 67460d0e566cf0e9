/*
 * Pausing stops playback and records where the current stream was paused. The two sync functions
 * differ only in the base code they pass to settingsReselect.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// Bodies of the preview and settings coroutine effects.
fun pausePreviewPlayer(paused: Boolean, player: ExoPlayer, streams: Array<PreviewStream?>, pausedPos: MutableState<(Any?, Long) -> Unit>) {
    // An unpaused state does nothing here, so playback does not resume.
    if (paused) {
        // A taken player is left as it is.
        if (PreviewNowPlaying.taken !== player) {
            player.setPlayWhenReady(false)
            // The position is reported only when a stream is held, and it is keyed by that
            // stream's playKey.
            streams[0]?.let { pausedPos.value.invoke(it.playKey, player.getCurrentPosition()) }
        }
    }
}
// Recomputes the settings reselect when the paused state flips.
fun syncSettingsReselectClassic(paused: Boolean, prevPaused: MutableState<Boolean>, reselect: MutableIntState, reselectArmed: MutableState<Boolean>) {
    if (prevPaused.value != paused) {
        reselect.intValue = settingsReselect(reselect.intValue, 4 + if (paused) 1 else 0, prevPaused.value, paused)
        prevPaused.value = paused
    }
    // This is cleared on every call, even when the paused state hasn't changed.
    reselectArmed.value = false
}
fun syncSettingsReselectAurum(paused: Boolean, prevPaused: MutableState<Boolean>, reselect: MutableIntState, reselectArmed: MutableState<Boolean>) {
    if (prevPaused.value != paused) {
        reselect.intValue = settingsReselect(reselect.intValue, 5 + if (paused) 1 else 0, prevPaused.value, paused)
        prevPaused.value = paused
    }
    reselectArmed.value = false
}
