/*
 * Replays a stored composable call on restart. The variant picks one of eleven targets, first and
 * second are cast to that target's parameter types, and the composer is passed straight through.
 * Cases 6 to 8 take AdvancedSettingsState, while case 9 and the default take SettingsScreenState.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.RowsPane
import au.melnerix.tv.tv2.SearchPane
import au.melnerix.tv.tv2.SectionsColumn
import au.melnerix.tv.tv2.SectionsPane
import au.melnerix.tv.tv2.SettingsScreenState
import au.melnerix.tv.tv2.Tv2AdvSection


/**
 * Restart lambda that re-invokes one of several composables with the two captured values,
 * picked by [variant].
 */
internal class WeatherComposableContent(
    private val variant: Int,
    private val first: Any,
    private val second: Any,
) : (Composer, Int) -> Unit {
    /**
     * The changed parameter is never read, because each branch passes its own fixed flags instead.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Each cast runs only when its branch is reached. A mismatched first or second therefore
        // throws ClassCastException at recomposition, not at construction. Any variant not listed,
        // negative ones included, lands in the else branch.
        when (variant) {
            0 -> {
                ForecastRadar(first as RadarState,
                    second as String, composer,
                    updateChangedFlags(
                        1))
            }

            1 -> {
                PatienceTable(first as PatienceUi,
                    second as PatienceGame, composer,
                    updateChangedFlags(
                        1))
            }

            2 -> {
                PatienceMenu(first as PatienceUi,
                    second as PatiencePrefs, composer,
                    updateChangedFlags(
                        1))
            }

            3 -> {
                PreviewStrip(first as RetroChannel,
                    second as Modifier, composer,
                    updateChangedFlags(
                        1))
            }

            4 -> {
                Twenty48Play(first as Twenty48Ui,
                    second as Twenty48Game, composer,
                    updateChangedFlags(
                        1))
            }

            5 -> {
                Twenty48Menu(first as Twenty48Ui,
                    second as Twenty48Prefs, composer,
                    updateChangedFlags(
                        1))
            }

            // Branches 6, 7 and 9 pass updateChangedFlags(7) while the others pass 1, so keep each
            // value with its call if branches move.
            6 -> RowsPane(first as AdvancedSettingsState,
                second as Tv2AdvSection, composer,
                updateChangedFlags(
                    7))

            // Here the second value must be an ArrayList, whereas case 8 accepts any List. The
            // star projection checks only the collection type, not its elements.
            7 -> SearchPane(first as AdvancedSettingsState,
                second as ArrayList<*>, composer,
                updateChangedFlags(
                    7))

            8 -> SectionsPane(first as AdvancedSettingsState,
                second as List<*>, composer,
                updateChangedFlags(
                    1))

            // Variants 9 and 10 call the Settings screen's panes (SettingsScreen.kt); any variant above 9
            // falls through to SectionsColumn.
            9 -> RowsPane(first as SettingsScreenState,
                second as Tv2AdvSection, composer,
                updateChangedFlags(
                    7))
            else -> SectionsColumn(first as SettingsScreenState,
                second as ArrayList<*>, composer,
                updateChangedFlags(
                    1))
        }
    }
}
