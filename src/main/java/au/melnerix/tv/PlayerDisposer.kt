/*
 * Tears the player down when the effect is disposed. It detaches the guard and the listener and
 * saves progress if the screen asks for it. It then either parks the paused player in
 * OdQuickResume for later reuse, or stops it and releases it after a delay. Finally it clears the
 * grid's claim on the player and launches ServerAssets.warmIntro.
 */
package au.melnerix.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.launch

/** Player teardown: quick-resume keep-warm vs full stop, plus release. */
private class PlayerDisposer(
    private val exoPlayer: ExoPlayer,
    private val guard: OdPlaybackGuard,
    private val listener: Player.Listener,
    private val scope: DisposableEffectScope,
    private val stopping: BooleanArray,
    private val held: Boolean,
    private val playing: OdPlaying,
    private val userId: String,
    private val context: Context,
    private val finalSaveNow: MutableState<Any?>,
    private val currentPlaying: MutableState<Any?>,
    private val errorMessage: MutableState<Any?>,
    private val sourceIndex: MutableState<Any?>,
) : DisposableEffectResult {
  override fun dispose() {
    val media = playing.source
    exoPlayer.removeListener(guard)
    // Flush the last progress if the screen asks for it.
    if ((finalSaveNow.value as () -> Boolean)()) {
      saveNow(exoPlayer, context, currentPlaying, userId)
    }
    exoPlayer.removeListener(listener)
    // Current position; 0 if it can't be read or is negative.
    val dropPos = runCatching { exoPlayer.currentPosition }.getOrDefault(0L).coerceAtLeast(0L)
    // The keep-warm path needs all five conditions: the shared stopping slot is set, no input is
    // held, no error is showing, the position is positive and at least one source exists. Any
    // other case takes the full stop below.
    if (stopping[0] && !held && (errorMessage.value == null) && dropPos > 0 && media.sources.isNotEmpty()) {
      val keptPlaying =
          playing.copy(resumeMs = dropPos, startSourceIndex = (sourceIndex.value as Number).toInt() % media.sources.size)
      OdQuickResume.drop()
      // Park the player: paused, no surface, video track off.
      try {
        exoPlayer.playWhenReady = false
        exoPlayer.clearVideoSurface()
        // The cast expects DefaultTrackSelector.Parameters. If it throws, the empty catch leaves
        // the player paused and without a surface, but with video still enabled.
        exoPlayer.trackSelectionParameters =
            (exoPlayer.trackSelectionParameters as DefaultTrackSelector.Parameters)
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .build()
      } catch (e: Throwable) {
      }
      OdQuickResume.kept =
          OdQuickResume.Kept(
              keptPlaying,
              exoPlayer,
              userId,
              SystemClock.elapsedRealtime(),
          )
      OdQuickResume.main.postDelayed(OdQuickResume.letGo, 90_000L)
    } else {
      exoPlayer.stop()
      exoPlayer.clearVideoSurface()
      // Finish the teardown a little later on the main thread.
      Handler(Looper.getMainLooper())
          .postDelayed({ exoPlayer.release() }, 700L)
    }
    // Drop the grid's claim on this player.
    if (PreviewNowPlaying.taken === exoPlayer) {
      PreviewNowPlaying.taken = null
    }
    // The application context is captured so that the launched coroutine does not hold on to the
    // disposed screen's context.
    val appCtx = context.applicationContext
    odSaveScope.launch {
      ServerAssets.warmIntro(appCtx)
    }
  }
}
