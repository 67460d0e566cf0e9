package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.snapshots.SnapshotStateMap

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Resolves what to preview for [target]: its trailer when one is known, otherwise the best-ranked
 * stream source with the rest as fallbacks. Returns `null` to stay on the poster.
 */
internal class ResolvePreview(
    private val target: OdPreviewTarget,
    private val userId: String,
    private val memberName: String,
    private val context: Context,
    private val filmHeads: SnapshotStateMap<String, OdIdentity>,
    private val trailerAnswers: ConcurrentHashMap<String, OdTrailer?>,
    private val previewLookupLock: Mutex,
    private val previewSources: HashMap<String, OdStreamSource>,
    // Keys whose preview is currently a trailer.
    private val trailerKeys: MutableSet<String>,
    // The target behind each trailer key.
    private val trailerTargets: ConcurrentHashMap<String, OdPreviewTarget>,
    private val trailerFilm: ConcurrentHashMap<String, OdIdentity>,
    private val trailerHq: Boolean,
    private val filmWarm: Array<Job?>,
    private val scope: CoroutineScope,
    // Keys whose start position was guessed rather than saved.
    private val guessedPreviewStarts: MutableSet<String>,
    private val previewStarts: SharedPreferences,
) {
    /**
     * coroutineScope makes the stored-start read a child, so the function returns only after it
     * has finished or been cancelled.
     */
    internal suspend fun resolve(): PreviewStream? = coroutineScope {
        // A saved position wins over a trailer, unless the target only ever shows trailers.
        if ((target.resumeMs ?: 0L) <= 0L || target.trailerOnly) {
            val started = System.currentTimeMillis()
            val trailer = trailerFor(trailerAnswers, trailerHq, target.mediaType, target.tmdbId)
            if (trailer != null) {
                trailerKeys.add(target.key)
                trailerTargets[target.key] = target
                // Warm the film itself while the trailer shows; a newer warm replaces the previous one.
                if (!target.trailerOnly) {
                    // filmWarm holds a single slot, so at most one film warm-up started here runs
                    // at a time.
                    filmWarm[0]?.cancel()
                    filmWarm[0] = scope.launch {
                        previewLookup(
                            previewLookupLock, previewSources,
                            target, trailerFilm, userId, memberName, filmHeads, context,
                        )
                    }
                }
                // Hold the trailer at least two seconds, counted from the start of the lookup.
                val floor = 2_000L
                // If the lookup took 600 ms, this waits 1400 ms more; after 2500 ms it waits 0.
                val left = floor - (System.currentTimeMillis() - started)
                delay(if (left < 0L) 0L else left)
                return@coroutineScope PreviewStream(
                    url = trailer.url,
                    startMs = trailer.startMs,
                    playKey = target.key,
                    title = target.title,
                )
            }
        }
        // No trailer is shown for this key from here on, so it must not stay marked as one.
        trailerKeys.remove(target.key)
        // A trailer-only target without a trailer stays on the poster.
        if (target.trailerOnly) return@coroutineScope null
        // Without a known position, read the stored start alongside the source lookup.
        val mark = if (target.resumeMs != null) null else async {
            previewStarts.getLong(target.key, 0L)
        }
        val info = previewSource(previewLookupLock, previewSources, context, target)
        if (info == null) {
            // Cancel the pending read so the scope need not wait for an answer that is no longer
            // used.
            mark?.cancel()
            return@coroutineScope null
        }
        val streams = info.sources.map { it.url }
        if (streams.isEmpty()) {
            PreviewDiagnostics.note("The server found no streams for ${target.title}")
            mark?.cancel()
            return@coroutineScope null
        }
        // Best-ranked source first, the rest in preview order, limited to valid indices.
        val labels = info.sources.map { it.label }
        val order = odPreviewOrder(labels).filter { it >= 0 && it < streams.size }
        val first = order.first()
        // An explicit position wins, then the stored start, then 0; a missing stored value also
        // reads as 0.
        val resume = target.resumeMs ?: mark?.await() ?: 0L
        // No saved start for a movie: open five minutes in, and remember the start was a guess.
        val guessed = resume == 0L && target.resumeMs == null &&
            target.mediaType == "movie" && !target.key.startsWith("detail:")
        if (guessed) guessedPreviewStarts.add(target.key) else guessedPreviewStarts.remove(target.key)
        return@coroutineScope PreviewStream(
            url = streams[first],
            startMs = if (guessed) 300_000L else resume,
            playKey = target.key,
            alternates = order.drop(1).map { streams[it] },
            title = target.title,
            label = info.sources[first].label,
            alternateLabels = order.drop(1).map { info.sources[it].label },
        )
    }
}
