package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

// onDispose result of the preview's DisposableEffect.

class PreviewDisposeResult(
    val lifecycleOwner: LifecycleOwner,
    val observer: PreviewLifecycleObserver,
    val player: ExoPlayer,
    val listener: PreviewPlayerListener,
    val streams: Array<PreviewStream?>,
    val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.removeListener(listener)
        // The slot is cleared before the handoff, so the stream is passed on only once.
        val it = streams[0]; streams[0] = null
        // Hand the last stream to a background thread.
        if (it != null) Thread(StreamFinderRunnable(scope, it, 16)).start()
        // Clear the grid's playback record when it belongs to this player.
        if (PreviewNowPlaying.player === player) {
            PreviewNowPlaying.player = null; PreviewNowPlaying.url = null
            PreviewNowPlaying.label = null; PreviewNowPlaying.key = null
        }
        // Unless the player has been taken, clean it up and return it to the pool;
        // release it if the cleanup fails.
        if (PreviewNowPlaying.taken !== player) {
            // Any exception in these steps counts as a failed cleanup.
            val dispose = runCatching {
                player.setPlayWhenReady(false)
                player.stop()
                player.clearMediaItems()
                player.clearVideoSurface()                  // detach the video surface
                player.setVolume(1f)                         // un-mute for the next borrower
            }
            if (dispose.isFailure) {
                try { player.release() } catch (e: Throwable) {}  // cleanup failed — don't reuse it
            } else {
                // The idle list holds at most one player.
                if (PreviewPlayerPool.idle.size < 1) PreviewPlayerPool.idle.addLast(player)
                else {
                    // The idle slot is full: park the player as surplus and drain the surplus shortly.
                    PreviewPlayerPool.surplus.addLast(player)
                    // Release the oldest beyond two parked players.
                    while (PreviewPlayerPool.surplus.size > 2)
                        // At most two players stay parked; the oldest is released first.
                        runCatching { (PreviewPlayerPool.surplus.removeFirst() as ExoPlayer).release() }
                    // Removing the callback first leaves one pending drain, which restarts 500 ms
                    // after the latest dispose.
                    PreviewPlayerPool.main.removeCallbacks(PreviewPlayerPool.drainSurplus)
                    PreviewPlayerPool.main.postDelayed(PreviewPlayerPool.drainSurplus, 500L)
                }
                PreviewPlayerPool.main.removeCallbacks(PreviewPlayerPool.drain)
                // The pool drain is pushed back to 60 s after each returned player.
                PreviewPlayerPool.main.postDelayed(PreviewPlayerPool.drain, 60000L)
            }
        }
    }
}
