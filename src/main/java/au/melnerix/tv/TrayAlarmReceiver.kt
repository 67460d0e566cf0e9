/*
 * Receives the tray alarms: a sport alarm fires one reminder for a profile and key, and a poll
 * alarm runs the reminder poll on the tray's coroutine scope.
 */
package au.melnerix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

class TrayAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast open after onReceive returns, so every branch, including
        // unknown actions, must end by calling finish.
        val pending = goAsync()
        val appContext = context.applicationContext
        val finish = { pending.finish() }
        when (intent.action) {
            "au.melnerix.tv.TRAY_SPORT" -> {
                val profile = intent.getStringExtra("profile")
                val key = intent.getStringExtra("key")
                if (profile != null && key != null) {
                    // Errors from fireSport are swallowed so that finish still runs, and a missing
                    // extra skips the call.
                    runCatching {
                        TrayAlarms.fireSport(appContext, profile, key, System.currentTimeMillis())
                    }
                }
                finish()
            }
            // The broadcast is finished once the background poll completes.
            "au.melnerix.tv.TRAY_POLL" -> TrayAlarms.scope.launch {
                try {
                    pollRemindersWithTimeout(appContext)
                } finally {
                    finish()
                }
            }
            else -> finish()
        }
    }
}
