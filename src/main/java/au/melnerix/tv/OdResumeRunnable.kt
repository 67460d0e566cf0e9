/*
 * A Runnable that calls odResumeVideo on the held player, whatever the value of variant.
 */
package au.melnerix.tv

import androidx.media3.exoplayer.ExoPlayer

class OdResumeRunnable(
    val player: ExoPlayer,
    val variant: Int
) : Runnable {
    override fun run() {
        when (variant) {
            0 -> odResumeVideo(player)
            else -> odResumeVideo(player)
        }
    }
}
