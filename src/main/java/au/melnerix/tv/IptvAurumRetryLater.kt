/*
 * After 1.5 seconds, retries playback of a channel through whatever starter function startLatest
 * holds at that moment.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class IptvAurumRetryLater(private val gen: Int, private val channel: IptvChannel, private val started: MutableState<Boolean>, private val playGen: MutableIntState, private val current: MutableState<IptvChannel?>, private val startLatest: MutableState<(IptvChannel) -> Unit>) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) {
    delay(1500L)
    // Retry only if the same playback attempt is still current
    if (started.value && gen == playGen.intValue) {
        // The channel must also still be the one showing, so switching channels during the delay
        // drops the retry.
        if (current.value?.id == channel.id) startLatest.value(channel)
    }
}
}
