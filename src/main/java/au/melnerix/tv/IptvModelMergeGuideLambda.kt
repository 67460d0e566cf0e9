/*
 * Runs one of two background jobs chosen by classId. Case 0 merges fetched programmes into the
 * model's guide store under its lock, dropping programmes that ended long ago and stopping once
 * the store's generation has moved on; it returns the number of channels stored. Any other case
 * grabs one thumbnail frame from a FrameExtractor for a 10 s bucket, returning it or null on
 * failure.
 */
package au.melnerix.tv

import android.util.Log
import androidx.media3.inspector.FrameExtractor
import java.util.concurrent.TimeUnit

/**
 * gen is the guide generation for case 0 and the bucket number otherwise.
 */
internal class IptvModelMergeGuideLambda(
    private val classId: Int,
    private val receiver: Any?,
    private val incoming: Any?,
    private val gen: Long,
) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val m = (receiver as IptvModel).guideStore
                @Suppress("UNCHECKED_CAST")
                val js = incoming as Map<String, List<IptvProgram>>
                val now = OdFocus.iptvNow()
                // Programmes that ended more than three hours ago are dropped.
                val floor = now - 10800L
                for ((id, fresh) in js.entries) {
                    if (fresh.isEmpty()) continue
                    // The lock is taken per channel, so other holders can get in between channels.
                    synchronized(m.lock) {
                        // A newer generation replaced the guide; stop merging stale data.
                        if (gen != m.generation) {
                            return m.map.size
                        }
                        m.map[id] = iptvMergeProgrammes(m.map[id], fresh, floor)
                    }
                }
                // Past PRUNE_ALL_FROM channels the batch counts as a full refresh.
                if (js.size > m.PRUNE_ALL_FROM) {
                    synchronized(m.lock) {
                        if (gen != m.generation) {
                            return m.map.size
                        }
                        // Channels missing from a full refresh only keep their still-current programmes.
                        for (id in m.map.keys.toList()) {
                            if (js.containsKey(id)) continue
                            val p = m.map[id] ?: continue
                            val trimmed = p.filter { it.end > floor }
                            if (trimmed.isEmpty()) {
                                m.map.remove(id)
                                continue
                            }
                            // A channel is rewritten only when something was dropped.
                            if (trimmed.size != p.size) {
                                m.map[id] = trimmed
                            }
                        }
                    }
                }
                return m.map.size
            }
            else -> {
                val extractor = incoming as FrameExtractor
                // Middle of a 10 s bucket, in milliseconds.
                val pos = 10_000L * gen + 5_000L
                val frame = runCatching {
                    // Waits up to 12 s; bucket 3 asks for 35,000 ms.
                    extractor.getFrame(pos).get(12L, TimeUnit.SECONDS)
                }
                // A timeout or extraction error is logged and the result is null.
                frame.exceptionOrNull()?.let {
                    Log.w("OdScrubThumbs", "frame at bucket $gen failed: $it")
                }
                return frame.getOrNull()
            }
        }
    }
}
