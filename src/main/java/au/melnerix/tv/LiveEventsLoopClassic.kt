/*
 * Polls IptvClient.liveEvents every two minutes into liveEvents unless lineup or token is null,
 * and the loop has no exit of its own.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.liveEventsLoopClassic(
    lineup: IptvLineup?,
    token: String?,
    sourceGen: MutableIntState,
    liveEvents: MutableState<List<IptvLiveEvent>>
) {
    if (lineup == null || token == null) return
    while (true) {
        // Reading the generation before the fetch lets a source switch during the fetch discard
        // the reply.
        val g = sourceGen.intValue
        runCatching { IptvClient.liveEvents(token) }.getOrNull()
            ?.let { if (g == sourceGen.intValue) liveEvents.value = it }
        delay(120_000)
    }
}
