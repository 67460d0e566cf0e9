/*
 * Dialog button listener whose classId selects one of five handlers, each reading its inputs from
 * the three untyped slots. The handlers join a Wi-Fi network, check a PIN, choose a package name,
 * apply a URL, or pick a weather place by the clicked index.
 */
package au.melnerix.tv

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class QuickWifiLambda1(val first: Any?, val second: Any?, val third: Any?, val classId: Int) : DialogInterface.OnClickListener {
    /**
     * Builds the URL handler, classId 3, reordering its arguments into the slots.
     */
    constructor(activity: ComponentActivity, text: EditText, onApply: (url: String) -> Unit) :
        this(text, activity, onApply, 3)

    override fun onClick(dialog: DialogInterface, i: Int) {
        when (classId) {
            0 -> {
                val pw = first as EditText
                val wifi = second as QuickWifi
                val ssid = third as String
                val p = pw.text.toString()
                // Passwords shorter than 8 characters, the WPA2 minimum, are refused before any
                // shell command runs. Otherwise act waits 7000 ms after connecting before it
                // rescans.
                if (p.length >= 8) wifi.act(7000, connect(ssid, p), note = "Joining $ssid…")
                else wifi.note = "A Wi-Fi password is at least 8 characters."
            }
            1 -> {
                val pinInput = first as EditText
                @Suppress("UNCHECKED_CAST")
                val onUnlocked = second as () -> Unit
                val appCtx = third as Context
                if (pinInput.text.toString() == "000000") onUnlocked()
                else Toast.makeText(appCtx, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                val name = first as EditText
                val activity = second as ComponentActivity
                @Suppress("UNCHECKED_CAST")
                val onChosen = third as (pkg: String) -> Unit
                val pkg = name.text.toString()
                // Blank input is ignored. The callback runs in the activity's lifecycle scope, as
                // the URL one does.
                if (pkg.isNotBlank())
                    activity.lifecycleScope.launch {
                        onChosen(pkg)
                    }
            }
            3 -> {
                val url = first as EditText
                val activity = second as ComponentActivity
                @Suppress("UNCHECKED_CAST")
                val apply = third as (url: String) -> Unit
                val u = url.text.toString()
                if (u.isNotBlank()) activity.lifecycleScope.launch { apply(u) }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val onPicked = first as (WeatherPlace, String) -> Unit
                @Suppress("UNCHECKED_CAST")
                val places = second as List<WeatherPlace>
                @Suppress("UNCHECKED_CAST")
                val labels = third as Array<String>
                // i is the clicked item's index, so places and labels must share the same order. A
                // place without a city falls back to its label.
                onPicked(places[i], places[i].city ?: labels[i])
            }
        }
    }
}
