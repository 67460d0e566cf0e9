/*
 * Fetches weather on the IO dispatcher in the saved temperature unit.
 */
package au.melnerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.refreshWeatherNow(prefs: HomePrefs) {
    val unit = prefs.tempUnit
    val m = withContext(Dispatchers.IO) {
        Weather.fetch(this@refreshWeatherNow, unit)
    }
    // A null fetch leaves the previous value.
    if (m != null) weatherState.value = m
}
