/*
 * Waits and then writes one piece of screen state, with the variant picking the delay and the
 * value. Most variants clear a non-null value after 2200 to 7000 ms. Variants 0 and 4 set true
 * after 700 or 10000 ms. Variant 9 resets a Boolean and variant 10 a Long. Variants 2 and 13 loop
 * until the coroutine is cancelled. A cancellation during any delay leaves the state as it was.
 */
package au.melnerix.tv

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Timed resets and periodic ticks of a single piece of screen state; the variant picks which one.
class MvPaneTimerEffect(
    val catching: MutableState<*>,
    val variant: Int,
) : suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // The cast is unchecked; variants 9 and 13 need a Boolean and variant 10 a Number, or the
        // read throws.
        val state = catching as MutableState<Any?>
        when (variant) {
            0 -> {
                delay(700L)
                state.value = true
            }
            1 -> {
                // The value is checked only before the wait; whatever it holds afterwards is
                // overwritten with null.
                if (state.value != null) {
                    delay(2600L)
                    state.value = null
                }
            }
            2 -> {
                // Tick on every minute boundary.
                while (true) {
                    state.value = Calendar.getInstance()
                    // At 59000 ms past a minute this waits 1000 + 50 ms, so each tick lands just
                    // after the boundary.
                    delay(60000L - System.currentTimeMillis() % 60000L + 50)
                }
            }
            3 -> {
                if (state.value != null) {
                    delay(2500L)
                    state.value = null
                }
            }
            4 -> {
                delay(10000L)
                state.value = true
            }
            5 -> {
                if (state.value != null) {
                    delay(2500L)
                    state.value = null
                }
            }
            6 -> {
                // A null value ends the job at once, with no wait.
                if (state.value == null) {
                    return
                }
                delay(7000L)
                state.value = null
            }
            7 -> {
                if (state.value != null) {
                    delay(2500L)
                    state.value = null
                }
            }
            8 -> {
                if (state.value == null) {
                    return
                }
                delay(3500L)
                state.value = null
            }
            9 -> {
                if (!(state.value as Boolean)) {
                    return
                }
                delay(400L)
                state.value = false
            }
            10 -> {
                // Only a non-zero value starts the wait; 0L is the reset value.
                if ((state.value as Number).toLong() != 0L) {
                    delay(2500L)
                    state.value = 0L
                }
            }
            11 -> {
                if (state.value != null) {
                    delay(4000L)
                    state.value = null
                }
            }
            12 -> {
                if (state.value != null) {
                    delay(4000L)
                    state.value = null
                }
            }
            13 -> {
                // Active while a key was pressed within the last eight seconds.
                while (true) {
                    // A key pressed 7999 ms ago counts as active; one pressed 8000 ms ago does
                    // not.
                    val active = SystemClock.uptimeMillis() - UiIdle.lastKeyAt < 8000L
                    // The state is written only when the result changes, so unchanged seconds
                    // cause no writes.
                    if (state.value as Boolean != active) {
                        state.value = active
                    }
                    delay(1000L)
                }
            }
            else -> {
                // Any variant other than 0..13 clears a non-null value after 2200 ms.
                if (state.value != null) {
                    delay(2200L)
                    state.value = null
                }
            }
        }
    }
}
