/*
 * Stores the arguments of one stream's plate call and, when invoked with a Composer, calls
 * OdFocus.MvPlate again with them.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Re-runs the plate of a stream when its scope recomposes.
class MvPlateRestart(
    val multiview: IptvMultiview,
    val s: IptvStream,
    val isFocus: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val variant: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        when (variant) {
            // Both branches make the same call, with the lowest bit set in the stored changed
            // value.
            0 -> OdFocus.MvPlate(multiview, s, isFocus, modifier, composer, Updater.updateChangedFlags(changed or 1))
            else -> OdFocus.MvPlate(multiview, s, isFocus, modifier, composer, Updater.updateChangedFlags(changed or 1))
        }
    }
}
