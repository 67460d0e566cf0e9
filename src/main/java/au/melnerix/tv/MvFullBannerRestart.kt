/*
 * Stores the model, multiview and stream and, when invoked with a Composer, calls
 * OdFocus.MvFullBanner again with them.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

// Re-runs the full-screen banner when its scope recomposes.
class MvFullBannerRestart(
    val model: IptvModel,
    val multiview: IptvMultiview,
    val player: IptvStream,
    changed: Int,
    val variant: Int,
) : (Composer, Int) -> Unit {

    /**
     * Whatever the variant, the flags handed on are Updater.updateChangedFlags(1) rather than any
     * stored value.
     */
    override fun invoke(composer: Composer, flags: Int) {
        when (variant) {
            0 -> OdFocus.MvFullBanner(model, multiview, player, composer, Updater.updateChangedFlags(1))
            1 -> OdFocus.MvFullBanner(model, multiview, player, composer, Updater.updateChangedFlags(1))
            else -> OdFocus.MvFullBanner(model, multiview, player, composer, Updater.updateChangedFlags(1))
        }
    }
}
