package au.melnerix.tv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Marks the dashboard busy, then handles the picked place in a coroutine.
private class PlaceSelectedHandler(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val prefs: HomePrefs,
    private val activity: ComponentActivity,
    private val resultState: MutableState<WeatherNow?>,
    private val focusState: MutableIntState,
) : (WeatherPlace, String) -> Unit {
    override fun invoke(place: WeatherPlace, label: String) {
        // Set before launching so the dashboard shows busy at once, not only after the coroutine
        // is dispatched.
        busy.value = true
        scope.launch {
            // The state holders are handed over as they are, so selectPlace can update them after
            // it suspends.
            selectPlace(place, prefs, label, activity, busy, resultState, focusState)
        }
    }
}

/**
 * The forecast's search: looks [query] up, offers the matches in a "Which one?" list
 * (TileWatchCoroutine 11) and shows the weather of the one picked in the overlay ([away]),
 * with [busy] set while it loads.
 */
internal fun loadAwayWeather(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    prefs: HomePrefs,
    activity: ComponentActivity,
    away: MutableState<WeatherNow?>,
    tab: MutableIntState,
    query: String,
) {
    scope.launch {
        TileWatchCoroutine(query, activity, PlaceSelectedHandler(scope, busy, prefs, activity, away, tab), 11).invoke(this)
    }
}

/**
 * Fetches the weather for the picked [place] in the home unit and shows it on the overlay's
 * "now" page; it is not cached, home weather stays as it is. A place with no name is titled by
 * its [label]. A failed fetch leaves the overlay as it was and says so.
 */
internal suspend fun selectPlace(
    place: WeatherPlace,
    prefs: HomePrefs,
    label: String,
    activity: ComponentActivity,
    busy: MutableState<Boolean>,
    resultState: MutableState<WeatherNow?>,
    focusState: MutableIntState,
) {
    val now = withContext(Dispatchers.IO) { runCatching { Weather.fetchFor(place, prefs.tempUnit) }.getOrNull() }?.second
    busy.value = false
    if (now == null) {
        Toast.makeText(activity, "Couldn't get the weather for $label", Toast.LENGTH_LONG).show()
        return
    }
    val shown = if (now.place == null) now.copy(place = label) else now
    resultState.value = shown
    focusState.intValue = weatherForecastPages(shown, true).indexOf("now")
}
