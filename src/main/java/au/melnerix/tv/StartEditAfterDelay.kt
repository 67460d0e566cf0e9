/*
 * Suspends for the hold threshold and then hands every captured home state to startEditFromHold,
 * so editing starts only if the coroutine outlives the delay.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Waits out the long-press delay, then starts editing from the hold.
private suspend fun startEditAfterDelay(
    channels: Boolean,
    rearranging: Boolean,
    arranged: List<HomeSlot>,
    heroIndex: Int?,
    onEnterRearrange: () -> Unit,
    holdJob: MutableState<kotlinx.coroutines.Job?>,
    centerPressStartMs: MutableState<Long>,
    focus: MutableIntState,
    editTitle: MutableState<String?>,
    appMenuIndex: MutableState<Int?>,
    appMoving: MutableState<Boolean>,
    channelsHome: ChannelsHome?,
    swallowOkUp: MutableState<Boolean>,
    holdStartMs: MutableState<Long>,
    holdOnHero: MutableState<Boolean>,
    optionsOnEnter: MutableState<Boolean>,
    lastTileFocus: MutableIntState,
) {
    // This 600 ms wait is the long-press threshold; if the coroutine is cancelled during it, delay
    // throws and the edit never starts.
    delay(600)
    // Every argument is forwarded unchanged, in declaration order.
    startEditFromHold(
        channels, rearranging, arranged, heroIndex, onEnterRearrange, holdJob, centerPressStartMs, focus,
        editTitle, appMenuIndex, appMoving, channelsHome, swallowOkUp, holdStartMs, holdOnHero, optionsOnEnter, lastTileFocus,
    )
}
