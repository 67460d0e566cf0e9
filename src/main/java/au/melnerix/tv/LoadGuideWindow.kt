package au.melnerix.tv

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Fetch guide data on demand for the visible channels over a two-hour window from gStart.
 * Loaded channel ids are cached per window start; a lineup change during the fetch discards the result.
 */
suspend fun loadGuideWindow(model: IptvModel, visibleIds: List<String>, open: Boolean) {
    // Without a token, fetching only happens in dev mode.
    if (!open || (model.token == null && !model.devMode.on) || visibleIds.isEmpty()) return
    // Cancellation during this pause skips the fetch entirely.
    delay(150L)
    val windowStart = model.gStart
    val win = model.gWindows.getOrPut(windowStart) { IptvGuideWindow() }
    // Cap the cached windows, dropping the oldest ones other than the current.
    while (model.gWindows.size > 6) {
        // Stops once only the current window is left, so the loop cannot spin.
        val oldest = model.gWindows.keys.firstOrNull { it != model.gStart } ?: break
        model.gWindows.remove(oldest) ?: break
    }
    // Only ids not yet loaded for this window are fetched.
    val needIds = visibleIds.filter { it !in win.ids }
    if (needIds.isEmpty()) { model.gError = false; return }
            val snapStart = model.gStart
            val gen = model.lineupGen
            val guideGen = model.guideStore.generation
            model.gLoading = true
            // CancellationException is rethrown so cancellation is not reported as a guide error;
            // gLoading is cleared on every exit.
            try {
                // The window end is snapStart + 7200 s, so a start of 1000 fetches up to 8200.
                val fetched = model.fetchGuide(snapStart, snapStart + 7200L, ids = needIds)
                if (gen != model.lineupGen) return // The lineup changed while fetching; drop the result.
                model.mergeGuide(fetched, guideGen)
                // Ids are recorded only if this window object is still the cached one for
                // snapStart.
                if (model.gWindows[snapStart] === win) win.ids.addAll(needIds)
                model.gError = false
                model.gVersion++ // bump recompose
            } catch (e: CancellationException) { throw e
            } catch (_: Exception) { model.gError = true
            } finally { model.gLoading = false }
}
