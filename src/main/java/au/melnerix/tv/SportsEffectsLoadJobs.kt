package au.melnerix.tv

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Loads the league's schedule unless a cached copy younger than 15 minutes
 * exists. Error text only shows when nothing is cached for the league.
 */
internal suspend fun loadSportsSchedule(
    model: IptvModel,
    open: Boolean,
    league: SportLeague,
) {
    val id = league.id
    val loadedAt = model.spLoadedAt
    val events = model.spEvents
    if (!open) return
    // Fresh cache for this league? Show it instantly, don't re-download.
    val last = loadedAt[id]
    // The cache counts only if both the timestamp and the list exist; 900_000 ms is 15 minutes.
    if (last != null &&
        System.currentTimeMillis() - last < 900_000L &&
        events[id] != null
    ) {
        model.spError = null
        return
    }
    // Cancelled during this delay, the job exits before the spinner or error is touched.
    delay(150)
    model.spLoading = id
    model.spError = null
    try {
        val list = SportsSchedule.load(league)
        events[id] = list
        loadedAt[id] = System.currentTimeMillis()
        // Follows of these events take their fresh start times and names (re-armed where changed).
        withContext(Dispatchers.Default) { TrayAlarms.refreshFromSchedule(model.context, list) }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed download.
        throw e
    } catch (e: Exception) {
        // A stale list stays on screen and hides the error.
        if (events[id] == null) model.spError = "Couldn't get the ${league.label} schedule. OK to try again."
    } finally {
        // Only clear the spinner if it still belongs to this league.
        if (model.spLoading == id) model.spLoading = null
    }
}

// While open, counts crossword seconds and saves every 15 seconds.
internal suspend fun crosswordTicker(
    state: MutableState<CrosswordGame?>,
    open: Boolean,
    prefs: CrosswordPrefs,
) {
    if (!open) return
    while (true) {
        OdFocus.gameSecond()
        val current = state.value
        // A null game skips counting but the loop keeps running; only cancellation ends it.
        if (current != null) {
            current.seconds += 1L
            // Saves at 15, 30, 45 seconds and so on.
            if (current.seconds % 15L == 0L) crosswordScreenSave(state, prefs)
        }
    }
}

// On close, moves both indices that reach [offset] back below it.
internal fun scrollHomeRow(
    headState: androidx.compose.runtime.MutableIntState,
    tailState: androidx.compose.runtime.MutableIntState,
    open: Boolean,
    offset: Int,
) {
    if (open) return
    // With offset 3, a head at 5 is passed 2 and a tail at 4 is passed 2; with offset 0 the head
    // is passed -4 and the tail 0.
    if (headState.value >= offset) headState.intValue = if (offset > 0) offset - 1 else -4
    if (tailState.value >= offset) tailState.intValue = maxOf(0, offset - 1)
    if (offset == 0 && headState.value >= 0) headState.intValue = -4
}

// Resets a non-zero state to 0 after a delay unless open; waits longer while thumbs are showable.
internal suspend fun clearScrubThumbsLater(
    thumbs: OdScrubThumbs?,
    state: MutableState<Long>,
    open: Boolean,
) {
    // Nothing to clear when already 0, and no clearing while open.
    if (state.value == 0L || open) return
    delay(if (thumbs?.showable == true) 3000L else 1500L)
    state.value = 0L
}
