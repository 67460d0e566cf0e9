package au.melnerix.tv

import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadMediaSource

// Load gate for the upgrade preload: keeps asking for more only until the load
// position is 15 s past the armed target, then reports it ready. Errors and
// stalls set the failed flag instead.
/**
 * One shared instance with shared state, so every source using it shares one target and one pair
 * of flags.
 */
object OdUpgradeLoad : PreloadMediaSource.PreloadControl {

    @Volatile
    var targetUs: Long = 0L
    @Volatile
    var ready: Boolean = false
    @Volatile
    var failed: Boolean = false

    override fun onUsedByPlayer(source: PreloadMediaSource) {}

    override fun onSourcePrepared(source: PreloadMediaSource): Boolean {
        return true
    }

    override fun onContinueLoadingRequested(source: PreloadMediaSource, loadPositionUs: Long): Boolean {
        // 15_000_000 µs is 15 s; with targetUs at 30_000_000, loading stops at 45_000_000.
        val areReady = loadPositionUs >= targetUs + 15_000_000L
        if (areReady) ready = true // stop loading, but say "done" not "unable"
        return !areReady
    }

    override fun onTracksSelected(source: PreloadMediaSource): Boolean {
        return true
    }

    override fun onLoadingUnableToContinue(source: PreloadMediaSource): Boolean {
        // Nothing in this class clears failed or ready once they are set.
        failed = true
        return false
    }

    override fun onLoadedToTheEndOfSource(source: PreloadMediaSource) {
        ready = true
    }

    override fun onPreloadError(error: PreloadException, source: PreloadMediaSource) {
        failed = true
    }
}
