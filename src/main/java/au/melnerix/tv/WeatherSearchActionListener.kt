/*
 * Handles the search or done key in a place-search field by closing the dialog and looking up the
 * typed text with Weather.searchPlaces in the activity's lifecycle scope. Any matches are offered
 * in a second dialog, whose WeatherPlaceChoiceListener stores the pick and runs the callback.
 */
package au.melnerix.tv

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class WeatherSearchActionListener(
    private val dialog: AlertDialog,
    private val text: EditText,
    private val activity: ComponentActivity,
    private val lambda: () -> Unit,
) : TextView.OnEditorActionListener {
    /**
     * Same listener with the activity and text arguments swapped, so either order builds it.
     */
    constructor(dialog: AlertDialog, activity: ComponentActivity, text: EditText, lambda: () -> Unit) :
        this(dialog, text, activity, lambda)

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.dismiss()
            val q = text.text.toString()
            // Blank input starts no search, but the dialog has already been dismissed.
            if (q.isNotBlank()) activity.lifecycleScope.launch {
                // A thrown search error becomes a long toast and ends the coroutine early.
                val places = runCatching { Weather.searchPlaces(q) }.getOrElse {
                    Toast.makeText(activity, "Search failed: ${it.message}", Toast.LENGTH_LONG).show()
                    return@launch
                }
                if (places.isEmpty()) Toast.makeText(activity, "No matches for “$q”", Toast.LENGTH_LONG).show()
                else {
                    val labels = places.map(::describePlace).toTypedArray()
                    AlertDialog.Builder(activity).setTitle("Use this location").setItems(
                        labels, WeatherPlaceChoiceListener(activity, places, lambda, labels)
                    ).show()
                }
            }
            // True marks the action as consumed; any other action returns false for default
            // handling.
            true
        } else false
    }
}
