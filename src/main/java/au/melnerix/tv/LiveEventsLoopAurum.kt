/*
 * Refreshes liveEvents from IptvClient.liveEvents every 120 seconds, doing nothing if lineup or
 * token is null. Failed fetches keep the old list, and results fetched across a sourceGen change
 * are discarded.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.liveEventsLoopAurum(
    lineup: IptvLineup?,
    token: String?,
    sourceGen: MutableIntState,
    liveEvents: MutableState<List<IptvLiveEvent>>
) {
    if (lineup == null || token == null) return
    while (true) {
        val g = sourceGen.intValue
        runCatching { IptvClient.liveEvents(token) }.getOrNull()
            ?.let { if (g == sourceGen.intValue) liveEvents.value = it }
        delay(120_000)
    }
}
