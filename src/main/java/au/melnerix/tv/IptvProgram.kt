package au.melnerix.tv

/** One guide programme. */
data class IptvProgram(val start: Long, val end: Long, val title: String, val desc: String?, val realStart: Long)
