package au.melnerix.tv

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context

/**
 * The app's device admin component: when MELNERIX is device owner (set up from a computer), updates install with no
 * "Install" screen, and Advanced → This TV → "Stop managing this TV" clears it (AdvancedSettingsStateAction).
 */
class AdminReceiver : DeviceAdminReceiver()

/** Whether this app is the TV's device owner; a missing policy service or any error counts as not. */
fun isOwner(context: Context): Boolean = runCatching {
    (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
        ?.isDeviceOwnerApp(context.packageName) == true
}.getOrDefault(false)
