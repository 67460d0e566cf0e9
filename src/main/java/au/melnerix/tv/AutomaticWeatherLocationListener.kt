/*
 * Switches the weather location back to automatic by clearing the chosen place, asks for
 * permissions if needed, runs the callback, then confirms with a toast.
 */
package au.melnerix.tv

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity

class AutomaticWeatherLocationListener(
    private val activity: ComponentActivity,
    private val lambda: () -> Unit,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Weather.choosePlace(activity, null)
        // Request the permissions when neither of the first two is granted yet.
        val permissions = PERMISSIONS
        // Only the first two PERMISSIONS entries are checked, and any failure thrown by the
        // request is swallowed.
        if ((0 until 2).none { activity.checkSelfPermission(permissions[it]) == PackageManager.PERMISSION_GRANTED }) {
            runCatching { activity.requestPermissions(permissions, 4107) }
        }
        lambda()
        Toast.makeText(activity, "Weather location: automatic", Toast.LENGTH_SHORT).show()
    }
}
