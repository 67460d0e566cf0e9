package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** Advances [step] by one every 30 seconds, until cancelled. */
internal suspend fun tickStepEvery30Seconds(step: MutableIntState) {
    // The first advance comes a full period after start, and cancellation ends the loop at the
    // delay.
    while (true) { delay(30_000); step.intValue++ }
}

/** Advances [step] by one every 15 seconds, until cancelled. */
internal suspend fun tickStepEvery15Seconds(step: MutableIntState) {
    while (true) { delay(15_000); step.intValue++ }
}
