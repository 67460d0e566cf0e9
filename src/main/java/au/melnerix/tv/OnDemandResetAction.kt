/*
 * Builds the reset callback for the OnDemand screen from all the state it must clear, and runs its
 * steps in a fixed order. Background work is stopped first, then the held entries are released and
 * the preview, vault, voice and search data are emptied. The kids mode is then written to the kids
 * state and to preferences, and only after that does navigation go to the home tab with the nav
 * bar left unfocused.
 */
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
internal class OnDemandResetAction(
    private val isKids: Boolean,
    private val context: Context,
    private val userId: String?,
    private val voiceJob: MutableState<Job?>,
    private val voiceJobState: MutableState<OdMystery?>,
    private val heldSlots: IntArray,
    private val heldFocus: MutableState<OdWatchEntry?>,
    private val heldIndex: MutableIntState,
    private val heldBusy: MutableState<Boolean>,
    private val heldPending: MutableState<OdPlaying?>,
    private val heldLast: MutableState<Boolean>,
    private val heldActive: MutableState<Boolean>,
    private val heldCount: MutableState<Boolean>,
    private val heldScope: CoroutineScope,
    private val heldMutation: OdMutationGate,
    private val heldGen: OdGen,
    private val heldExtra: MutableState<List<OdWatchEntry>>,
    private val trailerPlayerJob: MutableState<Job?>,
    private val previewLoading: MutableState<Boolean>,
    private val previewKey: MutableState<OdSheet?>,
    private val previewTitle: MutableState<OdPerson?>,
    private val previewItem: MutableState<OdDetail?>,
    private val vaultItems: MutableState<List<Pair<OdDetail?, List<OdEpisode>?>>>,
    private val previewSvc: MutableState<String?>,
    private val openCategory: MutableState<OdCategory?>,
    private val trailerItems: MutableState<List<OdShelf>?>,
    private val voiceLevels: IntArray,
    private val speechRecognizers: Array<SpeechRecognizer?>,
    private val voiceListenId1: MutableState<Boolean>,
    private val voiceListenId2: MutableState<String?>,
    private val vaultSearch: MutableState<String>,
    private val searchParousia: MutableState<List<OdItem>>,
    private val kbKeyRcv: MutableState<String?>,
    private val vaultFilter: MutableState<Map<String, OdBillboardPick>>,
    private val activeOdTabs: MutableState<List<OdShelf>>,
    private val activeOdRows: MutableState<List<OdItem>>,
    private val odPendingRow: MutableState<OdHome?>,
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
        override fun invoke() {
            // The voice job is cancelled and its state nulled before anything else, so none of the
            // clearing below runs with a live voice job.
            voiceJob.value?.cancel(); voiceJobState.value = null
            // All held-slot state goes to releaseHeld in one call with dispose = true, together
            // with context and userId.
            releaseHeld(
                heldSlots, heldFocus, heldIndex, heldBusy, heldPending, heldLast, heldActive, heldCount, heldScope,
                heldMutation, heldGen, context, userId, heldExtra, dispose = true,
            )
            // Only the job is cancelled; trailerPlayerJob keeps the cancelled Job as its value.
            trailerPlayerJob.value?.cancel()
            previewLoading.value = false; previewKey.value = null; previewTitle.value = null; previewItem.value = null
            // trailerItems is set to an empty list, not null, even though its type allows null.
            vaultItems.value = emptyList(); previewSvc.value = null; openCategory.value = null; trailerItems.value = emptyList()
            // Recognizers and listening flags are stopped here, separately from the voice job
            // cancelled above.
            stopVoiceListening(voiceLevels, speechRecognizers, voiceListenId1, voiceListenId2)
            vaultSearch.value = ""; searchParousia.value = emptyList(); kbKeyRcv.value = null; vaultFilter.value = emptyMap()
            // odStartupReady is set to true, not false, so after a reset the screen counts as
            // ready and does not wait on startup again.
            activeOdTabs.value = emptyList(); activeOdRows.value = emptyList(); odPendingRow.value = null; odStartupReady.value = true
            // Keep the chosen kids mode and remember it for this user (or the guest).
            kids.value = isKids
            // The key depends on the user, e.g. userId "42" gives "kids_42" and a null userId
            // gives "kids_guest"; apply() saves without blocking the caller.
            context.getSharedPreferences("od_kids", Context.MODE_PRIVATE)
                .edit().putBoolean("kids_" + (userId ?: "guest"), isKids).apply()
            val entryTab = OD_HOME_TAB.id
            // This runs after kids is set, so onDemandScreenGoto, which receives the kids state,
            // sees the new mode.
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
            // This is set after the goto, so the nav bar always ends unfocused whatever
            // onDemandScreenGoto left in navFocused.
            navFocused.value = false
        }
}
