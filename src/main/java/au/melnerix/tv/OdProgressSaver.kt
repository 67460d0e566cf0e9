package au.melnerix.tv

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Serialised, monotonic store of the OD continue-watching record: writes run one at a time and a
 * write carrying an older sequence than the last one for the same episode is skipped.
 */
internal object OdProgressSaver {
    private val mutex = Mutex()

    // Highest sequence written per episode key; lower ones are ignored.
    private val written = HashMap<String, Long>()

    val finalSaves = MutableStateFlow(0L)

    val seq = AtomicLong()

    suspend fun write(context: Context, userId: String, entry: OdWatchEntry, seq:Long) {
        // The check and the record call share one lock, so a stale write cannot land after a newer
        // one.
        mutex.withLock {
            val key = "${entry.tmdbId}:${entry.mediaType}:${entry.season}:${entry.episode}"
            val last = written[key] ?: 0L
            // Equal sequences still write; an unseen key counts as 0, so a negative sequence never
            // does.
            if (last > seq) return
            written[key] = seq
            MelnerixTvHelpers.record(context, userId, entry)
        }
    }
}
