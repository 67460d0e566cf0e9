/*
 * Decides what a back press does on the on-demand screen by reading and writing the Compose state
 * cells it was built with, and returns nothing. Each tab branch ends in a return, so at most one
 * of them runs. handleBack is reached only when the guard fails, or when tabs are off and
 * canGoHome is false.
 */
package au.melnerix.tv

import android.os.SystemClock

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * Back-press handler for the on-demand screen. It tries tab navigation first and hands every other
 * case to handleBack. The tab drawer is the top bar: [drawerOpen] is its focus, [selectedIndex] the entry
 * on it (-1 the profile button), [menuOpen] the profile menu, [tooltip] the screen shown and
 * [currentTabId] the active tab.
 */
class OnDemandActivityKtExternalSyntheticLambda11
/* synthetic */ constructor(
    val tabsEnabled: Boolean,
    val tabs: List<OdTab>,
    val canGoHome: Boolean,
    val onDoubleBack: () -> Unit,
    val mystery: MutableState<OdMystery?>,
    val drawerOpen: MutableState<Boolean>,
    val selectedIndex: MutableState<Int>,
    val menuOpen: MutableState<Boolean>,
    val routes: MutableMap<Int, Int>,
    val backStack: MutableState<List<Pair<OdDetail?, List<OdEpisode>?>>>,
    val detailItem: MutableState<OdDetail?>,
    val subtitlePanel: MutableState<Int?>,
    val episodesPage: MutableState<Boolean>,
    val personView: MutableState<OdPerson?>,
    val castOpen: MutableState<Boolean>,
    val detailPos: MutableState<GridPos>,
    val categoryShelves: MutableState<List<OdShelf>?>,
    val categoryReturnPos: MutableState<GridPos?>,
    val mysteryJob: MutableState<Job?>,
    val toast: MutableState<Boolean>,
    val sheet: MutableState<OdSheet?>,
    val tooltip: MutableState<String>,
    val rail: MutableState<CatalogService?>,
    val chip: MutableState<GridPos>,
    val badge: MutableState<OdCategory?>,
    val currentTabId: MutableState<String>,
    val currentSection: MutableState<String?>,
    val currentPage: MutableState<Int>,
    val tapTime: MutableState<Long>
) : Function0<Unit> {

    override fun invoke() {
        // The tab branches are skipped, and handleBack runs, when mystery holds a value or when
        // the drawer is focused on the profile button (selectedIndex -1) with the profile menu
        // open.
        if (mystery.value == null &&
            (!drawerOpen.value || selectedIndex.value != -1 || !menuOpen.value)
        ) {
            // With tabs enabled, back from the search screen goes straight to the home tab instead
            // of focusing the drawer.
            if (tabsEnabled && tooltip.value == "search") {
                onDemandScreenGoto(
                    routes, PremiumKeyboard, toast, menuOpen, currentTabId, tooltip,
                    currentSection, rail, badge, drawerOpen, selectedIndex, chip,
                    currentPage, OD_HOME_TAB.id
                )
                return
            }
            if (tabsEnabled) {
                drawerOpen.value = true
                val index = tabs.indexOfFirst { it.id == currentTabId.value }
                // indexOfFirst gives -1 when currentTabId matches no tab, so focus falls back to
                // the first entry: an id missing from tabs yields 0, while a match at position 2
                // yields 2.
                selectedIndex.value = index.takeIf { it >= 0 } ?: 0
                return
            }
            // Without tabs, back on a non-home tab first returns to home. drawerOpen is also
            // passed to the goto, but it is set afterwards, so it ends up true whatever the goto
            // wrote to it.
            if (canGoHome && currentTabId.value != OD_HOME_TAB.id) {
                onDemandScreenGoto(
                    routes, PremiumKeyboard, toast, menuOpen, currentTabId, tooltip,
                    currentSection, rail, badge, drawerOpen, selectedIndex, chip,
                    currentPage, OD_HOME_TAB.id
                )
                drawerOpen.value = true
                return
            }
            if (canGoHome) {
                val now = SystemClock.elapsedRealtime()
                val last = tapTime.value
                // a second press within 2.5 s runs onDoubleBack
                if (last > 0L && (now - last) in 0L..2500L) {
                    onDoubleBack()
                } else {
                    tapTime.value = now
                }
                return
            }
        }
        handleBack(
            detailItem, sheet, subtitlePanel, episodesPage, personView, castOpen, detailPos, backStack, menuOpen,
            drawerOpen, selectedIndex, badge, categoryShelves, categoryReturnPos, chip, mystery, mysteryJob
        )
    }
}
