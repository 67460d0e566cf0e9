/*
 * Entry points that run one reminder poll for the alarm receiver. The timed variant abandons the
 * poll silently after 30 seconds.
 */
package au.melnerix.tv

import android.content.Context

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun pollRemindersFromReceiver(ctx: Context) {
    TrayAlarms.pollReminders(ctx)
}

private suspend fun pollRemindersFromTimeout(c: Context) {
    TrayAlarms.pollReminders(c)
}

/** Runs one reminder poll, giving up after 30 seconds. */
internal suspend fun pollRemindersWithTimeout(c: Context) {
    withTimeoutOrNull(30_000L) {
        pollRemindersFromTimeout(c)
    }
}
