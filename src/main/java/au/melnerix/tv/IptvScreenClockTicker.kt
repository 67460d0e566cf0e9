package au.melnerix.tv

/**
 * Shared coroutine body for the IPTV screens.
 *
 * Variants 0 and 2 refresh [clockDelegate] with the current IPTV time every 15 s.
 * Variants 1 and 3 treat [clockDelegate] as a deadline: they wait until it passes and then reset it to 0.
 */
internal class IptvScreenClockTicker(
    private val clockDelegate: androidx.compose.runtime.MutableLongState,
    private val variant: Int,
) {
    /**
     * The loops end only when the coroutine is cancelled.
     */
    suspend fun run() {
        when (variant) {
            0 -> {
                while (true) {
                    kotlinx.coroutines.delay(15_000L)
                    // The first refresh comes after 15 s, not at start.
                    clockDelegate.longValue = OdFocus.iptvNow()
                }
            }
            1 -> {
                // A deadline of 0, or one already passed, returns without resetting.
                val wait = clockDelegate.longValue - System.currentTimeMillis()
                if (wait <= 0L) return
                kotlinx.coroutines.delay(wait)
                // Not reached if cancelled during the wait, so the deadline is then kept.
                clockDelegate.longValue = 0L
            }
            2 -> {
                while (true) {
                    kotlinx.coroutines.delay(15_000L)
                    clockDelegate.longValue = OdFocus.iptvNow()
                }
            }
            else -> {
                val wait = clockDelegate.longValue - System.currentTimeMillis()
                if (wait <= 0L) return
                kotlinx.coroutines.delay(wait)
                clockDelegate.longValue = 0L
            }
        }
    }
}
