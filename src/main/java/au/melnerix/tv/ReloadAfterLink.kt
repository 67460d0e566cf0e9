package au.melnerix.tv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// After requesting a link, poll the status until it is configured and its updatedAt differs
// from the value seen before linking. Then stop the player, clear the previous source's
// channel state and bump reloadToken so the browse screen reloads against the new source.

internal suspend fun reloadAfterLink(m: IptvModel, onLink: Boolean) {
    val token = m.token
    if (!onLink || token == null) return
    m.link = null
    m.linkError = false
    // The status before linking is the baseline for updatedAt. It is null if that request failed.
    val before = runCatching { withContext(Dispatchers.IO) { IptvClient.status(token) } }.getOrNull()
    try {
        m.link = withContext(Dispatchers.IO) { IptvClient.link(token) }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation stops the coroutine rather than being shown as a link
        // error.
        throw e
    } catch (e: Exception) {
        m.linkError = true
        return
    }
    while (true) {
        delay(3000L)
        // A failed poll is retried after the next delay.
        val status = runCatching { withContext(Dispatchers.IO) { IptvClient.status(token) } }.getOrNull() ?: continue
        if (!status.configured) continue
        // A null updatedAt never counts. Without a baseline, any non-null value counts as new.
        val `in` = status.updatedAt.let { it != null && it != before?.updatedAt }
        if (`in`) {
            m.status = status
            m.justLinked = true
            m.entered = false
            m.main.player.stop()
            m.current = null
            m.prefs.clearHistory()
            m.recentIds = emptyList()       // previous source's channel IDs
            m.recall = IptvRecall(null, null)
            m.sourceChanged()
            m.searchKb.query = ""
            m.modal = IptvModal.None
            m.surface = IptvSurface.Browser
            m.reloadToken++
            break
        }
    }
}
