/*
 * Handles the status broadcast from a PackageInstaller session. When the user must confirm, it
 * opens the confirmation screen, or reports a failure through UpdateInstaller.onSessionFailed if
 * the session is not interactive and focus handling is off, or if the screen cannot be opened.
 * Success and user aborts do nothing, and any other status is logged and reported as a failure.
 */
package au.melnerix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The "interactive" extra counts as true when it is absent.
                if (!intent.getBooleanExtra("interactive", true) &&
                    !OdFocus.enabled(context)
                ) {
                    // Not interactive and no focus handling: report the failure without a prompt.
                    UpdateInstaller.onSessionFailed(context, false)
                    return
                }
                val confirm =
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    try {
                        // Set before the launch and reset if it throws, so it stays true only once
                        // the screen has been started.
                        leavingForInstaller = true
                        // The receiver's context is not an activity, so the new-task flag is
                        // needed to start one from here.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        return
                    } catch (e: Throwable) {
                        // The confirmation screen did not open.
                        leavingForInstaller = false
                    }
                }
                // Reached when the broadcast carries no confirmation intent or it failed to open;
                // reported as interactive.
                UpdateInstaller.onSessionFailed(context, true)
            }

            PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {}

            else -> {
                Log.w(
                    "UpdateInstaller",
                    "PackageInstaller session failed: " +
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) +
                        " - falling back to the Install screen"
                )
                // The failure keeps the session's own "interactive" flag.
                UpdateInstaller.onSessionFailed(context, intent.getBooleanExtra("interactive", true))
            }
        }
    }
}
