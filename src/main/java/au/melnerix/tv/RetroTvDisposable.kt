/*
 * When the Compose effect leaves composition, this detaches the listener from the player, then
 * releases the player and the preload manager.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager

class RetroTvDisposable(
    private val player: ExoPlayer,
    private val listener: RetroTvListener,
    private val preloader: DefaultPreloadManager,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
        preloader.release()
    }
}
