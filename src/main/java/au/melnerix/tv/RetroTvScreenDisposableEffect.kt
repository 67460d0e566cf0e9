/*
 * Builds the body of a Compose DisposableEffect that ties a player listener to the screen's time
 * in composition. When the effect runs, invoke gathers the screen's state holders, the player, the
 * preload manager, the channel collections, a coroutine scope and the media items into a new
 * RetroTvListener. It registers that listener on the player and returns the player, the listener
 * and the preload manager wrapped in RetroTvOnDispose as the effect's result.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the shared state objects rather than their values, so the listener reads and
 * writes the same state the screen composes with.
 */
class RetroTvScreenDisposableEffect(
    private val query: MutableState<Any>,
    private val showMenu: MutableState<Any>,
    private val showGuide: MutableState<Any>,
    private val showInfo: MutableState<Any>,
    private val showSettings: MutableState<Any>,
    private val showError: MutableState<Any>,
    private val isBuffering: MutableState<Any>,
    private val showLoading: MutableState<Any>,
    private val channelIndex: ParcelableSnapshotMutableIntState,
    private val position: ParcelableSnapshotMutableIntState,
    private val pendingIndex: ParcelableSnapshotMutableIntState,
    private val previousIndex: ParcelableSnapshotMutableIntState,
    private val lastSwitchTime: ParcelableSnapshotMutableLongState,
    private val lastInputTime: ParcelableSnapshotMutableLongState,
    private val player: ExoPlayer,
    private val preloadManager: DefaultPreloadManager,
    private val channelMap: HashMap<*, *>,
    private val channelSet: HashSet<*>,
    private val scope: CoroutineScope,
    private val items: Array<MediaItem>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The DisposableEffectScope parameter is unused; inside, this.scope is the CoroutineScope
     * property, which is what the listener receives. Each run creates a fresh listener, and that
     * same instance is both added to the player and passed to RetroTvOnDispose.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val listener = RetroTvListener(
            player = this.player,
            items = this.items,
            scope = this.scope,
            channelIndex = this.channelIndex,
            query = this.query,
            channelMap = this.channelMap,
            channelSet = this.channelSet,
            position = this.position,
            showMenu = this.showMenu,
            pendingIndex = this.pendingIndex,
            previousIndex = this.previousIndex,
            showGuide = this.showGuide,
            lastSwitchTime = this.lastSwitchTime,
            lastInputTime = this.lastInputTime,
            showInfo = this.showInfo,
            showSettings = this.showSettings,
            showError = this.showError,
            isBuffering = this.isBuffering,
            showLoading = this.showLoading,
            manager = this.preloadManager
        )
        this.player.addListener(listener)
        return RetroTvOnDispose(this.player, listener, this.preloadManager)
    }
}
