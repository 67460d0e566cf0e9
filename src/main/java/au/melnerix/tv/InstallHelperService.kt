package au.melnerix.tv

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The install helper ([OdFocus.enabled]): an accessibility service that presses the confirm button on
 * Android's Install screen for this app's own update, below Android 12 where a session install
 * cannot skip that screen. It acts only while an update handed over by [UpdateInstaller.install]
 * (install_helper.update_started_at) is recent, and only on a screen that names this app.
 */
class InstallHelperService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val started = getSharedPreferences("install_helper", MODE_PRIVATE).getLong("update_started_at", 0L)
        if (System.currentTimeMillis() - started > HANDOVER_MS) return
        val root = rootInActiveWindow ?: return
        // The installer's screen shows the label of the app being installed; any other app's screen is left alone.
        if (root.findAccessibilityNodeInfosByText(applicationInfo.loadLabel(packageManager).toString()).isEmpty()) return
        val confirm = CONFIRM_IDS.firstNotNullOfOrNull { id ->
            root.findAccessibilityNodeInfosByViewId(id).firstOrNull { it.isEnabled && it.isClickable }
        } ?: return
        confirm.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    override fun onInterrupt() {}

    companion object {
        /** How long after the handover the Install screen is still taken as this app's update. */
        const val HANDOVER_MS = 10 * 60_000L

        /** The Install button: the package installer's own id, and the dialog's positive button on newer installers. */
        val CONFIRM_IDS = listOf(
            "com.android.packageinstaller:id/ok_button",
            "com.google.android.packageinstaller:id/ok_button",
            "android:id/button1",
        )
    }
}
