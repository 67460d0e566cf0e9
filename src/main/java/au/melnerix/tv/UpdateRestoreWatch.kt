package au.melnerix.tv

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Set while the UI stops to hand off to the package installer (UpdateInstaller, UpdateInstallReceiver),
 * so that stop keeps "ui_in_foreground".
 */
@Volatile
internal var leavingForInstaller = false

/**
 * Keeps the "ui_in_foreground" flag in step with whether any activity of the app is started.
 */
class UpdateRestoreWatch : Application.ActivityLifecycleCallbacks {
    /** Activities of the app started and not yet stopped. */
    private var started = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        // Only the first start, from zero, marks the UI as in the foreground and clears the
        // hand-off mark.
        if (started++ == 0) {
            leavingForInstaller = false
            activity.getSharedPreferences("update_restore", Context.MODE_PRIVATE)
                .edit().putBoolean("ui_in_foreground", true).commit()
        }
    }

    override fun onActivityResumed(activity: Activity)         = Unit
    override fun onActivityPaused(activity: Activity)          = Unit
    override fun onActivityStopped(activity: Activity) {
        // Clamped so a stop without a matching start cannot make the count negative.
        started = (started - 1).coerceAtLeast(0)
        // Only the stop of the last started activity updates the flag.
        if (started > 0) return
        val toInstaller = leavingForInstaller
        // Read and cleared together, so the hand-off mark covers one stop only.
        leavingForInstaller = false
        val prefs = activity.getSharedPreferences("update_restore", Context.MODE_PRIVATE)
        val queued = prefs.getBoolean("ui_in_foreground", false)
        val away = activity.isChangingConfigurations || activity.isFinishing
        // The flag survives only a configuration change, finishing, or leaving for the installer.
        val nowForeground = (away || toInstaller) && queued
        prefs.edit().putBoolean("ui_in_foreground", nowForeground).commit()
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

}
