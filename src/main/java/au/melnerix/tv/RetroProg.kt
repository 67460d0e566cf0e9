package au.melnerix.tv

/** One programme of a Retro TV channel: it starts at [startsAt] (ms) and runs [durationMs]. */
data class RetroProg(
    val title: String,
    /** Null when the guide gives no year. */
    val year: Int?,
    val desc: String,
    val startsAt: Long,
    val durationMs: Long,
) {
    val endsAt: Long get() = startsAt + durationMs

    /** On air at [now] (ms): from its start up to, not including, its end. */
    fun isOn(now: Long): Boolean = now in startsAt until endsAt
}

/**
 * What a Retro TV channel is playing now: [url] from [offsetMs] into a programme of [durationMs],
 * or a bumper ([bump], possibly without a URL) between programmes; [next] are the programmes after it.
 */
data class RetroNow(
    val channelId: String,
    val bump: Boolean,
    val title: String,
    val year: Int?,
    val desc: String,
    val url: String?,
    val offsetMs: Long,
    val durationMs: Long,
    val startsAt: Long,
    val endsAt: Long,
    val next: List<RetroProg>,
    /** The archive id of the programme, when the server names one. */
    val videoId: String?,
)
