/*
 * Calls ForecastNow with the stored weather reading against the given composer, using fixed flags
 * of 1 and ignoring the incoming changed value.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class ForecastNowContent(private val now: WeatherNow) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val changed1 = Updater.updateChangedFlags(1)
        ForecastNow(now, composer, changed1)
    }
}
