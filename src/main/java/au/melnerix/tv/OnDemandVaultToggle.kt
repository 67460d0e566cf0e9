package au.melnerix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Vault +/✓ toggle: toggles [item], reloads the list and, for titles in cinemas,
 * the reminders. Errors are shown as a toast.
 */
suspend fun toggleVaultItem(
    ctx: Context,
    userId: String,
    item: OdItem,
    d: OdDetail,
    playlist: MutableState<List<OdWatchEntry>>,
    reminders: MutableState<List<OdReminder>>,
) {
    try {
        MelnerixTvHelpers.toggle(ctx, userId, item)
        // A failed toggle throws first, so the list is not reloaded and only the toast appears.
        playlist.value = MelnerixTvHelpers.all(ctx, userId)
        if (d.inCinemas) {
            // Refresh the cinema reminders in place too.
            runCatching { OnDemandClient.reminders(userId) }
                .onSuccess { reminders.value = it }
        }
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message ?: "Sign in again", Toast.LENGTH_SHORT).show()
    }
}
