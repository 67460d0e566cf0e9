package au.melnerix.tv

/** One race parsed from a racing schedule. */
data class Race(val number: Int, val startS: Long, val name: String, val status: String, val distance: Int)
