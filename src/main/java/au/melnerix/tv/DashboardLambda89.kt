/*
 * Replays WeatherFacts with the stored weather and compact flag. The changed constructor argument
 * is not kept, and both branches pass the fixed mask "48 or 1", which is 49.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

// Recomposition callback for WeatherFacts.
class DashboardLambda89(
    val now: WeatherNow,
    val compact: Boolean,
    changed: Int,
    val classId: Int,
) : (Any?, Any?) -> Any {
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            0 -> WeatherFacts(now, compact, p1 as ComposerImpl, Updater.updateChangedFlags(48 or 1))
            else -> WeatherFacts(now, compact, p1 as ComposerImpl, Updater.updateChangedFlags(48 or 1))
        }
        return Unit
    }
}
