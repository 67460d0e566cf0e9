/*
 * Stores the arguments of one composable call and replays that call when invoked with a composer,
 * so the call can be run again on recomposition. The constructor that runs fixes classId: 0 for
 * IptvTile, 1 for WeatherPill, 2 for ForecastChart. It puts the arguments into the shared first,
 * second and third slots and the changed mask into fourth. invoke casts the slots back in the
 * order each constructor stored them, so a constructor and its branch must be changed together.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Recomposition callback for IptvTile, WeatherPill or ForecastChart, chosen by classId.
class DashboardLambda81 : (Any?, Any?) -> Any {
    /**
     * 0 selects IptvTile, 1 selects WeatherPill, and any other value falls to ForecastChart.
     */
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Int

    constructor(now: WeatherNow, compact: Boolean, onClick: () -> Unit, changed: Int) {
        classId = 1
        first = now
        second = compact
        third = onClick
        fourth = changed
    }

    constructor(days: List<ForecastDay>, tint: String, compact: Boolean, changed: Int) {
        classId = 2
        first = days
        second = tint
        third = compact
        fourth = changed
    }

    constructor(selected: Boolean, modifier: Modifier, onClick: () -> Unit, changed: Int) {
        classId = 0
        first = selected
        second = modifier
        third = onClick
        fourth = changed
    }

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            // "fourth or 1" sets the lowest bit of the stored mask before the update, so a stored
            // 6 becomes 7.
            0 -> IptvTile(first as Boolean, second as Modifier, third as () -> Unit, p1 as ComposerImpl, Updater.updateChangedFlags(fourth or 1))
            1 -> WeatherPill(first as WeatherNow, second as Boolean, third as () -> Unit, p1 as ComposerImpl, Updater.updateChangedFlags(fourth or 1))
            else -> ForecastChart(first as List<ForecastDay>, second as String, third as Boolean, p1 as ComposerImpl, Updater.updateChangedFlags(fourth or 1))
        }
        // The function type declares Any, so Unit is returned explicitly.
        return Unit
    }
}
