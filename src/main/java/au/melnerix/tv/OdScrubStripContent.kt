/*
 * Replays OdScrubStrip with the stored thumbs, position, duration and scrubbedPos, using fresh
 * flags from updateChangedFlags(1) and ignoring both the constructor's changed value and invoke's
 * int.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class OdScrubStripContent(
    val thumbs: OdScrubThumbs,
    val position: Long,
    val duration: Long,
    val scrubbedPos: Long,
    changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, ignored: Int) {
        val changedFlags: Int = updateChangedFlags(1)
        OdScrubStrip(thumbs, position, duration, scrubbedPos, composer, changedFlags)
    }
}
