package au.melnerix.tv

/** Head-fetch progress callback that reports the bytes so far and the throughput since [startTime]. */
internal class OdFilmHeadFetchProgress(
    private val startTime: Long,
    private val callback: (Long, Long) -> Unit,
) {
    /**
     * Rate is total over elapsed seconds: 5,000,000 bytes after 2 s reports 2,500,000.
     */
    fun onProgress(done: Long, total: Long, delivered: Long) {
        val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
        // Floor the elapsed time so early samples don't report huge rates.
        val safe = if (elapsed < 0.25) 0.25 else elapsed
        callback(total, (total / safe).toLong())
    }
}
