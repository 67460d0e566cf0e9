/*
 * Forwards a possibly null title, together with every detail-screen state holder, to openDetail,
 * which does all the work of opening the page.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the detail page for [openTitle]; does nothing when it is null.
 */
internal suspend fun runOnDemandDetailOpen(
    openTitle: OdItem?,
    detailKind: Array<Any?>,
    detailColMemory: MutableMap<Int, Int>,
    scope: CoroutineScope,
    detailItem: MutableState<OdDetail?>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    subtitlePanel: MutableState<Int?>,
    detailChromeHidden: MutableState<Boolean>,
    detailClipShowing: MutableState<Boolean>,
    selectedSeason: MutableState<Int>,
    resolveError: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
) {
    // Arguments keep this function's parameter order, with the title and a literal null appended
    // last.
    openTitle?.let { openDetail(detailKind, detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel, detailChromeHidden, detailClipShowing, selectedSeason, resolveError, detailLoading, it, null) }
}
