package au.melnerix.tv

import kotlinx.coroutines.delay

/**
 * Watches the start of [newest]. If a surviving tile's decode-stall budget ran out (dropAt) at or
 * after [startedAt], the start is contention: the bound is lowered (when the drop came within
 * 8 s of the start) and the newest tile is stopped, otherwise its pending start is cleared. Once
 * its video has held for 8 s with no such drop, the start counts as clean and pending is cleared.
 */
suspend fun IptvMultiview.startWatch(newest: IptvStream, startedAt: Long, survivors: List<IptvStream>) {
    var readyAt = 0L
    var kicked = false
    try {
        delay(100)
        while (true) {
            if (over) return
            // Stops once another start has replaced this one or the tile has left the slots.
            if (newest !in st.slots || pendingStart !== newest) return
            val instant = System.currentTimeMillis()
            if (readyAt == 0L && newest.playerReady) readyAt = instant
            val dropped = survivors.filter { it in st.slots && it.dropAt >= startedAt }
            if (dropped.isNotEmpty()) {
                kicked = true
                // The earliest survivor drop decides.
                val dropAt = dropped.minOf { it.dropAt }
                val earlierCount = survivors.size
                // A drop exactly 8000 ms after the start still counts as within 8 s. Example:
                // start at 10000 and drop at 19000 gives 9000, so the bound is kept and only
                // pending is cleared.
                val dec = if (dropAt - startedAt > 8000L) {
                    MvKickDecision(false, learner.bound)
                } else {
                    val limit = maxOf(1, earlierCount)
                    // Example: a bound of 4 with 2 survivors becomes 2; no survivors gives 1.
                    val bound = learner.bound?.let { minOf(it, limit) } ?: limit
                    learner.bound = bound
                    learner.suppressing = true
                    learner.recoveryOwed = true
                    MvKickDecision(true, bound)
                }
                if (dec.stopNewest) {
                    m.prefs.setMvBound(learner.bound, source)
                    stopNewest(newest, survivors.size, dropped)
                    return
                }
                clearPending(newest)
                return
            }
            // Video held for 8 s with no survivor drop ⇒ clean start.
            if (readyAt > 0L && instant - readyAt >= 8000L) break
            kotlinx.coroutines.delay(100)
        }
    } catch (e: Throwable) {
        // On cancellation or failure, pending is still cleared unless a kick already handled it.
        if (!kicked && !over && pendingStart === newest) clearPending(newest)
        throw e
    }
    if (!kicked && !over && pendingStart === newest) clearPending(newest)
    clearPending(newest)
}
