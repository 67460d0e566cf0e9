/*
 * Stores a multiview and its changed flags and, when invoked with a Composer, calls the composable
 * picked by variant: usage, number, status pills or hint.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

// Re-runs one of the multiview composables that only take the multiview when its scope recomposes.
class MvMultiviewRestart(
    val multiview: IptvMultiview,
    val changed: Int,
    val variant: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        // Variants 3 and 4 both call MvHint, and any variant outside 0..4 falls back to MvNumber;
        // each call sets the lowest bit of the stored flags.
        when (variant) {
            0 -> OdFocus.MvUsage(multiview, composer, Updater.updateChangedFlags(changed or 1))
            1 -> OdFocus.MvNumber(multiview, composer, Updater.updateChangedFlags(changed or 1))
            2 -> OdFocus.MvStatusPills(multiview, composer, Updater.updateChangedFlags(changed or 1))
            3 -> OdFocus.MvHint(multiview, composer, Updater.updateChangedFlags(changed or 1))
            4 -> OdFocus.MvHint(multiview, composer, Updater.updateChangedFlags(changed or 1))
            else -> OdFocus.MvNumber(multiview, composer, Updater.updateChangedFlags(changed or 1))
        }
    }
}
