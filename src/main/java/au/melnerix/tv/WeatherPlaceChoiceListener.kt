/*
 * Stores the tapped search result: which indexes both places and labels, so the two must be in the
 * same order for the toast to name the stored place.
 */
package au.melnerix.tv

import android.content.DialogInterface
import android.widget.Toast
import androidx.activity.ComponentActivity

class WeatherPlaceChoiceListener(
    private val activity: ComponentActivity,
    private val places: List<WeatherPlace>,
    private val lambda: () -> Unit,
    private val labels: Array<String>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Weather.choosePlace(activity, places[which])
        lambda()
        Toast.makeText(activity, "Weather for ${labels[which]}", Toast.LENGTH_SHORT).show()
    }
}
