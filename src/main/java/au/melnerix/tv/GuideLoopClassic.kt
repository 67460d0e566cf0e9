/*
 * Keeps guide filled by polling IptvClient.guide, returning at once if lineup or token is null.
 * Results that arrive after sourceGen has changed are dropped.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.guideLoopClassic(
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
        runCatching {
            IptvClient.guide(
                token,
                OdFocus.iptvNow() - 3600,
                OdFocus.iptvNow() + 43200
            )
        }.getOrNull()?.let { if (g == sourceGen.intValue) guide.value = it }
        // While the guide is still empty, retry every 30 s for the first 20 attempts
        if (guide.value.isEmpty()) {
            // futile never resets, so once before reaches 20, every later empty pass waits the
            // full 20 minutes.
            futile++
            delay(if (before < 20) 30_000L else 20L * 60_000L)
        } else {
            // A non-empty guide is refetched every 20 minutes.
            delay(20L * 60_000L)
        }
    }
}
