package au.melnerix.tv

import android.os.SystemClock
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Back-press handler for the on-demand screen. It tries tab navigation first and hands every other
 * case to handleBack.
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
    val navArgs: Array<Any?>,
    val history: List<Any?>,
    val routes: Map<String, Any?>,
    val backStack: MutableState<Any?>,
    val focusState: MutableState<Any?>,
    val focusIds: IntArray,
    val recognizers: Array<SpeechRecognizer?>,
    val gridRow: MutableState<Any?>,
    val gridCol: MutableState<Any?>,
    val scrollOffset: MutableState<Any?>,
    val lastKey: MutableState<Any?>,
    val queryState: MutableState<Any?>,
    val spokenState: MutableState<Any?>,
    val listState: MutableState<Any?>,
    val pagerState: MutableState<Any?>,
    val dialogState: MutableState<Any?>,
    val screenMap: Map<String, Any?>,
    val scope: CoroutineScope,
    val pendingPos: MutableState<Any?>,
    val activeTab: MutableState<Any?>,
    val searchQuery: MutableState<Any?>,
    val focusedRow: MutableState<Any?>,
    val hintState: MutableState<Any?>,
    val actions: Map<String, Any?>,
    val overlay: MutableState<Any?>,
    val banner: MutableState<Any?>,
    val toast: MutableState<Any?>,
    val sheet: MutableState<Any?>,
    val snackbar: MutableState<Any?>,
    val panel: MutableState<Any?>,
    val tooltip: MutableState<Any?>,
    val rail: MutableState<Any?>,
    val chip: MutableState<Any?>,
    val badge: MutableState<Any?>,
    val hint: MutableState<Any?>,
    val footer: MutableState<Any?>,
    val currentTabId: MutableState<Any?>,
    val currentSection: MutableState<Any?>,
    val currentPage: MutableState<Any?>,
    val tapTime: MutableState<Long>
) : Function0<Unit> {

    override fun invoke() {
        // Tab handling is skipped while mystery holds a value. It is also skipped when the drawer
        // is open with no selection and the menu is open. Those cases go straight to handleBack.
        if (mystery.value == null &&
            (!drawerOpen.value || selectedIndex.value != -1 || !menuOpen.value)
        ) {
            // On the search tab, back returns to the home tab instead of opening the drawer.
            if (tabsEnabled && tooltip.value == "search") {
                OnDemandActivityKt.`OnDemandScreen$goto`(
                    routes, PremiumKeyboard, toast, menuOpen, currentTabId, tooltip,
                    currentSection, rail, badge, drawerOpen, selectedIndex, chip,
                    currentPage, OD_HOME_TAB.id
                )
                return
            }
            if (tabsEnabled) {
                drawerOpen.value = true
                // indexOfFirst gives -1 when the current tab is not in tabs. The drawer then opens
                // on entry 0, so the selection is always a valid index.
                val index = tabs.indexOfFirst { it.id == currentTabId.value }
                selectedIndex.value = index.takeIf { it >= 0 } ?: 0
                return
            }
            // Without tabs, back first jumps to home with the drawer open. Only a press made while
            // already on home counts toward the double press.
            if (canGoHome && currentTabId.value != OD_HOME_TAB.id) {
                OnDemandActivityKt.`OnDemandScreen$goto`(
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
                // Returning here keeps handleBack from also running for the same press.
                return
            }
        }
        OnDemandActivityKt.`OnDemandScreen$handleBack`(
            navArgs, history, routes, mystery, backStack, drawerOpen,
            selectedIndex, menuOpen, focusState, focusIds, recognizers, gridRow,
            gridCol, scrollOffset, lastKey, queryState, spokenState, listState,
            pagerState, dialogState, screenMap, scope, pendingPos, activeTab,
            searchQuery, focusedRow, hintState, actions, overlay, banner,
            toast, sheet, snackbar, panel, tooltip, rail, chip,
            badge, hint, footer
        )
    }
}
