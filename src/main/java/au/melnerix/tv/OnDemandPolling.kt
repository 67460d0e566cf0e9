package au.melnerix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withStarted
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * On-demand home refresher. Every 30 seconds, once the host screen is STARTED, it
 * re-subscribes to profile updates and refreshes Continue Watching, My List, reminders
 * and Watched. Continue Watching and Watched results are only applied when no mutation
 * was in flight and their generation did not change while the fetch ran.
 */
suspend fun pollOnDemand(
    pollLifecycle: Lifecycle,
    userId: String,
    mutationGate: OdMutationGate,
    continueGen: OdGen,
    context: Context,
    watchedGen: OdGen,
    continueEntries: MutableState<List<OdWatchEntry>>,
    myListEntries: MutableState<List<OdWatchEntry>>,
    reminders: MutableState<List<OdReminder>>,
    watchedEntries: MutableState<List<OdWatchedEntry>>,
) {
    // Kept across iterations so a repeated My List failure toasts only once; cleared on success so
    // the same error shows again after a recovery.
    var lastListError: String? = null
    while (true) {
        // Wait until the host screen is at least STARTED.
        pollLifecycle.withStarted { }
        // Re-subscribe to profile updates over the group-watch socket.
        userId.takeIf { it.isNotEmpty() }?.let { uid ->
            val typ = JSONObject().apply {
                put("type", "subscribe_profile")
                put("userId", uid)
            }
            // Connecting and sending under one lock keeps other users of the lock from running in
            // between.
            synchronized(GroupWatchClient.lock) {
                GroupWatchClient.ensureConnected()
                GroupWatchClient.socket?.send(typ.toString())
            }
        }
        // Continue Watching: skip the result if a mutation was running or the
        // generation moved on while fetching.
        val continueBusy = mutationGate.busy
        val continueStart = continueGen.value
        // The fetch is skipped when the result would be stale by the condition used below to decide
        // whether to apply it.
        val continueList = MelnerixTvHelpers.recent(context, userId) {
            mutationGate.busy || continueGen.value != continueStart
        }
        // Checked before and after the fetch, so a mutation that started and finished during it
        // still discards the result.
        if (!continueBusy && !mutationGate.busy && continueGen.value == continueStart) {
            // Bumping makes any other fetch that captured the older value discard its result.
            continueGen.bump()
            if (continueList != continueEntries.value) continueEntries.value = continueList
        }
        try {
            val list = MelnerixTvHelpers.all(context, userId)
            if (list != myListEntries.value) myListEntries.value = list
            lastListError = null
        } catch (e: Exception) {
            // Show each distinct error only once in a row.
            val msg = e.message ?: "Sign in again"
            if (msg != lastListError) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                lastListError = msg
            }
        }
        // A reminders failure is ignored and the previous list stays.
        runCatching { OnDemandClient.reminders(userId) }
            .onSuccess { reminders.value = it }
        // Watched: same guard as Continue Watching, with its own generation.
        val watchedBusy = mutationGate.busy
        val watchedStart = watchedGen.value
        val watchedList = MelnerixTvHelpers.watched(context, userId) {
            !mutationGate.busy && watchedGen.value == watchedStart
        }
        if (!watchedBusy && !mutationGate.busy && watchedGen.value == watchedStart) {
            watchedGen.bump()
            if (watchedList != watchedEntries.value) watchedEntries.value = watchedList
        }
        // The wait starts after all fetches, so rounds are 30 seconds plus fetch time apart.
        delay(30_000L)
    }
}
