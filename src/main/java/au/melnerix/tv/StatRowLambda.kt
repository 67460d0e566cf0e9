/*
 * Renders one stat row by picking one of eight stat composables by classId. The stored label and
 * description are passed unchanged to whichever composable is chosen.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * The changed argument is taken but neither stored nor read.
 */
class StatRowLambda(
    changed: Int,
    private val classId: Int,
    private val label: String,
    private val description: String,
) : (ComposerImpl, Int) -> Unit {
    /**
     * The flags argument is ignored, so the output depends only on classId, label and description.
     */
    override fun invoke(composer: ComposerImpl, flags: Int) {
        // The changed flags are always recomposed from a fixed value.
        when (classId) {
            // Ids 0 to 6 each map to one composable; any other id, for example 12, falls back to
            // OverStat.
            0 -> HudStat(label, description, composer, Updater.updateChangedFlags(7))
            1 -> GtvPace.BurrowStat(label, description, composer, Updater.updateChangedFlags(7))
            2 -> GtvPace.GlowStat(label, description, composer, Updater.updateChangedFlags(7))
            3 -> OdFocus.InvadersStat(label, description, composer, Updater.updateChangedFlags(7))
            4 -> OdFocus.MahjongStat(label, description, composer, Updater.updateChangedFlags(7))
            5 -> au.melnerix.tv.RiverStat(label, description, composer, Updater.updateChangedFlags(7))
            6 -> SudokuStat(label, description, composer, Updater.updateChangedFlags(7))
            else -> OverStat(label, description, composer, Updater.updateChangedFlags(7))
        }
    }
}
