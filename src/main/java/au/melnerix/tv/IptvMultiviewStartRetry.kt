package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Retries [s] on [id] through the start coordinator and tells the user when no stream is free. */
internal suspend fun IptvMultiview.startRetryPlan(s: IptvStream, id: String, needsSlot: Boolean) {
    // Both slot flags get needsSlot. Only a Refused result shows a toast; any other result returns
    // without a message.
    coord.startVia(plan(s, id, MvStartReason.Retry, needsSlot, needsSlot) { _, _ -> })
            .also { if (it == MvStartResult.Refused) m.showToast("No stream is free for that channel right now.") }
}

/** Fills [state] once, loading the list off the main thread, and only while [active]. */
internal suspend fun <T> loadListOnce(
    active: Boolean,
    state: MutableState<List<T>?>,
    context: Context,
    load: suspend (Context) -> List<T>
) {
    if (!active) return
    // A non-null list, even an empty one, counts as loaded, so load runs at most once while state
    // stays filled.
    if (state.value != null) return
    val list = withContext(Dispatchers.Default) { load(context) }
    state.value = list
}

/** Resets the sport matches and, when an event and a catalog are given, searches them again. */
internal suspend fun IptvModel.refreshSportMatches(enabled: Boolean, event: SportEvent?, catalog: IptvCatalog?) {
    // Old matches and both channel positions are cleared before the early return, so a disabled or
    // incomplete request leaves an empty list.
    spMatches = emptyList()
    spChan = 0
    spChanTop = 0
    if (!enabled || event == null || catalog == null) {
        spMatching = false
        return
    }
    spMatching = true
    // Cancelling during this 200 ms pause ends the call before any search runs.
    delay(200L)
    // index and liveEvents are read before switching to Default, so the search works on values
    // taken at this moment.
    val currentIndex = index
    val events = liveEvents
    val list = withContext(Dispatchers.Default) {
        // Matching works on a copy of the guide map taken at this moment.
        sportsMatches(event, catalog.visible, events, HashMap(guideStore.map), currentIndex?.byId ?: catalog.visible.associateBy { it.id }, 20)
    }
    spMatches = list
    spMatching = false
}

/** Reminders for the showcase rows; empty when the rows are off or the request fails. */
internal suspend fun HomePrefs.showcaseReminders(excludeMyList: Boolean, id: String): List<*> {
    // The request is made only when new items are shown, or my-list is shown and not excluded.
    if (!showcaseNew && (excludeMyList || !showcaseMyList)) return emptyList<Any?>()
    // A failed request or a null reply yields an empty list instead of an exception.
    return runCatching { OnDemandClient.reminders(id) }.getOrNull() ?: emptyList<Any?>()
}

/** Keeps asking for focus every 250 ms until [done] turns true. */
internal suspend fun keepRequestingFocus(stop: Boolean, done: MutableState<Boolean>, requester: FocusRequester) {
    while (!done.value && !stop) {
        // A failed focus request is ignored and tried again 250 ms later.
        runCatching { requester.requestFocus() }
        delay(250L)
    }
}

/** Warms the image cache with the hero tiles at their display size. */
internal suspend fun prefetchHeroTiles(active: Boolean, context: Context, density: Density, urls: List<String>) {
    if (!active) return
    delay(300L)
    val width = with(density) { HERO_TILE_W.roundToPx() }
    val height = with(density) { HERO_TILE_H.roundToPx() }
    val loader = Coil.imageLoader(context)
    for (url in urls) {
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(width, height)
            .build()
        // enqueue does not wait, so every request is queued at once and loads in the background.
        loader.enqueue(request)
    }
}

/** Counts game seconds while [running]; saves the game every ten seconds. */
internal suspend fun runSudokuClock(
    running: Boolean,
    game: MutableState<SudokuGame?>,
    prefs: SudokuPrefs,
    ticks: MutableIntState,
    save: (MutableState<SudokuGame?>, SudokuPrefs) -> Unit
) {
    if (!running) return
    OdFocus.gameSecond()
    while (true) {
        val value = game.value
        if (value != null) {
            value.seconds += 1L
            // Saves each time the total is a multiple of ten, for example at 10, 20 and 30
            // seconds.
            if (value.seconds % 10 == 0L) save(game, prefs)
        }
        // ticks advances even while no game is set.
        ticks.intValue += 1
        if (!running) return
        OdFocus.gameSecond()
    }
}
