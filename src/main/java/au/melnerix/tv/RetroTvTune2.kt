package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * After a one-second hold, clear the snow and show the tuning card unless a no-signal message is
 * set. Only the CURRENT tune generation may do so: a stale run is superseded by a newer tune.
 */
internal class RetroTvTune2(
    private val gen: Int,
    private val tuneGen: MutableIntState,
    private val snow: MutableState<Boolean>,
    private val noSignal: MutableState<String?>,
    private val tuningCard: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Cancelling during this hold ends the run with no state change.
        delay(1000L)
        // A newer tune has changed tuneGen, so a stale run leaves snow and card alone.
        if (gen == tuneGen.intValue &&
            snow.value &&
            noSignal.value == null
        ) {
            snow.value = false
            tuningCard.value = true
        }
    }
}
