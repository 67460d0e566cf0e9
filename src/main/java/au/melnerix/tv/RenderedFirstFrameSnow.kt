/*
 * Waits the given time, then clears the snow and tuning-card flags only if the tune generation
 * still matches, so a newer tune keeps its own overlays.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

internal suspend fun renderedFirstFrameCheck(
    wait: Long,
    gen: Int,
    tuneGenState: MutableIntState,
    snowActiveState: MutableState<Boolean>,
    tuningCardActiveState: MutableState<Boolean>
) {
    delay(wait)
    if (gen == tuneGenState.intValue) { snowActiveState.value = false; tuningCardActiveState.value = false }
}
