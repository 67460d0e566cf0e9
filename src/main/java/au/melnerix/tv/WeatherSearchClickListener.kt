/*
 * The Search button of the Settings weather-location dialog: looks the typed text up
 * (TileWatchCoroutine 12 offers the matches in a "Which one?" list) and keeps the place picked,
 * then runs the callback and confirms with a toast, as WeatherPlaceChoiceListener does.
 */
package au.melnerix.tv

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class WeatherSearchClickListener(
    private val activity: ComponentActivity,
    private val text: EditText,
    private val lambda: () -> Unit,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val q = text.text.toString()
        // Blank input starts no search.
        if (q.isBlank()) return
        val onPick = { place: WeatherPlace, label: String ->
            Weather.choosePlace(activity, place)
            lambda()
            Toast.makeText(activity, "Weather for $label", Toast.LENGTH_SHORT).show()
        }
        activity.lifecycleScope.launch { TileWatchCoroutine(q, activity, onPick, 12).invoke(this) }
    }
}
