package au.melnerix.tv

import android.view.SurfaceHolder
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** Waits once for the player view's surface to be created, then posts work to the view. */
private class PlayerSurfaceCallback(
    private val playerView: PlayerView,
    private val exoPlayer: ExoPlayer,
) : SurfaceHolder.Callback {
  override fun surfaceCreated(holder: SurfaceHolder) {
    // Unregisters itself first, so play is posted only on the first surface creation and not when
    // the surface is recreated.
    holder.removeCallback(this)
    // Run on the next main-loop turn.
    playerView.post { exoPlayer.play() }
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

  override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}
