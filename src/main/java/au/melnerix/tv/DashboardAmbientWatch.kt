package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Waits until no key has been pressed for the configured number of minutes, then turns on ambient mode. */
class DashboardAmbientWatch(
    private val homePrefs: HomePrefs,
    private val busy: Boolean,
    private val lastKeyAt: LongArray,
    private val ambient: MutableState<Boolean>,
) {
    suspend fun watch() {
        val minutes = homePrefs.ambientMinutes
        if (minutes <= 0 || busy || ambient.value) return
        var seen = lastKeyAt[0]
        while (true) {
            // Counts from the last key. With 5 minutes and a key 2 minutes ago, it waits 180000
            // ms.
            val wait = minutes * 60000L - (System.currentTimeMillis() - seen)
            if (wait > 0) delay(wait)
            val now = lastKeyAt[0]
            // A key pressed during the delay restarts the wait from that key's time.
            if (now == seen) break
            seen = now
        }
        ambient.value = true
    }
}
