/*
 * Serves as a DisposableEffect body that connects the on-demand ExoPlayer to its UI state. On
 * entry it builds an OdPlayerListener from the player, context, save key, track arrays, settings
 * and the many MutableState holders. It registers that listener and the OdPlaybackGuard on the
 * player, then returns an OdPlayerDisposeResult. That result is given both registered objects, the
 * scope, and the save, chapter, dispose and release states. Setup happens once per effect entry,
 * so registrations and the objects handed to the result stay paired.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.Tv2PlayerSettings

class OdPlayerDisposableEffect(
    val player: ExoPlayer,
    val playbackGuard: OdPlaybackGuard,
    val pausedInBackground: BooleanArray,
    val loadedState: MutableState<*>,
    val finishedState: MutableState<*>,
    val context: Context,
    val saveState: MutableState<*>,
    val saveKey: String,
    val resumeState: MutableState<*>,
    val promptState: MutableState<*>,
    val controlsState: MutableState<*>,
    val overlayState: MutableState<*>,
    val focusState: MutableState<*>,
    val audioState: MutableState<*>,
    val subtitleState: MutableState<*>,
    val chapterState: MutableState<*>,
    val textTracks: Array<OdTextTrack>,
    val settings: Tv2PlayerSettings,
    val trackHolder: Array<Any?>,
    val trackLabelState: MutableState<*>,
    val selectedTrackIndex: ParcelableSnapshotMutableIntState,
    val durationState: MutableState<*>,
    val positionState: MutableState<*>,
    val bufferingState: MutableState<*>,
    val errorState: MutableState<*>,
    val endedState: MutableState<*>,
    val autoPlay: Boolean,
    val playing: OdPlaying,
    val disposeState: MutableState<*>,
    val releaseState: MutableState<*>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The listener and the dispose result receive the same pausedInBackground array and state
        // holders, so both read and write those objects, not copies.
        val listener = OdPlayerListener(
            pausedInBackground, loadedState, finishedState, player, context, saveState, saveKey, resumeState,
            promptState, controlsState, overlayState, focusState, playbackGuard, audioState, subtitleState,
            chapterState, textTracks, settings, trackHolder, trackLabelState, selectedTrackIndex, durationState,
            positionState, bufferingState, errorState, endedState
        )
        // This cast throws ClassCastException if the player is not an ExoPlayer.
        val impl = player as ExoPlayer
        // The listener is added straight to the player's listeners collection, while the guard on
        // the next line goes through addListener.
        impl.listeners.add(listener)
        impl.addListener(playbackGuard)
        // Every object registered above is handed to the result together with autoPlay, playing
        // and saveKey, so teardown works on the same instances that were attached here.
        return OdPlayerDisposeResult(
            player, playbackGuard, listener, scope, pausedInBackground, autoPlay, playing, saveKey, context,
            disposeState, saveState, chapterState, releaseState
        )
    }
}
