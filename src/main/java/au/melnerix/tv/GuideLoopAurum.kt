/*
 * Polls IptvClient.guide without end and publishes each result into guide, returning at once when
 * lineup or token is null. Fetch errors are swallowed, so the previous map stays in place.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.guideLoopAurum(
    lineup: IptvLineup?,
    token: String?,
    sourceGen: MutableIntState,
    guide: MutableState<Map<String, List<IptvProgram>>>
) {
    if (lineup == null || token == null) return
    var futile = 0
    while (true) {
        val before = futile
        val g = sourceGen.intValue
        // sourceGen is read before fetching, and if it changed meanwhile the result is dropped as
        // belonging to an old source.
        runCatching {
            IptvClient.guide(
                token,
                OdFocus.iptvNow() - 3600,
                OdFocus.iptvNow() + 43200
            )
        }.getOrNull()?.let { if (g == sourceGen.intValue) guide.value = it }
        // While the guide is still empty, retry every 30 s for the first 20 attempts
        if (guide.value.isEmpty()) {
            futile++
            delay(if (before < 20) 30_000L else 20L * 60_000L)
        } else {
            delay(20L * 60_000L)
        }
    }
}
