package au.melnerix.tv

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts a server-side refresh, polls its status until it finishes, then reloads the lineup.
// Bails out when a newer generation has been requested.
internal suspend fun IptvModel.iptvRefresh(startGen: Int, link: String) {
    try {
        val kick = runCatching {
            withContext(Dispatchers.IO) { IptvClient.refresh(link) }
        }.isSuccess
        if (!kick) { showToast("Couldn't refresh. Try again."); return }
        var stuck = 0; var done = false
        while (!done) {
            // Polls every 3 s until 120 s have passed, then every 10 s; a failed status call just
            // waits for the next poll.
            val interval = if (stuck < 120) 3 else 10
            delay(interval * 1000L)
            stuck += interval
            if (startGen != wantedGen) return // a newer generation took over
            val now = runCatching {
                withContext(Dispatchers.IO) { IptvClient.status(link) }
            }.getOrNull()
            if (now != null && startGen == wantedGen) { status = now; done = !now.refreshing }
            // stuck is exactly 120 after forty 3 s polls, then jumps to 130, so this toast shows
            // once.
            if (!done && stuck >= 120 && stuck < 130) showToast("Still refreshing…")
        }
        val lineup = runCatching { fetchLineup() }.getOrNull()
        if (startGen != wantedGen) return
        if (lineup == null || lineup.channels.isEmpty()) { showToast("Couldn't refresh. Try again."); return }
        phase = IptvPhase.Ready(lineup)
        showToast("Channels updated")
    } finally {
        // Runs on every exit, including early returns and cancellation.
        refreshing = false
    }
}

/**
 * Settings → Remove playlist (the new look's removeClassicChannel): once the server has removed
 * it, playback stops, the last channel is forgotten and the source is dropped, so the lineup
 * loads again (now not linked: the Link screen); a failure shows why and changes nothing.
 */
internal suspend fun removeSource(model: IptvModel, token: String) {
    val removed = runCatching {
        withContext(Dispatchers.IO) {
            IptvClient.removeChannel(token)
        }
    }
    removed.onSuccess {
        model.main.stopAndClear()
        model.current = null
        model.prefs.setLastChannel(null)
        model.sourceChanged()
        model.reloadToken++
    }
    removed.onFailure { model.showToast("Couldn't remove it: ${it.message}") }
}

/** Retry after "Couldn't update live events.": fetches the live events once more; a failure sets liveError again. */
fun retryLive(model: IptvModel) {
    model.liveError = false
    model.scope.launch {
        val events = try {
            model.fetchLiveSports()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model.liveError = true
            return@launch
        }
        model.liveEvents = events
    }
}
