package au.melnerix.tv

/** One guide programme. */
data class IptvProgram(val start: Long, val end: Long, val title: String, val desc: String?, val realStart: Long) {
    /** Its description is there; a guide window may come without, and [IptvModel.loadProgram] fetches it. */
    val loaded: Boolean get() = desc != null
}
