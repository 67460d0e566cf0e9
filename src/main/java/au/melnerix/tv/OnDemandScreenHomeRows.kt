/*
 * Moves home-grid focus onto a requested Continue entry once the home view can show it.
 * continueFocus works as a one-shot request. When the home screen is showing with no open category
 * and a null, "tv" or "movie" filter, the entry is clamped and written into homeColMemory and pos,
 * nav focus is dropped and the request is cleared. On any other view it switches to the home tab
 * and leaves the request set.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a suspend block over a coroutine scope and reads or writes only the shared state holders
 * it is given.
 */
internal class OnDemandScreenHomeRows(
    private val homeRows: List<OdRow>,
    private val homeColMemory: MutableMap<Int, Int>,
    private val continueFocus: MutableState<Int?>,
    private val screen: MutableState<String>,
    private val openCategory: MutableState<OdCategory?>,
    private val homeFilter: MutableState<String?>,
    private val kids: MutableState<Boolean>,
    private val profileMenuOpen: MutableState<Boolean>,
    private val activeTabId: MutableState<String>,
    private val vaultSelectedService: MutableState<CatalogService?>,
    private val navFocused: MutableState<Boolean>,
    private val navIndex: MutableState<Int>,
    private val pos: MutableState<GridPos>,
    private val searchZone: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val landedEntry = continueFocus.value
        if (landedEntry != null) {
            val continueRow = screen.value == "home"
                    && openCategory.value == null
                    && setOf<Any?>(null, "tv", "movie").contains(homeFilter.value)
            if (continueRow) {
                val continueRows = homeRows
                // With no rows loaded nothing changes, and continueFocus keeps its value.
                if (!continueRows.isEmpty()) {
                    // Only the first Continue row is used, even if more exist.
                    val row = continueRows.indexOfFirst { it is OdRow.Continue }
                    if (row >= 0) {
                        // Clamp the requested entry to the Continue row's current size
                        val lastEntry = (continueRows[row] as OdRow.Continue).entries.size - 1
                        // coerceIn throws when its bounds cross, so an empty row (lastEntry -1)
                        // gets an upper bound of 0. With 5 entries, a request of 7 lands on 4.
                        val entry = landedEntry.coerceIn(0, if (lastEntry < 0) 0 else lastEntry)
                        homeColMemory.put(row, entry)
                        pos.value = GridPos(row, entry)
                    } else {
                        // With no Continue row, focus falls back to the top-left cell and no
                        // column memory is saved.
                        pos.value = GridPos(0, 0)
                    }
                    onDemandScreenNavFocus(navFocused, false)
                    // Clearing the request here is what keeps a later run from moving focus again.
                    continueFocus.value = null
                    return
                }
            } else {
                // The request is not cleared on this path, so it still holds once the home tab is
                // showing.
                onDemandScreenGoto(homeColMemory, PremiumKeyboard, kids, profileMenuOpen, activeTabId, screen, homeFilter, vaultSelectedService, openCategory, navFocused, navIndex, pos, searchZone, OD_HOME_TAB.id)
            }
        }
    }
}
