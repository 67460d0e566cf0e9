package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * The preview of [target] on the OD screen (home tiles, search, the title page's clip): ResolvePreview's pick, its
 * trailer (the key marked in [trailerKeys]) or, at a saved start or without a trailer, the film's own clip; null
 * stays on the poster.
 */
@Suppress("LongParameterList")
internal suspend fun resolveTrailerPreview(
    target: OdPreviewTarget,
    trailerKeys: MutableSet<String>,
    trailerTargets: ConcurrentHashMap<String, OdPreviewTarget>,
    filmWarm: Array<Job?>,
    scope: CoroutineScope,
    guessedPreviewStarts: MutableSet<String>,
    trailerAnswers: ConcurrentHashMap<String, OdTrailer?>,
    trailerHq: Boolean,
    trailerFilm: ConcurrentHashMap<String, OdIdentity>,
    context: Context,
    userId: String,
    memberName: String,
    filmHeads: SnapshotStateMap<String, OdIdentity>,
    previewLookupLock: Mutex,
    previewSources: HashMap<String, OdStreamSource>,
    previewStarts: SharedPreferences,
): PreviewStream? = ResolvePreview(
    target, userId, memberName, context, filmHeads, trailerAnswers, previewLookupLock, previewSources, trailerKeys,
    trailerTargets, trailerFilm, trailerHq, filmWarm, scope, guessedPreviewStarts, previewStarts,
).resolve()
