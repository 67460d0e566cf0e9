/*
 * Applies pushed sync events to the in-memory watch lists. Continue and Watched are replaced,
 * saved through OdCacheWriter and have their generation bumped. The watchlist is only replaced in
 * memory.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class WatchSyncCollector(
    private val continueGen: OdGen,
    private val context: Context,
    private val userId: String,
    private val watchedGen: OdGen,
    private val continueEntries: MutableState<List<OdWatchEntry>>,
    private val myListEntries: MutableState<List<OdWatchEntry>>,
    private val watchedEntries: MutableState<List<OdWatchedEntry>>,
) : FlowCollector<OdSyncEvent> {
  override suspend fun emit(value: OdSyncEvent) {
    val event = value
    val s = this.userId
    val ctx = this.context
    // Event types not matched below are ignored.
    when (event) {
        is OdSyncEvent.HistoryUpdated -> {
             // A pushed history replaces Continue wholesale; bumping the generation drops older loads.
             continueGen.bump()
             continueEntries.value = event.entries
             OdCacheWriter.write({ OdWatchlist.saveContinue(ctx, s, event.entries) })
        }
        is OdSyncEvent.WatchlistUpdated -> {
             // The watchlist gets no generation bump and no cache write.
             myListEntries.value = event.items
        }
        is OdSyncEvent.WatchedUpdated -> {
             // Works the same way as history: the bump comes before the assignment, so a load
             // started earlier counts as stale.
             watchedGen.bump()
             watchedEntries.value = event.entries
             OdCacheWriter.write({ OdWatchlist.saveWatched(ctx, s, event.entries) })
        }
        else -> {}
        }
  }
}
