package au.melnerix.tv

import android.content.Context
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Full reset of the OnDemand screen: cancels pending work, releases held channels, clears
 * preview, vault, voice and search state, stores the kids mode and returns to the home tab.
 */
private class OnDemandResetAction(
    private val isKids: Boolean,
    private val context: Context,
    private val userId: String?,
    private val voiceJob: MutableState<Job?>,
    private val voiceJobState: MutableState<Job?>,
    private val heldSlots: IntArray,
    private val heldFocus: MutableState<Int>,
    private val heldIndex: MutableIntState,
    private val heldBusy: MutableState<Boolean>,
    private val heldPending: MutableState<Int>,
    private val heldLast: MutableState<Long>,
    private val heldActive: MutableState<Boolean>,
    private val heldCount: MutableState<Int>,
    private val heldScope: CoroutineScope,
    private val heldMutation: OdMutationGate,
    private val heldGen: OdGen,
    private val heldExtra: MutableState<Map<Int, HeldChannelOverride>>,
    private val trailerPlayerJob: MutableState<Job?>,
    private val previewLoading: MutableState<Boolean>,
    private val previewKey: MutableState<String?>,
    private val previewTitle: MutableState<NowPlayingInfo?>,
    private val previewItem: MutableState<CatalogItem?>,
    private val vaultItems: MutableState<List<CatalogItem>>,
    private val previewSvc: MutableState<CatalogService?>,
    private val openCategory: MutableState<OdCategory?>,
    private val trailerItems: MutableState<List<CatalogItem>>,
    private val voiceLevels: IntArray,
    private val speechRecognizers: Array<SpeechRecognizer?>,
    private val voiceListenId1: MutableState<Int>,
    private val voiceListenId2: MutableState<Int>,
    private val vaultSearch: MutableState<String>,
    private val searchParousia: MutableState<List<Title>>,
    private val kbKeyRcv: MutableState<String?>,
    private val vaultFilter: MutableState<Map<String, XtreamCategory>>,
    private val activeOdTabs: MutableState<List<OdTab>>,
    private val activeOdRows: MutableState<List<OdRowMemory>>,
    private val odPendingRow: MutableState<OdRowMemory?>,
    private val odStartupReady: MutableState<Boolean>,
    private val kids: MutableState<Boolean>,
    private val homeColMemory: MutableMap<Int, Int>,
    private val profileMenuOpen: MutableState<Boolean>,
    private val activeTabId: MutableState<String>,
    private val screen: MutableState<String>,
    private val homeFilter: MutableState<String?>,
    private val vaultSelectedService: MutableState<CatalogService?>,
    private val navFocused: MutableState<Boolean>,
    private val navIndex: MutableState<Int>,
    private val pos: MutableState<GridPos>,
    private val searchZone: MutableState<Int>,
) : () -> Unit {
        // Steps run in a set order: stop pending voice work, release held channels, clear preview
        // and search state, then save the kids mode and go to the home tab.
        override fun invoke() {
            // Only the job in voiceJob is cancelled here; voiceJobState is just set to null.
            voiceJob.value?.cancel(); voiceJobState.value = null
            // dispose = true is passed here, unlike other uses of this call, because the whole
            // screen is being reset.
            onDemandScreenReleaseHeld(
                heldSlots = heldSlots,
                heldFocus = heldFocus,
                heldIndex = heldIndex,
                heldBusy = heldBusy,
                heldPending = heldPending,
                heldLast = heldLast,
                heldActive = heldActive,
                heldCount = heldCount,
                heldScope = heldScope,
                heldMutation = heldMutation,
                heldGen = heldGen,
                context = context,
                userId = userId,
                heldExtra = heldExtra,
                dispose = true,
            )
            // The trailer job is cancelled before the preview fields below are cleared.
            trailerPlayerJob.value?.cancel()
            previewLoading.value = false; previewKey.value = null; previewTitle.value = null; previewItem.value = null
            vaultItems.value = emptyList(); previewSvc.value = null; openCategory.value = null; trailerItems.value = emptyList()
            onDemandScreenStopVoiceListening(
                voiceLevels = voiceLevels,
                speechRecognizers = speechRecognizers,
                voiceListenId1 = voiceListenId1,
                voiceListenId2 = voiceListenId2,
            )
            vaultSearch.value = ""; searchParousia.value = emptyList(); kbKeyRcv.value = null; vaultFilter.value = emptyMap()
            // The tab and row lists are emptied, but odStartupReady is set to true rather than
            // false.
            activeOdTabs.value = emptyList(); activeOdRows.value = emptyList(); odPendingRow.value = null; odStartupReady.value = true
            // Keep the chosen kids mode and remember it for this user (or the guest).
            kids.value = isKids
            // The key is per user, for example "kids_u7" for user id "u7", and "kids_guest" when
            // there is no user. apply() writes in the background, so a read straight after still
            // sees the new value through the same SharedPreferences object.
            context.getSharedPreferences("od_kids", Context.MODE_PRIVATE)
                .edit().putBoolean("kids_" + (userId ?: "guest"), isKids).apply()
            // kids is set above before this goto, so the goto already sees the new mode.
            val entryTab = OD_HOME_TAB.id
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
                tab = entryTab,
            )
            // This runs after the goto, so this value is final whatever the goto set for
            // navFocused.
            navFocused.value = false
        }
}
