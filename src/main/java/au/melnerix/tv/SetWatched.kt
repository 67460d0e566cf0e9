package au.melnerix.tv

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/**
 * Marks [entry] watched or unwatched on the server. On success the new list is shown and cached
 * while no newer change has landed; on failure the lists seen before the request are put back
 * where still current. [mutationGate] is released on every exit.
 */
internal class SetWatched(
    private val userId: String,
    private val entry: OdWatchedEntry,
    private val watched: Boolean,
    private val watchedGen: OdGen,
    private val startedW: Long,
    private val continueGen: OdGen,
    private val startedC: Long,
    private val beforeW: List<OdWatchedEntry>,
    private val beforeC: List<OdWatchEntry>,
    private val watchedEntries: MutableState<List<OdWatchedEntry>>,
    private val continueEntries: MutableState<List<OdWatchEntry>>,
    private val mutationGate: OdMutationGate,
    private val context: Context,
) {
    internal suspend fun work() {
            try {
                try {
                    OnDemandClient.setWatched(userId, entry, watched).also {
                        // Only when no newer change to the list has landed since this request started.
                        if (watchedGen.value == startedW) {
                            // Bumping makes any other request started at the old generation skip
                            // its update and rollback.
                            watchedGen.bump()
                            watchedEntries.value = it
                            OdCacheWriter.write { OdWatchlist.saveWatched(context, userId, it) }
                            // Cache Continue as well while it is still current.
                            if (continueGen.value == startedC) {
                                // Read the list now, so the cache gets the value current at this
                                // point.
                                val continued = continueEntries.value
                                OdCacheWriter.write { OdWatchlist.saveContinue(context, userId, continued) }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is not a failed write: no rollback, no toast.
                    throw e
                } catch (e: Exception) {
                    // A failed write: put back the lists seen before the request unless a newer
                    // change has replaced them, and say so.
                    watchedEntries.value = if (watchedGen.value == startedW) beforeW else watchedEntries.value
                    // Each list is restored only if its own generation is unchanged.
                    continueEntries.value = if (continueGen.value == startedC) beforeC else continueEntries.value
                    Toast.makeText(
                        context,
                        if (watched) "Couldn't mark it watched - try again" else "Couldn't mark it unwatched - try again",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } finally {
                // Runs on success, failure and cancellation, so the gate never stays busy.
                mutationGate.busy = false
            }
    }
}
