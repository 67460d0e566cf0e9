package au.melnerix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Remove a title from the Continue history on the server and show the list it
 * returns. Bumps the tab generation so a concurrent refresh can't repaint the
 * row with stale entries.
 */
internal suspend fun removeFromContinue(
    userId: String,
    target: OdManageTarget,
    gen: OdGen,
    started: Long,
    context: Context,
    before: List<OdWatchEntry>,
    gate: OdMutationGate,
    continueEntries: MutableState<List<OdWatchEntry>>,
) {
    try {
        try {
            val next = OnDemandClient.removeHistoryTitle(userId, target.tmdbId)
            // Apply the server list only if no refresh or other write bumped the generation since
            // started.
            if (gen.value == started) {
                gen.bump()
                continueEntries.value = next
                // Persist the new list for this user off the UI path.
                OdCacheWriter.write { OdWatchlist.saveContinue(context, userId, next) }
            }
        } catch (ce: CancellationException) {
            // Rethrow so cancellation skips the restore and toast; the finally block still frees
            // the gate.
            throw ce
        } catch (e: Exception) {
            // Restore the row and tell the user, but only if nothing newer
            // landed in the meantime - otherwise we'd repaint over a fresher list.
            if (gen.value == started) continueEntries.value = before
            // The toast shows even when a newer list kept the row from being restored.
            Toast.makeText(
                context,
                "Couldn't remove it - try again",
                Toast.LENGTH_SHORT,
            ).show()
        }
    } finally {
        // Always free the guard, even on cancellation.
        gate.busy = false
    }
}
