package au.melnerix.tv.tv2

import android.os.SystemClock

/**
 * Where the user was in the settings overlay, remembered per key.
 *
 * A spot holds the section and row (by key and by index), whether focus was in
 * the rows, and the scroll positions. Spots expire after [TTL_MS]; an expired
 * spot is dropped when it is next recalled.
 */
object SettingsMemory {

    data class Spot(
        val section: String?,
        val sectionIndex: Int,
        val row: String?,
        val rowIndex: Int,
        val inRows: Boolean,
        val scrollIndex: Int = 0,
        val scrollOffset: Int = 0,
        val sectionsScroll: Int = 0,
        val at: Long = 0L,
    )

    /** Monotonic-ish clock; injectable for tests. */
    @Volatile
    var clock: () -> Long = { SystemClock.elapsedRealtime() }

    private const val TTL_MS = 300_000L   // 5 min

    /**
     * Accessed only inside synchronized(spots); stale spots stay until their key is recalled.
     */
    private val spots = HashMap<String, Spot>()

    /** Last position for [key], or null when no fresh spot (TTL lapsed counts). */
    fun recall(key: String): Spot? = synchronized(spots) {
        val spot = spots[key] ?: return null
        // Expiry is inclusive: a spot exactly TTL_MS old counts as stale.
        if (clock() - spot.at >= TTL_MS) {
            spots.remove(key)
            null
        } else {
            spot
        }
    }

    /** Stores [spot] for [key], stamped with the current clock time. */
    fun remember(key: String, spot: Spot) = synchronized(spots) {
        // The at value passed in is always replaced with the current clock time, so callers need
        // not set it.
        spots[key] = spot.copy(at = clock())
    }

    /**
     * Position of [key] in [keys]; when it is absent, [fallback] clamped to the
     * list's bounds. An empty list gives 0.
     */
    fun indexOf(keys: List<String>, key: String?, fallback: Int): Int {
        if (keys.isEmpty()) return 0
        val found = if (key != null) keys.indexOf(key) else -1
        if (found >= 0) return found
        // A missing or null key falls back by index; with three keys, fallback 7 gives 2 and -1
        // gives 0.
        return fallback.coerceIn(0, keys.size - 1)
    }
}
