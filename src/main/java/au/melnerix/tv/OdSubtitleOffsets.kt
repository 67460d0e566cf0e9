package au.melnerix.tv

/** Subtitle timing offsets per title (tmdbId), kept in memory for the process. */
object OdSubtitleOffsets {
    private val offsets = HashMap<Int, Long>()

    /**
     * A missing id reads as 0, so removing an entry and storing zero are equivalent.
     */
    @Synchronized
    fun get(id: Int): Long {
        val l = offsets[id]
        if (l != null) {
            return l
        }
        return 0L
    }

    @Synchronized
    fun set(id: Int, offsetMs: Long) {
        if (offsetMs == 0L) {
            offsets.remove(id)
        } else {
            // Stored offsets are clamped to ±600000 ms, which is ten minutes either way.
            offsets[id] = offsetMs.coerceIn(-600000L, 600000L)
        }
    }
}
