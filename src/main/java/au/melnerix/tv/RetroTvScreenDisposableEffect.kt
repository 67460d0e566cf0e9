/*
 * Builds the body of a Compose DisposableEffect that ties a player listener to the screen's time
 * in composition. When the effect runs, invoke gathers the screen's state holders, the player, the
 * preload manager, the channel collections, a coroutine scope and the media items into a new
 * RetroTvListener. It registers that listener on the player and returns the player, the listener
 * and the preload manager wrapped in RetroTvDisposable as the effect's result.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the shared state objects rather than their values, so the listener reads and
 * writes the same state the screen composes with.
 */
class RetroTvScreenDisposableEffect(
    private val preloadJob: MutableState<Job?>,
    private val channels: MutableState<List<RetroChannel>>,
    private val snow: MutableState<Boolean>,
    private val tuningCard: MutableState<Boolean>,
    private val playJob: MutableState<Job?>,
    private val playing: MutableState<RetroNow?>,
    private val noSignal: MutableState<String?>,
    private val paused: MutableState<Boolean>,
    private val failures: MutableIntState,
    private val tuned: MutableIntState,
    private val lastTuned: MutableIntState,
    private val tuneGen: MutableIntState,
    private val tunedAt: MutableLongState,
    private val behindMs: MutableLongState,
    private val player: ExoPlayer,
    private val preloader: DefaultPreloadManager,
    private val ready: HashMap<String, RetroTvScreenReady>,
    private val preloaded: HashSet<MediaItem>,
    private val scope: CoroutineScope,
    private val playingItem: Array<MediaItem?>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The DisposableEffectScope parameter is unused; inside, this.scope is the CoroutineScope
     * property, which is what the listener receives. Each run creates a fresh listener, and that
     * same instance is both added to the player and passed to RetroTvDisposable.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val listener = RetroTvListener(
            this.preloadJob, this.channels, this.snow, this.tuningCard, this.playJob, this.playing,
            this.noSignal, this.paused, this.failures, this.tuned, this.lastTuned,
            this.tuneGen, this.tunedAt, this.behindMs, this.player, this.preloader,
            this.ready, this.preloaded, this.scope, this.playingItem,
        )
        this.player.addListener(listener)
        return RetroTvDisposable(this.player, listener, this.preloader)
    }
}
