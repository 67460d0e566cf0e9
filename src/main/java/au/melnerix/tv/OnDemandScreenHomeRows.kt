package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class OnDemandScreenHomeRows(
    private val homeRows: List<Any?>,
    private val homeColMemory: MutableMap<Any, Any?>,
    private val continueFocus: MutableState<Any?>,
    private val screen: MutableState<Any?>,
    private val openCategory: MutableState<Any?>,
    private val homeFilter: MutableState<Any?>,
    private val kids: MutableState<Any?>,
    private val profileMenuOpen: MutableState<Any?>,
    private val activeTabId: MutableState<Any?>,
    private val vaultSelectedService: MutableState<Any?>,
    private val navFocused: MutableState<Any?>,
    private val navIndex: MutableState<Any?>,
    private val pos: MutableState<Any?>,
    private val searchZone: MutableState<Any?>,
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override operator fun invoke(coroutineScope: CoroutineScope, `$completion`: Continuation<Unit>): Any? {
        // A pending request to focus an entry in the Continue row; null means nothing is pending.
        val landedEntry = continueFocus.getValue() as Int?
        if (landedEntry != null) {
            // The Continue row is only reachable on home with no category open and a filter of
            // null, "tv" or "movie".
            val continueRow = screen.getValue() == "home"
                    && openCategory.getValue() == null
                    && setOf<Any?>(null, "tv", "movie").contains(homeFilter.getValue())
            if (continueRow) {
                val continueRows = homeRows
                // While the rows are still empty the request is left pending and the next run
                // tries again.
                if (!continueRows.isEmpty()) {
                    val row = continueRows.indexOfFirst { it is OdRow.Continue }
                    if (row >= 0) {
                        // Clamp the requested entry to the Continue row's current size
                        val lastEntry = (continueRows[row] as OdRow.Continue).entries.size - 1
                        // Example: with 5 entries, a request of 9 lands on 4; an empty row lands
                        // on 0.
                        val entry = landedEntry.coerceIn(0, if (lastEntry < 0) 0 else lastEntry)
                        homeColMemory.put(row, entry)
                        pos.setValue(GridPos(row, entry))
                    } else {
                        // With no Continue row, focus falls back to the top-left cell.
                        pos.setValue(GridPos(0, 0))
                    }
                    onDemandScreenNavFocus(navFocused, false)
                    // Cleared only after focus is placed, so each request is applied once.
                    continueFocus.setValue(null)
                    return Unit
                }
            } else {
                // Switching to the home tab leaves the request pending for a later run on that
                // screen.
                onDemandScreenGoto(homeColMemory, PremiumKeyboard, kids, profileMenuOpen, activeTabId, screen, homeFilter, vaultSelectedService, openCategory, navFocused, navIndex, pos, searchZone, OD_HOME_TAB.id)
            }
        }
        return Unit
    }
}
