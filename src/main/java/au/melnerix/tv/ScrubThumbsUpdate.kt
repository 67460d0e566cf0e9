package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** while the controls are shown and the scrub value is positive, asks the
 *  thumbnail sampler for the spots around the current player position. */
internal fun scrubThumbsUpdate(
    thumbs: OdScrubThumbs?, now: Long, mode: MutableState<OdMode>,
    scrubTarget: MutableState<Number>, player: ExoPlayer,
) {
    if (mode.value == OdMode.Controls && scrubTarget.value.toLong() > 0) {
        thumbs?.want(odScrubSpots(player.playerPosition(), now, scrubTarget.value.toLong()))
    }
}
