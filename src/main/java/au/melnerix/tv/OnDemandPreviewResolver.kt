/*
 * Bundles the caches, lock, preferences and user identity that preview lookups need into one
 * suspend callable, so a caller can resolve a preview by passing only an OdPreviewTarget. Each
 * call forwards the target and every held field to onDemandScreenResolvePreviewBlock and returns
 * its result: a CatalogService paired with a String, or null. The maps, sets, Job array and Mutex
 * are held by reference, so every call through the same instance shares and updates the same
 * state.
 */
package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

private class OnDemandPreviewResolver(
    private val trailerKeys: MutableSet<String>,
    private val trailerTargets: ConcurrentHashMap<String, Long>,
    private val filmWarm: Array<Job?>,
    private val scope: CoroutineScope,
    private val guessedPreviewStarts: MutableSet<String>,
    private val trailerAnswers: ConcurrentHashMap<String, extrasLookupResult>,
    private val trailerHq: Boolean,
    private val trailerFilm: ConcurrentHashMap<String, Title?>,
    private val context: Context,
    private val userId: String?,
    private val memberName: String?,
    private val filmHeads: SnapshotStateMap<String, Title?>,
    private val previewLookupLock: Mutex,
    private val previewSources: HashMap<String, List<String>>,
    private val previewStarts: SharedPreferences,
) : suspend (OdPreviewTarget) -> Pair<CatalogService, String>? {
        /**
         * coroutineScope makes this call wait for any coroutines started in its own scope and
         * cancels them if the caller is cancelled; the scope field is a separate scope, and work
         * started there is not tied to this call.
         */
        override suspend fun invoke(target: OdPreviewTarget): Pair<CatalogService, String>? = coroutineScope {
            onDemandScreenResolvePreviewBlock(
                target = target,
                trailerKeys = trailerKeys,
                trailerTargets = trailerTargets,
                filmWarm = filmWarm,
                scope = scope,
                guessedPreviewStarts = guessedPreviewStarts,
                trailerAnswers = trailerAnswers,
                trailerHq = trailerHq,
                trailerFilm = trailerFilm,
                context = context,
                userId = userId,
                memberName = memberName,
                filmHeads = filmHeads,
                previewLookupLock = previewLookupLock,
                previewSources = previewSources,
                previewStarts = previewStarts,
            )
        }
}
