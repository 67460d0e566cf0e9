/*
 * Carries out an open request for the on-demand screen: an optional tab switch, then optional
 * immediate playback of a title. The tab switch always runs before playback, so playStream starts
 * against the screen state the navigation has already set. Apart from the request values, each
 * constructor field is a shared state holder or cache. Each one is handed unchanged to
 * onDemandScreenGoto or playStream, so both calls work on the screen's own state rather than on
 * copies held here.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The first six fields describe the request itself. The rest are passed through without being
 * read, so adding a parameter to playStream or onDemandScreenGoto means threading it through this
 * constructor as well.
 */
internal class OnDemandScreenOpenPlayback(
    private val openTab: String?,
    private val openTitle: OdItem?,
    private val playOnOpen: Boolean,
    private val playSeason: Int?,
    private val playEpisode: Int?,
    private val playFromMs: Long,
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
    private val context: Context,
    private val userId: String,
    private val memberName: String,
    private val premiumIntro: OdIntroState,
    private val scope: CoroutineScope,
    private val noFinalSave: IntArray,
    private val held: MutableState<OdWatchEntry?>,
    private val playerGen: MutableIntState,
    private val lettingGo: MutableState<Boolean>,
    private val playing: MutableState<OdPlaying?>,
    private val playerReady: MutableState<Boolean>,
    private val overlayGone: MutableState<Boolean>,
    private val followLoaded: MutableState<Boolean>,
    private val mutationGate: OdMutationGate,
    private val continueGen: OdGen,
    private val continueEntries: MutableState<List<OdWatchEntry>>,
    private val resolving: MutableState<Boolean>,
    private val resolveError: MutableState<String?>,
    private val resumePulse: MutableState<Boolean>,
    private val trailerHandover: MutableState<Boolean>,
    private val resolveJob: MutableState<Job?>,
    private val detailItem: MutableState<OdDetail?>,
    private val previewLookupLock: Mutex,
    private val previewSources: HashMap<String, OdStreamSource>,
    private val playSources: HashMap<String, OdStreamSource>,
    private val followTarget: MutableState<Pair<String, Int>?>,
    private val previewHandoffRef: Array<Pair<String, Any>?>,
    private val followIsTrailer: MutableState<Boolean>,
    private val detailKind: Array<Any?>,
    private val detailColMemory: MutableMap<Int, Int>,
    private val detailPos: MutableState<GridPos>,
    private val castOpen: MutableState<Boolean>,
    private val subtitlePanel: MutableState<Int?>,
    private val detailChromeHidden: MutableState<Boolean>,
    private val detailClipShowing: MutableState<Boolean>,
    private val selectedSeason: MutableState<Int>,
    private val detailLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    // Both steps are independent: a tab can be opened without playing, and playback can start
    // without a tab change.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // A null openTab leaves the current tab and focus untouched. PremiumKeyboard is always the
        // keyboard passed here.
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
            tab = openTab
        )
        // When playOnOpen is false, the call ends after any tab switch.
        if (playOnOpen) {
            val item = openTitle
            // A play request without a title returns quietly, yet any tab switch above has already
            // been applied and is not undone.
            if (item == null) {
                return
            }
            // The title supplies tmdbId, mediaType and posterPath. Season, episode and playFromMs
            // pass through as given, nulls included. episodeCount is always null and fresh is
            // always true for playback started from an open request.
            playStream(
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
                episodeCount = null,
                poster = item.posterPath,
                resumeMs = playFromMs,
                fresh = true
            )
        }
    }
}
