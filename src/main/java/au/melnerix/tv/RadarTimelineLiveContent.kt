/*
 * Keeps the six arguments of one RadarTimelineLive call so that a restarted scope can run that
 * call again.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Restart lambda that re-invokes [RadarTimelineLive] with the captured arguments. */
internal class RadarTimelineLiveContent(
    private val onScrub: () -> Float,
    private val nowS: Long,
    private val playS: Float,
    private val playFrac: Float,
    private val tv: Long?,
    private val accent: Long?,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed value is ignored, and every restart passes updateChangedFlags(1).
        RadarTimelineLive(onScrub, nowS, playS, playFrac, tv, accent, composer, updateChangedFlags(1))
    }
}
