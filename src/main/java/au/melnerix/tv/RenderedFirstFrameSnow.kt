package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

import kotlinx.coroutines.delay

/**
 * After wait ms, clears the snow and the tuning card, unless a newer tune has changed the
 * generation.
 */
private suspend fun retroTvRenderedFirstFrameSnow(
    wait: Long,
    gen: Int,
    tuneGenState: ParcelableSnapshotMutableIntState,
    snowActiveState: MutableState<Boolean>,
    tuningCardActiveState: MutableState<Boolean>
) {
    delay(wait)
    if (gen == tuneGenState.intValue) { GtvPace.setSnow(snowActiveState, false); GtvPace.setTuningCard(tuningCardActiveState, false) }
}
