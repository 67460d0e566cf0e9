package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import au.melnerix.tv.tv2.Tv2PlayerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Warms hover previews around the focused home tile once focus has settled. */
internal suspend fun CoroutineScope.runOnDemandPreviewLoader(
    homeRows: List<OdRow>,
    homeColMemory: Map<Int, Int>,
    scope: CoroutineScope,
    previewSettings: MutableState<Tv2PlayerSettings>,
    screen: MutableState<String>,
    navFocused: MutableState<Boolean>,
    detailItem: MutableState<OdDetail?>,
    pos: MutableState<GridPos>,
    context: Context,
    previewStarts: SharedPreferences,
    previewLookupLock: Mutex,
    previewSources: HashMap<String, OdStreamSource>,
) {
    // Only warm previews while hover previews are on, the home screen shows, the nav has no focus
    // and no detail is open.
    if (!previewSettings.value.hoverPreviews ||
        screen.value != "home" ||
        navFocused.value ||
        detailItem.value != null
    )
        return
    // Let focus settle before warming anything.
    delay(400)
    // Read the position after the delay so the tile the focus settled on is used, not the one that
    // started this run.
    val gp = pos.value
    val curRow = homeRows.getOrNull(gp.row)
    val nextRow = homeRows.getOrNull(gp.row + 1)
    val nextCol = homeColMemory[gp.row + 1] ?: 0
    // Priority order: the focused tile, its right neighbour, the next row's remembered column (0
    // if none), then two more to the right. Missing tiles are dropped, and a repeated key keeps
    // its first entry.
    val candidates =
        listOf(
            odPreviewTarget(curRow, gp.col),
            odPreviewTarget(curRow, gp.col + 1),
            odPreviewTarget(nextRow, nextCol),
            odPreviewTarget(curRow, gp.col + 2),
            odPreviewTarget(curRow, gp.col + 3),
        ).filterNotNull().distinctBy { it.key }
    // Prefetch Film Head data for all candidates.
    scope.launch { odFilmHeadFetch(candidates, context) }
    // Trailer-only targets get no stored start and no preview source.
    val ivaPool = candidates.filterNot { it.trailerOnly }
    // Start lookups are launched side by side in the receiver scope, while the source lookups
    // below run one at a time.
    ivaPool.forEach { launch { loadOnDemandPreviewStart(it, previewStarts) } }
    // Resolve preview sources one after another.
    ivaPool.forEach { c ->
        previewSource(previewLookupLock, previewSources, context, c)
    }
}
