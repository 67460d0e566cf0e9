package au.melnerix.tv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Marks the dashboard busy, then handles the picked place in a coroutine.
private class PlaceSelectedHandler(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val prefs: HomePrefs,
    private val activity: ComponentActivity,
    private val resultState: MutableState<TvResult?>,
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
