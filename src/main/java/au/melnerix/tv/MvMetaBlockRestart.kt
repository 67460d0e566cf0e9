/*
 * Stores the arguments of one stream's meta block call and, when invoked with a Composer, calls
 * OdFocus.MvMetaBlock again with them.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Re-runs the meta block of a stream when its scope recomposes.
class MvMetaBlockRestart(
    val model: IptvModel,
    val s: IptvStream,
    val modifier: Modifier,
    val nowSec: Long,
    val compact: Boolean,
    changed: Int,
    val variant: Int,
) : (Composer, Int) -> Unit {

    /**
     * Every branch hands on Updater.updateChangedFlags(1), whatever the variant.
     */
    override fun invoke(composer: Composer, flags: Int) {
        when (variant) {
            0 -> OdFocus.MvMetaBlock(model, s, modifier, nowSec, compact, composer, Updater.updateChangedFlags(1))
            else -> OdFocus.MvMetaBlock(model, s, modifier, nowSec, compact, composer, Updater.updateChangedFlags(1))
        }
    }
}
