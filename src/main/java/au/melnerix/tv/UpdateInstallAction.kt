package au.melnerix.tv

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * "Update now" in the update dialog: downloads [info]'s APK unless it is saved already (the dialog
 * shows the progress), then installs it, silently where the TV allows, else through the system's
 * Install screen. A second press while this runs does nothing.
 */
class UpdateInstallAction(private val activity: MainActivity, private val info: UpdateInfo) : () -> Unit {
    override fun invoke() {
        if (activity.downloadingUpdate.value) return
        activity.downloadingUpdate.value = true
        activity.lifecycleScope.launch {
            try {
                UpdateInstaller.download(activity, info)
                activity.installUpdate(true)
            } catch (e: Exception) {
                Toast.makeText(activity, e.message ?: "Couldn't update. Try again.", Toast.LENGTH_LONG).show()
            } finally {
                activity.downloadingUpdate.value = false
            }
        }
    }
}
