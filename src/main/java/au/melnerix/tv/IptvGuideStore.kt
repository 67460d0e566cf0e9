package au.melnerix.tv

import java.util.concurrent.ConcurrentHashMap

class IptvGuideStore {
    // Generation counter for the stored guide data.
    @Volatile var generation: Long = 0
    val map = ConcurrentHashMap<String, List<IptvProgram>>()
    val lock = Any()
    val PRUNE_ALL_FROM = 500

    /**
     * Returns the stored list itself; null for unknown ids.
     */
    operator fun get(id: String): List<IptvProgram>? = map[id]
}
