package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Startup action that first applies an optional tab switch and then optionally starts playback of
 * the opening title, using the screen's shared state holders.
 */
internal class OnDemandScreenOpenPlayback(
    private val openTab: String?,
    private val openTitle: OdItem?,
    private val playOnOpen: Boolean,
    private val playSeason: Int?,
    private val playEpisode: Int?,
    private val playFromMs: Long,
    private val homeColMemory: MutableMap<Any, Any?>,
    private val kids: MutableState<Any?>,
    private val profileMenuOpen: MutableState<Any?>,
    private val activeTabId: MutableState<Any?>,
    private val screen: MutableState<Any?>,
    private val homeFilter: MutableState<Any?>,
    private val vaultSelectedService: MutableState<Any?>,
    private val openCategory: MutableState<Any?>,
    private val navFocused: MutableState<Any?>,
    private val navIndex: MutableState<Any?>,
    private val pos: MutableState<Any?>,
    private val searchZone: MutableState<Any?>,
    private val context: Context,
    private val userId: String,
    private val memberName: String,
    private val premiumIntro: OdIntroState,
    private val scope: CoroutineScope,
    private val noFinalSave: IntArray,
    private val held: MutableState<Any?>,
    private val playerGen: ParcelableSnapshotMutableIntState,
    private val lettingGo: MutableState<Any?>,
    private val playing: MutableState<Any?>,
    private val playerReady: MutableState<Any?>,
    private val overlayGone: MutableState<Any?>,
    private val followLoaded: MutableState<Any?>,
    private val mutationGate: OdMutationGate,
    private val continueGen: OdGen,
    private val continueEntries: MutableState<Any?>,
    private val resolving: MutableState<Any?>,
    private val resolveError: MutableState<Any?>,
    private val resumePulse: MutableState<Any?>,
    private val trailerHandover: MutableState<Any?>,
    private val resolveJob: MutableState<Any?>,
    private val detailItem: MutableState<Any?>,
    private val previewLookupLock: Mutex,
    private val previewSources: HashMap<Any, Any?>,
    private val playSources: HashMap<Any, Any?>,
    private val followTarget: MutableState<Any?>,
    private val previewHandoffRef: Array<Pair<*, *>?>,
    private val followIsTrailer: MutableState<Any?>,
    private val detailKind: Array<Any?>,
    private val detailColMemory: MutableMap<Any, Any?>,
    private val detailPos: MutableState<Any?>,
    private val castOpen: MutableState<Any?>,
    private val subtitlePanel: MutableState<Any?>,
    private val detailChromeHidden: MutableState<Any?>,
    private val detailClipShowing: MutableState<Any?>,
    private val selectedSeason: MutableState<Any?>,
    private val detailLoading: MutableState<Any?>,
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    // Finishes without suspending; the tab switch and the playback start both happen in this
    // single call.
    override operator fun invoke(coroutineScope: CoroutineScope, `$completion`: Continuation<Unit>): Any? {
        // The tab switch comes before the playback check, so it is applied even when playback is
        // skipped for a missing title.
        if (openTab != null) onDemandScreenGoto(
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
            tabId = openTab
        )
        if (playOnOpen) {
            val item = openTitle
            // Asking for playback without a title is not an error; nothing plays, but any tab
            // switch above has already taken effect.
            if (item == null) {
                return Unit
            }
            // Starts as a fresh play from playFromMs. Season and episode pass through as given and
            // may be null. No episode name is supplied.
            onDemandScreenPlayStream(
                context = context,
                userId = userId,
                memberName = memberName,
                premiumIntro = premiumIntro,
                scope = scope,
                noFinalSave = noFinalSave,
                held = held,
                playerGen = playerGen,
                lettingGo = lettingGo,
                playing = playing,
                playerReady = playerReady,
                overlayGone = overlayGone,
                followLoaded = followLoaded,
                mutationGate = mutationGate,
                continueGen = continueGen,
                continueEntries = continueEntries,
                resolving = resolving,
                resolveError = resolveError,
                resumePulse = resumePulse,
                trailerHandover = trailerHandover,
                resolveJob = resolveJob,
                detailItem = detailItem,
                previewLookupLock = previewLookupLock,
                previewSources = previewSources,
                playSources = playSources,
                followTarget = followTarget,
                previewHandoffRef = previewHandoffRef,
                followIsTrailer = followIsTrailer,
                detailKind = detailKind,
                detailColMemory = detailColMemory,
                detailPos = detailPos,
                castOpen = castOpen,
                subtitlePanel = subtitlePanel,
                detailChromeHidden = detailChromeHidden,
                detailClipShowing = detailClipShowing,
                selectedSeason = selectedSeason,
                detailLoading = detailLoading,
                tmdbId = item.tmdbId,
                type = item.mediaType,
                season = playSeason,
                episode = playEpisode,
                episodeName = null,
                poster = item.posterPath,
                resumeMs = playFromMs,
                fresh = true
            )
        }
        return Unit
    }
}
