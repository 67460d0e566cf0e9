/*
 * Routes one Compose restart call to one of eleven composables, chosen by variant, and passes each
 * the stored object p and the boolean. p must have the type the chosen branch casts to, or invoke
 * throws ClassCastException.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import au.melnerix.tv.tv2.SettingsRowView
import au.melnerix.tv.tv2.SettingsScreen
import au.melnerix.tv.tv2.SettingsScreenState
import au.melnerix.tv.tv2.Tv2AdvRow


class DashboardLambda132 (
    changed: Int,
    // selects the call made in invoke()
    private val variant: Int,
    private val p: Any?,
    private val boolean: Boolean
) : Function2<Any?, Any?, Unit> {

    /**
     * Fixes variant 6 and stores modifier as p for PremiumRemindPill. Here, as in the primary
     * constructor, changed is accepted but not kept.
     */
    constructor(boolean: Boolean, modifier: Modifier, changed: Int) : this(changed, 6, modifier, boolean)

    /**
     * The incoming changed argument is never read. Every call passes updateChangedFlags(1), except
     * variant 9, and composer must be a Composer.
     */
    override fun invoke(composer: Any?, changed: Any?) {
        when (variant) {
            0 -> {
                ForecastDay(p as WeatherDay, boolean, composer as Composer, updateChangedFlags(1))
            }
            1 -> {
                ArcadeActivityKt.GameTile(p as RetroGame, boolean, composer as Composer, updateChangedFlags(1))
            }
            2 -> {
                OnDemandActivityKt.OdSearchPersonRow(p as OdSearchPerson, boolean, composer as Composer, updateChangedFlags(1))
            }
            3 -> {
                OnDemandActivityKt.OdSearchKey(p as PremiumKeyboard.K, boolean, composer as Composer, updateChangedFlags(1))
            }
            4 -> {
                OnDemandPlayerScreenKt.OdRoundIcon(p as ImageVector, boolean, composer as Composer, updateChangedFlags(1))
            }
            5 -> {
                PremiumHomeKt.PremiumCategoryTile(p as OdCategory, boolean, composer as Composer, updateChangedFlags(1 ))
            }
            6 -> {
                // This call takes the boolean before p, the reverse of the order in the other
                // branches.
                PremiumHomeKt.PremiumRemindPill(boolean, p as Modifier, composer as Composer, updateChangedFlags(1))
            }
            7 -> {
                PremiumKidsKt.KidsShowTile(p as OdItem, boolean, composer as Composer, updateChangedFlags(1))
            }
            8 -> {
                PremiumKidsKt.KidsCharacters(p as String, boolean, composer as Composer, updateChangedFlags(1))
            }
            9 -> {
                // Only this branch ORs 0x00000030 into the mask before calling updateChangedFlags.
                SettingsScreen(p as SettingsScreenState, boolean, composer as Composer, updateChangedFlags(1 or 0x00000030))
            }
            else -> {
                SettingsRowView(p as Tv2AdvRow, boolean, composer as Composer, updateChangedFlags(1))
            }
        }
    }
}
