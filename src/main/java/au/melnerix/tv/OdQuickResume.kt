package au.melnerix.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds one player for a short while so the same user can resume on it. [take] hands it back if
 * it belongs to that user and was kept no more than 90 seconds ago; otherwise it is released.
 */
internal object OdQuickResume{
    class Kept(val playing: OdPlaying?, val player: ExoPlayer, val userId: String?, val at: Long)

    val main = Handler(Looper.getMainLooper())

    var kept: Kept? =  null
    val letGo = Runnable { drop() }


    fun take(userId: String?): Kept? {
        val k = kept ?: return null
        // A wrong user or a keep older than 90 s also releases the player, so a failed take leaves
        // nothing held. A null user matches only null.
        if (k.userId != userId || SystemClock.elapsedRealtime() - k.at > 90_000) {drop(); return null }
        // Cancel the scheduled release first, or it would free the player after handing it out.
        main.removeCallbacks(letGo)
        kept =  null
        return k
    }


    /**
     * Cancels any pending release and releases the kept player, if any, right away.
     */
    fun drop() {
        main.removeCallbacks(letGo)
        val k = kept ?: return
        // Cleared before release, so a throwing release still leaves nothing kept.
        kept =  null
        try {
            k.player.release()
        } catch (_: Throwable) {}
    }
}
