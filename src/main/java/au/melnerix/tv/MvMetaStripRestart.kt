/*
 * Stores the arguments of one stream's meta strip call and, when invoked with a Composer, calls
 * OdFocus.MvMetaStrip again with them.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Re-runs the meta strip of a stream when its scope recomposes.
class MvMetaStripRestart(
    val model: IptvModel,
    val s: IptvStream,
    val modifier: Modifier,
    val nowSec: Long,
    changed: Int,
    val variant: Int,
) : (Composer, Int) -> Unit {

    /**
     * Every branch hands on Updater.updateChangedFlags(385), whatever the variant.
     */
    override fun invoke(composer: Composer, flags: Int) {
        when (variant) {
            0 -> OdFocus.MvMetaStrip(model, s, modifier, nowSec, composer, Updater.updateChangedFlags(385))
            else -> OdFocus.MvMetaStrip(model, s, modifier, nowSec, composer, Updater.updateChangedFlags(385))
        }
    }
}
