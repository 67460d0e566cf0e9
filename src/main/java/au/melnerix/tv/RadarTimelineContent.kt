/*
 * Keeps the six arguments of one RadarTimeline call so that a restarted scope can run that call
 * again.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Restart lambda that re-invokes [RadarTimeline] with the captured arguments. */
internal class RadarTimelineContent(
    private val deadline: Long?,
    private val accentHex: String,
    private val playS: Float,
    private val framePlayS: Float,
    private val swipeMs: Long?,
    private val lastTapWall: Long?,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed value is ignored, and every restart passes updateChangedFlags(1).
        RadarTimeline(deadline, accentHex, playS, framePlayS, swipeMs, lastTapWall, composer, updateChangedFlags(1))
    }
}
