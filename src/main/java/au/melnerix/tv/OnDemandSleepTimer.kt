/*
 * Runs a once-a-second sleep-timer loop that keeps going while the scope is active and the sleep
 * state in previewSettings stays active. Each tick writes the elapsed-realtime clock into screen,
 * derives the next state and an event from the remaining time, stores that state, then reacts to
 * the event. EndOfEpisode timers never produce an event here. Expire passes control to fireSleep
 * with the player and states.
 */
package au.melnerix.tv

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import androidx.media3.exoplayer.ExoPlayer

/** Sleep timer loop: warns a minute before the deadline and fires the sleep action once it passes. */
internal suspend fun runOnDemandSleepTimer(
    scope: CoroutineScope,
    context: Context,
    previewSettings: MutableState<OdSleepState>,
    screen: MutableState<Long>,
    navFocused: MutableState<Boolean>,
    detailItem: MutableState<OdMode>,
    player: ExoPlayer,
    pos: State<OdPlaying>,
    screenKey: String,
    previewSources: MutableState<Boolean>,
) {
    while (scope.isActive) {
                    val st = previewSettings.value
                    // An inactive state ends the loop, so a cleared timer stops ticking.
                    if (!st.active) break
                    val nowMs = SystemClock.elapsedRealtime()
                    screen.value = nowMs // publish the current time each tick
                    // Expire once the deadline has passed; warn once within the last minute.
                    val (next, action) =
                        if (!st.active || st.option == OdSleepOption.EndOfEpisode) {
                            st to OdSleepEvent.None
                        } else {
                            // Example: with deadlineMs 100_000 and nowMs 55_000, remMs is 45_000,
                            // so an unwarned timer gets Warn and warned becomes true, and later
                            // ticks skip the warning.
                            val remMs = st.deadlineMs - nowMs
                            when {
                                // Expiry is tested first, so a tick already past the deadline
                                // fires without ever warning.
                                remMs <= 0L -> st.copy(fired = true) to OdSleepEvent.Expire
                                remMs <= 60_000L && !st.warned -> st.copy(warned = true) to OdSleepEvent.Warn
                                else -> st to OdSleepEvent.None
                            }
                        }
                    // The state is stored before acting, so the warned and fired flags are already
                    // set when the toast or fireSleep runs.
                    previewSettings.value = next
                    when (action) {
                        OdSleepEvent.None -> {}
                        OdSleepEvent.Warn -> {
                            Toast.makeText(context, "Pausing in 1 minute", Toast.LENGTH_LONG).show()
                        }
                        OdSleepEvent.Expire -> {
                            fireSleep(
                                previewSettings,
                                navFocused,
                                detailItem,
                                player,
                                context,
                                pos,
                                screenKey,
                                previewSources,
                            )
                        }
                    }
        // With a one-second tick, expiry can land up to about a second after the deadline.
        delay(1000)
    }
}
