package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * The preview of [target] on the OD screen: its trailer from the trailer endpoint, the answer kept
 * per (tmdbId, is tv, high quality) so each title is asked once; null stays on the poster.
 */
@Suppress("UNUSED_PARAMETER", "LongParameterList")
internal suspend fun resolveTrailerPreview(
    target: OdPreviewTarget,
    trailerKeys: Set<String>,
    trailerTargets: ConcurrentHashMap<Triple<Long, Boolean, Boolean>, OdTrailer?>,
    filmWarm: Array<Job?>,
    scope: CoroutineScope,
    guessedPreviewStarts: Set<String>,
    trailerAnswers: ConcurrentHashMap<Triple<Long, Boolean, Boolean>, Boolean?>,
    trailerHq: Boolean,
    trailerFilm: ConcurrentHashMap<String, Boolean?>,
    context: Context,
    userId: String,
    memberName: String,
    filmHeads: SnapshotStateMap<String, Int>,
    previewLookupLock: Mutex,
    previewSources: HashMap<String, OdStreamSource>,
    previewStarts: SharedPreferences,
): PreviewStream? {
    val key = Triple(target.tmdbId.toLong(), target.mediaType == "tv", trailerHq)
    val trailer = if (trailerAnswers[key] != null) {
        trailerTargets[key]
    } else {
        // A failed lookup is not remembered, so the next preview asks again.
        val found = runCatching { OnDemandClient.trailer(target.mediaType, target.tmdbId, trailerHq) }
            .getOrElse { return null }
        // ConcurrentHashMap holds no nulls: a title without a trailer is noted in trailerAnswers only.
        if (found != null) trailerTargets[key] = found
        trailerAnswers[key] = found != null
        found
    }
    return trailer?.let { PreviewStream(url = it.url, startMs = it.startMs, playKey = target.key, title = target.title) }
}
