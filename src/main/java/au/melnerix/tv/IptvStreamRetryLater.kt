package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Retries playback once, but only while the stream is still on the same
// generation and channel it was started with.
private class IptvStreamRetryLater(
    private val s: IptvStream, private val gen: Int, private val ch: IptvChannel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(1500L)
        // Skips the retry if the stream stopped or was restarted during the delay.
        if (!s.started || gen != s.playGen) return
        val c = s.channel
        if ((c?.id) != ch.id) return
        val retry: () -> Unit = { if (s.started && gen == s.playGen) s.startStream(ch) }
        val start = s.retryStart
        if (start == null) {
            retry()
            return
        }
        // A refused retry fails the stream as a network error, but only if no newer play has
        // started since.
        if (start()) retry() else if (gen == s.playGen) s.fail(IptvFailKind.Network)
    }
}

// Animated scroll of a list or a grid; the lazy states teleport close to the
// target first (100 items, or 100 rows for a grid) and animate the rest.
private class IptvScrollPinAnim(
    private val pin: Boolean, private val lazyList: LazyListState?, private val lazyGrid: LazyGridState?, private val targetIdx: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // pin picks the list state, otherwise the grid state; a null state means no scroll.
        if (pin) lazyList?.animateScrollToItem(targetIdx)
        else lazyGrid?.animateScrollToItem(targetIdx)
    }
}

private class IptvScrollToIndex(
    private val index: Int, private val source: List<*>, private val gridState: LazyGridState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A negative or past-the-end index does nothing.
        if (index >= 0 && index < source.size) gridState.animateScrollToItem(index)
    }
}

// Advances the upcoming cursor every 6 s while the lifecycle is started,
// unless it is paused or was moved by the user in the last 15 s.
internal class UpcomingAutoAdvance(
    private val lifecycle: Lifecycle, private val cursor: UpcomingCursor, private val count: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        while (true) {
            delay(6000L)
            if (lifecycle.currentState >= Lifecycle.State.STARTED) {
                if (!cursor.paused && System.currentTimeMillis() - cursor.movedAtMs >= 15000L) {
                    // Wraps from count - 1 back to 0; count must be positive or the remainder
                    // throws.
                    cursor.at = (cursor.at + 1) % count
                }
            }
        }
    }
}

// Builds the lineup index off the main thread and publishes it with the
// generation that was wanted when the build started.
private class IptvIndexRebuild(
    private val lineup: IptvLineup?, private val model: IptvModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (lineup == null) return
        // The generation is read before the build, so a request made during the build leaves
        // indexGen behind wantedGen.
        val gen = model.wantedGen
        val index = withContext(Dispatchers.Default) { IptvIndex(lineup.channels) }
        model.indexLineup = lineup
        model.indexGen = gen
        model.index = index
        model.gWindows.clear()
        model.lineupGen++
        model.gVersion++
    }
}

// Lets the intro clip play for 1.5 s, then fades its volume out in ten steps.
private class OdIntroFadeOut(private val state: OdIntroState) : suspend () -> Unit {
    override suspend fun invoke() {
        if (!state.active || !state.contentReady) return
        while (!state.clipDone) {
            // A missing clip counts as already past 1.5 s, so the wait ends at once.
            if ((state.clip?.currentPosition ?: Long.MAX_VALUE) >= 1500L) break
            delay(100L)
        }
        val clip = if (state.clipDone) null else state.clip
        if (clip == null) {
            state.active = false
            return
        }
        for (step in 9 downTo 0) {
            // Volume steps from 0.9 down to 0.0, about 300 ms in total.
            clip.volume = step / 10f
            delay(30L)
        }
        state.active = false
    }
}

// Loads one page of a category; a failed load yields an empty shelf.
private class OdCategoryShelfLoad(
    private val mediaType: String, private val category: OdCategory, private val page: Int,
) : suspend () -> OdShelf {
    override suspend fun invoke(): OdShelf {
        val items = try {
            val genreId = if (mediaType == "tv") category.tvGenreId else category.movieGenreId
            discover(mediaType, genreId, page).map { it.toOdItem() }
        } catch (e: Exception) {
            emptyList()
        }
        val prefix = if (page == 1) "Popular " else "More "
        // For example, page 1 of tv gives "Popular <name> shows" and any later movie page gives
        // "More <name> movies".
        val title = prefix + category.name + " " + (if (mediaType == "tv") "shows" else "movies")
        return OdShelf("category", title, items, null, null, false)
    }
}
