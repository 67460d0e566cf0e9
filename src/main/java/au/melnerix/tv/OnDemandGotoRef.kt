/*
 * Wraps the OnDemand navigation states in one object that is callable with just a tab id, so a tab
 * can be opened from anywhere that holds a (String) -> Unit. Each call forwards every held state,
 * the shared PremiumKeyboard and the tab id to onDemandScreenGoto, which does the work.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

/** Reference to goto: switches the screen to the given tab id. */
private class OnDemandGotoRef(
    private val homeColMemory: MutableMap<Int, Int>,
    private val kids: MutableState<Boolean>,
    private val profileMenuOpen: MutableState<Boolean>,
    private val activeTabId: MutableState<String>,
    private val screen: MutableState<String>,
    private val homeFilter: MutableState<String?>,
    private val vaultSelectedService: MutableState<CatalogService?>,
    private val openCategory: MutableState<OdCategory?>,
    private val navFocused: MutableState<Boolean>,
    private val navIndex: MutableState<Int>,
    private val pos: MutableState<GridPos>,
    private val searchZone: MutableState<Int>,
) : (String) -> Unit {
        /**
         * The states are held by reference, so each call reads and writes the caller's live state
         * and not copies made when this object was built.
         */
        override fun invoke(tabId: String) {
            onDemandScreenGoto(
                homeColMemory = homeColMemory,
                keyboard = PremiumKeyboard,
                kids = kids,
                profileMenuOpen = profileMenuOpen,
                activeTabId = activeTabId,
                screen = screen,
                homeFilter = homeFilter,
                vaultSelectedService = vaultSelectedService,
                openCategory = openCategory,
                navFocused = navFocused,
                navIndex = navIndex,
                pos = pos,
                searchZone = searchZone,
                tab = tabId,
            )
        }
}
