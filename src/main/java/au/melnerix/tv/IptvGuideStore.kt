package au.melnerix.tv

import java.util.concurrent.ConcurrentHashMap

internal class IptvGuideStore {
    // Generation counter for the stored guide data.
    @Volatile var generation: Long = 0
    val map = ConcurrentHashMap<String, ArrayList<IptvGuideEntry>>()
    val lock = Any()
    val PRUNE_ALL_FROM = 500

    /**
     * Returns the stored list itself; null for unknown ids.
     */
    fun get(id: String): List<IptvGuideEntry>? = map[id]
}
