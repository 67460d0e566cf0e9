/*
 * Draws the whole on-demand screen from state holders that are passed in, and sends every key
 * press to a key handler built from those same holders. Content stacks its layers in one root Box,
 * and later children draw over earlier ones. The order runs from the background through the browse
 * rows, the tab chrome and its screen, the title page, the sheets and settings, then banners,
 * spinners and the Kids switch curtain. This class keeps no state of its own. The key handler and
 * helper functions such as selectOnDemandTab, loadMoreVault and switchKidsProfile write the shared
 * MutableState fields, and recomposition redraws what they change.
 */
package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.WeedSmoke
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * Plain constructor values such as playingState, handingOver, billboardPending, kidsHeroRow,
 * isDetailSaved and the list fields are fixed for the life of an instance, so Content only sees
 * new values for them when a new instance is built. MutableState fields are read during
 * composition and recompose the screen when written. Array, IntArray, LongArray and map fields are
 * shared by reference, so a write by the key handler is seen by every holder of the same object,
 * but it does not by itself trigger recomposition.
 */
internal class OnDemandScreenContent(
    private val premiumSettings: au.melnerix.tv.tv2.AdvancedSettingsState,
    private val premiumIntro: OdIntroState,
    private val playingState: OdPlaying?,
    private val rootFocus: androidx.compose.ui.focus.FocusRequester,
    private val wakeKey: Array<Key?>,
    private val context: android.content.Context,
    private val continueShown: List<OdWatchEntry>,
    private val noFinalSave: IntArray,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mutationGate: OdMutationGate,
    private val continueGen: OdGen,
    private val previewSources: java.util.HashMap<String, OdStreamSource>,
    private val previewLookupLock: kotlinx.coroutines.sync.Mutex,
    private val playSources: java.util.HashMap<String, OdStreamSource>,
    private val previewHandoffRef: Array<kotlin.Pair<String, Any>?>,
    private val detailKind: Array<Any?>,
    private val detailColMemory: MutableMap<Int, Int>,
    private val okLongPressed: BooleanArray,
    private val watchedGen: OdGen,
    private val detailRows: List<OdDetailRow>,
    private val detailResume: OdWatchEntry?,
    private val homeRows: List<OdRow>,
    private val tabs: List<OdTab>,
    private val personRows: List<OdPersonRow>,
    private val personColMemory: MutableMap<Int, Int>,
    private val searchSuggestions: List<OdItem>,
    private val searchGrid: List<OdItem>,
    private val lastStepAt: LongArray,
    private val homeColMemory: MutableMap<Int, Int>,
    private val onExit: () -> Unit,
    private val trailerKeys: MutableSet<String>,
    private val isDetailReminded: Boolean,
    private val remindedKeys: Set<String>,
    private val activePreview: OdPreviewTarget?,
    private val trailerFilm: ConcurrentHashMap<String, OdIdentity>,
    private val guessedPreviewStarts: MutableSet<String>,
    private val mysteryMusic: OdMysteryMusic,
    private val voiceGen: IntArray,
    private val voiceRecognizer: Array<android.speech.SpeechRecognizer?>,
    private val voiceLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    private val voiceMicPermission: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, kotlin.Boolean>,
    private val held: MutableState<OdWatchEntry?>,
    private val userId: kotlin.String,
    private val memberName: kotlin.String,
    private val kidsSwitch: MutableState<Boolean?>,
    private val mystery: MutableState<OdMystery?>,
    private val detailItem: MutableState<OdDetail?>,
    private val detailInteraction: MutableState<Long>,
    private val detailChromeHidden: MutableState<Boolean>,
    private val subtitlePanel: MutableState<Int?>,
    private val episodesPage: MutableState<Boolean>,
    private val selectedSeason: MutableState<Int>,
    private val ebPane: MutableState<Int>,
    private val ebEpisode: MutableState<Int>,
    private val ebTargetEpisode: MutableState<Int?>,
    private val episodes: MutableState<List<OdEpisode>>,
    private val playing: MutableState<OdPlaying?>,
    private val playerGen: MutableIntState,
    private val lettingGo: MutableState<Boolean>,
    private val playerReady: MutableState<Boolean>,
    private val overlayGone: MutableState<Boolean>,
    private val followLoaded: MutableState<Boolean>,
    private val continueEntries: MutableState<List<OdWatchEntry>>,
    private val resolving: MutableState<Boolean>,
    private val resolveError: MutableState<kotlin.String?>,
    private val resumePulse: MutableState<Boolean>,
    private val trailerHandover: MutableState<Boolean>,
    private val resolveJob: MutableState<Job?>,
    private val followTarget: MutableState<kotlin.Pair<kotlin.String, Int>?>,
    private val followIsTrailer: MutableState<Boolean>,
    private val detailPos: MutableState<GridPos>,
    private val castOpen: MutableState<Boolean>,
    private val detailClipShowing: MutableState<Boolean>,
    private val detailLoading: MutableState<Boolean>,
    private val sheet: MutableState<OdSheet?>,
    private val personView: MutableState<OdPerson?>,
    private val backStack: MutableState<List<kotlin.Pair<OdDetail?, kotlin.collections.List<OdEpisode>?>>>,
    private val continueFocus: MutableState<Int?>,
    private val watchedEntries: MutableState<List<OdWatchedEntry>>,
    private val reminders: MutableState<List<OdReminder>>,
    private val navFocused: MutableState<Boolean>,
    private val screen: MutableState<kotlin.String>,
    private val pos: MutableState<GridPos>,
    private val comingDates: MutableState<Map<kotlin.String, kotlin.String>>,
    private val navIndex: MutableState<Int>,
    private val profileMenuOpen: MutableState<Boolean>,
    private val profileMenuIndex: MutableState<Int>,
    private val personPos: MutableState<GridPos>,
    private val searchZone: MutableState<kotlin.Int>,
    private val searchLeftFrom: MutableState<kotlin.Int>,
    private val kbReturnPos: MutableState<GridPos>,
    private val vaultSelectedService: MutableState<CatalogService?>,
    private val vaultServices: MutableState<List<CatalogService>>,
    private val vaultItems: MutableState<List<OdItem>>,
    private val skimming: MutableState<Boolean>,
    private val kids: MutableState<Boolean>,
    private val activeTabId: MutableState<kotlin.String>,
    private val homeFilter: MutableState<kotlin.String?>,
    private val openCategory: MutableState<OdCategory?>,
    private val myListEntries: MutableState<List<OdWatchEntry>>,
    private val detailTakenOver: MutableState<kotlin.Pair<kotlin.String, Int>?>,
    private val episodesFor: MutableState<kotlin.Pair<Int, Int>?>,
    private val detailNotice: MutableState<kotlin.Pair<kotlin.String, Any>?>,
    private val personLoading: MutableState<Boolean>,
    private val homeNotice: MutableState<kotlin.String?>,
    private val previewHandoff: MutableState<kotlin.Pair<kotlin.String, Any>?>,
    private val home: MutableState<OdHome?>,
    private val mysteryJob: MutableState<Job?>,
    private val categoryReturnPos: MutableState<GridPos?>,
    private val vaultMediaType: MutableState<kotlin.String>,
    private val voiceListening: MutableState<Boolean>,
    private val voicePartial: MutableState<kotlin.String?>,
    private val voiceUsePopup: MutableState<Boolean>,
    private val searchFilter: MutableState<kotlin.String?>,
    private val jumpToResults: MutableState<Boolean>,
    private val query: MutableState<kotlin.String>,
    private val backResumesHeld: MutableState<Boolean>,
    private val categoryShelves: MutableState<kotlin.collections.List<OdShelf>?>,
    private val kidsHeroRow: OdRow.KidsHero?,
    private val kidsBackdrop: KidsBackdrop,
    private val filmHeads: SnapshotStateMap<String, OdIdentity>,
    private val handingOver: Boolean,
    private val billboardPending: Boolean,
    private val browseRows: List<OdRow>,
    private val backdrops: Map<Long, kotlin.String>,
    private val mysteryPosters: List<kotlin.String>,
    private val resolvePreviewRef: MutableState<suspend (OdPreviewTarget) -> Any?>,
    private val homeLoading: MutableState<Boolean>,
    private val categoryLoading: MutableState<Boolean>,
    private val previewSettings: MutableState<au.melnerix.tv.tv2.Tv2PlayerSettings>,
    private val trailerAnswers: ConcurrentHashMap<String, OdTrailer?>,
    private val trailerTargets: ConcurrentHashMap<String, OdPreviewTarget>,
    private val filmWarm: Array<Job?>,
    private val previewStarts: android.content.SharedPreferences,
    private val searchLoading: MutableState<Boolean>,
    private val trailerHq: Boolean,
    private val vaultServicesLoading: MutableState<Boolean>,
    private val vaultItemsLoading: MutableState<Boolean>,
    private val vaultLoadingMore: MutableState<Boolean>,
    private val vaultHasMore: MutableState<Boolean>,
    private val vaultPage: MutableState<Int>,
    private val isDetailSaved: Boolean,
    private val pausedPage: MutableState<kotlin.String?>,
    private val episodesLoading: MutableState<Boolean>,
    private val episodesError: MutableState<kotlin.Pair<kotlin.String, Int>?>,
    private val outNowBanner: MutableState<kotlin.Pair<kotlin.String, kotlin.String>?>,
    private val backArmedAt: MutableState<Long>,
    private val searchResults: MutableState<kotlin.collections.List<OdItem>>,
    private val billboardPicks: MutableState<Map<kotlin.String, OdBillboardPick>>,
    private val recRails: MutableState<kotlin.collections.List<OdShelf>>,
    private val similarItems: MutableState<kotlin.collections.List<OdItem>>,
    private val searchPeopleFound: MutableState<kotlin.collections.List<OdSearchPerson>>,
) {
    // Builds the screen in a fixed layer order inside ScreenFit1080. It also keeps the root focus
    // target holding focus whenever no overlay owns the keys, because every key press reaches the
    // handler only through that root Box.
    @Composable
    fun Content() {
        ScreenFit1080 {
            // The root asks for focus once on first composition. runCatching stops a failed
            // request from throwing out of the effect, for example when the requester is not yet
            // attached.
            LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }
            // This flag is updated by onFocusChanged on the root Box. The effects below use it to
            // decide whether focus must be reclaimed or freed.
            val rootFocused = remember { mutableStateOf(false) }
            // Settings, the intro or a running player own the keys while they are up.
            val blocked = premiumSettings.isOpen || premiumIntro.active || (playingState != null && held.value == null)
            // rememberUpdatedState lets the onDispose block read the latest blocked value. Without
            // it, the block would see only the value captured when the effect first ran.
            val blockedState = rememberUpdatedState(blocked)
            // This effect reruns whenever root focus or the blocked flag changes, and it reclaims
            // focus only when nothing blocks and the root has lost it. For example, when
            // playingState is null and held is null, settings are closed and the intro is
            // inactive, blocked is false and focus returns to the root.
            LaunchedEffect(rootFocused.value, blocked) {
                if (!blocked && !rootFocused.value) runCatching { rootFocus.requestFocus() }
            }
            // When Content leaves composition, freeFocus is called only if the root still holds
            // focus and nothing blocks. This leaves focus alone while settings, the intro or the
            // player have it.
            DisposableEffect(Unit) {
                onDispose {
                    if (rootFocused.value && !blockedState.value) rootFocus.freeFocus()
                }
            }
            // focusRequester is placed before focusable so the requester targets this node's focus
            // target, and onFocusChanged sits before focusable so it observes that target's state.
            // On each key event a new OnDemandKeyHandler is built and called. Its Boolean result
            // tells onKeyEvent whether the event was consumed. Most arguments are the holders
            // themselves, so the handler's writes drive recomposition here. searchPeopleFound is
            // passed as its current value, a snapshot taken at the moment of the key press.
            Box(
                Modifier.fillMaxSize().focusRequester(rootFocus)
                    .onFocusChanged { rootFocused.value = it.isFocused }
                    .focusable()
                    .onKeyEvent { event ->
                        OnDemandKeyHandler(
                            premiumSettings, wakeKey, context, userId, memberName, okLongPressed, tabs,
                            personRows, personColMemory, detailRows, detailColMemory, detailKind, searchSuggestions,
                            lastStepAt, homeRows, homeColMemory, kidsSwitch, mystery, detailItem, detailInteraction,
                            detailChromeHidden, subtitlePanel, episodesPage, selectedSeason, ebPane, ebEpisode,
                            ebTargetEpisode, episodes, continueShown, held, playing, premiumIntro, scope, noFinalSave,
                            playerGen, lettingGo, playerReady, overlayGone, followLoaded, mutationGate, continueGen,
                            continueEntries, resolving, resolveError, resumePulse, trailerHandover, resolveJob,
                            previewLookupLock, previewSources, playSources, followTarget, previewHandoffRef,
                            followIsTrailer, detailPos, castOpen, detailClipShowing, detailLoading, sheet, personView,
                            backStack, continueFocus, watchedGen, watchedEntries, reminders, navFocused, detailResume,
                            screen, pos, comingDates, navIndex, profileMenuOpen, profileMenuIndex, personPos,
                            searchZone, searchGrid, searchPeopleFound.value, searchLeftFrom, kbReturnPos, vaultSelectedService, vaultServices,
                            vaultItems, skimming, onExit, kids, activeTabId, homeFilter, openCategory,
                            isDetailReminded, myListEntries, trailerKeys, detailTakenOver, episodesFor, detailNotice,
                            personLoading, activePreview, trailerFilm, guessedPreviewStarts, remindedKeys, homeNotice,
                            previewHandoff, home, mysteryMusic, mysteryJob, categoryReturnPos, vaultMediaType,
                            voiceMicPermission, voiceListening, voiceGen, voiceRecognizer, voicePartial, voiceUsePopup,
                            voiceLauncher, searchFilter, jumpToResults, query, backResumesHeld, categoryShelves,
                        )(event)
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The page colour is chosen in order: a custom background or the Weed theme both
                // use the palette background, and otherwise the premiumNetflix flag chooses
                // between two fixed colours. The loading scrim further down repeats this same
                // chain, so the two must be changed together to keep matching.
                val pageBg = if (Tv2.custom.hasCustomBackground) Tv2.palette.bg
                else if (Tv2.isWeed()) Tv2.palette.bg
                else if (Tv2.premiumNetflix) Color(0xFF141414) else Color(0xFF080706)
                // The background Box is composed first so that every later child draws over it.
                Box(Modifier.fillMaxSize().background(pageBg))
                // When PremiumLook.emerald is set, WeedSmoke draws over the plain background and
                // under all content.
                if (PremiumLook.emerald) WeedSmoke(Modifier.fillMaxSize(), 5, 20000, 0.07f)

                // The Kids hero backdrop sits behind the page.
                if (kidsHeroRow != null) {
                    // This layer is only composed when a Kids hero row exists, and it sits under
                    // the browse rows and the chrome.
                    KidsHeroBackdrop(kidsBackdrop)
                }

                // Browse rows and the billboard, clear of the top bar.
                if (screen.value == "home") {
                    // The 120 dp top padding keeps the browse rows below the tab chrome. The
                    // chrome Column is composed later, so it draws above this box.
                    Box(Modifier.fillMaxSize().padding(top = 120.dp), contentAlignment = Alignment.TopStart) {
                        // progress is remembered with the entries list as its key, so
                        // odProgressById reruns only when continueEntries holds a new list
                        // instance, not on every recomposition.
                        val entries = continueEntries.value
                        val progress = remember(entries) { odProgressById(continueEntries.value) }
                        // A single lambda instance is remembered for the whole composition. It
                        // reads resolvePreviewRef at call time, so a resolver stored in the ref
                        // later is still the one used, and PremiumBrowse gets a stable lambda.
                        val resolvePreview: suspend (OdPreviewTarget) -> Any? = remember {
                            { target -> resolvePreviewRef.value(target) }
                        }
                        // The hand-off stores the preview key and player as a pair in
                        // previewHandoff. That pair then selects the Film ready chip key and turns
                        // the full loading scrim into a corner spinner.
                        val handOff: (String, Any) -> Unit = remember {
                            { previewKey, player -> previewHandoff.value = previewKey to player }
                        }
                        // The loading flag is true while home, a category or the billboard is
                        // still pending. Browse only counts as focused when the tab rail is not
                        // focused and no title page is open. homeColMemory.toMap() passes a
                        // read-only copy, so browse cannot change the column memory the key
                        // handler keeps.
                        PremiumBrowse(
                            browseRows,
                            homeLoading.value || categoryLoading.value || billboardPending,
                            pos.value,
                            !navFocused.value && detailItem.value == null,
                            backdrops,
                            activePreview,
                            previewSettings.value.previewSound,
                            resolvePreview,
                            handOff,
                            previewSettings.value.hoverPreviews,
                            openCategory.value?.name,
                            progress,
                            homeColMemory.toMap(),
                            mystery.value,
                            mysteryPosters,
                            kidsHeroRow != null,
                            remindedKeys,
                            skimming.value,
                        )
                    }
                }

                // The Column puts the tab chrome on top and gives the rest of the height to the
                // active tab's screen.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                    // Selecting a tab is delegated to selectOnDemandTab with the holders it
                    // resets. The second callback opens the profile menu.
                    OdChrome(
                        activeTabId.value, navFocused.value, navIndex.value, memberName,
                        { tabId: String ->
                            selectOnDemandTab(
                                tabId, homeColMemory, kids, profileMenuOpen, activeTabId, screen, homeFilter,
                                vaultSelectedService, openCategory, navFocused, navIndex, pos, searchZone,
                            )
                        },
                        tabs, kids.value,
                        {
                            // These four writes set exactly the state that the later check
                            // requires before OdProfileMenu is drawn: nav focused, navIndex of -1
                            // and the menu open. The menu also starts on its first entry. Changing
                            // any one of them here means changing that check too.
                            profileMenuOpen.value = true
                            navFocused.value = true
                            navIndex.value = -1
                            profileMenuIndex.value = 0
                        },
                    )
                    // weight(1f) gives this Box all the height left under the chrome.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Only the vault and search screens draw in this slot. Home is drawn
                        // earlier behind the chrome, so "home" and any other value draw nothing
                        // here.
                        when (screen.value) {
                            "vault" -> OdVaultScreen(
                                vaultServices.value, vaultServicesLoading.value, vaultSelectedService.value,
                                vaultMediaType.value, vaultItems.value, vaultItemsLoading.value,
                                vaultLoadingMore.value, vaultHasMore.value, pos.value, navFocused.value,
                                {
                                    // The vault screen calls this when it wants the next page.
                                    // loadMoreVault uses the page, has-more and loading-more
                                    // holders to track the paging and appends results to
                                    // vaultItems.
                                    loadMoreVault(
                                        scope, vaultSelectedService, vaultLoadingMore, vaultHasMore, vaultPage,
                                        vaultMediaType, vaultItems,
                                    )
                                },
                            )
                            "home" -> Unit
                            "search" -> OdSearchScreen(
                                query.value, searchGrid, searchSuggestions,
                                { pos.value = GridPos(0, 0) },
                                searchZone.value, navFocused.value, searchLoading.value, activePreview,
                                previewSettings.value.previewSound,
                                { target: OdPreviewTarget ->
                                    resolveTrailerPreview(
                                        target, trailerKeys, trailerTargets, filmWarm, scope, guessedPreviewStarts,
                                        trailerAnswers, trailerHq, trailerFilm, context, userId, memberName,
                                        filmHeads, previewLookupLock, previewSources, previewStarts,
                                    )
                                },
                                voiceListening.value, voicePartial.value, pos.value, searchPeopleFound.value,
                            )
                            else -> Unit
                        }
                    }
                }

                // Detail overlays the current screen, so the page under it is still there when it closes.
                val detail = detailItem.value
                // The title page is composed over whatever tab screen is below, so that screen
                // keeps its state while the page is open.
                if (detail != null) {
                    // getOrNull returns null when the focused row index is outside detailRows,
                    // which leaves onEpisodeRows false instead of throwing.
                    val focusedRow = detailRows.getOrNull(detailPos.value.row)
                    // Focus on the seasons, episodes or similar rows stops the page's hover
                    // preview.
                    val onEpisodeRows = focusedRow is OdDetailRow.Seasons || focusedRow is OdDetailRow.Episodes ||
                        focusedRow is OdDetailRow.Similar
                    // The preview runs only when hover previews are on, no person sheet is open,
                    // nothing is held and focus is off the episode rows. The page must also not be
                    // paused under its "mediaType:tmdbId" key, for example "tv:42". Resolving
                    // blocks it only while the intro is also active.
                    val detailPreview = if (previewSettings.value.hoverPreviews &&
                        (!resolving.value || !premiumIntro.active) &&
                        personView.value == null && !onEpisodeRows && held.value == null &&
                        pausedPage.value != detail.mediaType + ":" + detail.tmdbId
                    ) {
                        // The preview key uses the form "detail:mediaType:tmdbId", the same form
                        // the Film ready chip builds for the detail clip. A series with no resume
                        // entry starts at season 1, episode 1, position 0. A movie gets null
                        // season and episode.
                        OdPreviewTarget(
                            "detail:" + detail.mediaType + ":" + detail.tmdbId,
                            detail.tmdbId,
                            detail.mediaType,
                            detailResume?.season ?: if (detail.mediaType == "tv") 1 else null,
                            detailResume?.episode ?: if (detail.mediaType == "tv") 1 else null,
                            detail.title,
                            detail.year,
                            detail.overview,
                            detail.posterPath,
                            detail.backdropPath,
                            detailResume?.positionMs ?: 0L,
                            detail.inCinemas,
                        )
                    } else null
                    // This pair uses the same resume-or-1 rule as the preview target and is null
                    // for movies. Because it is a key of the produceState below, moving to another
                    // resume episode reloads the clips.
                    val seasonEpisode = if (detail.mediaType == "tv") {
                        (detailResume?.season ?: 1) to (detailResume?.episode ?: 1)
                    } else null
                    // The clip list starts empty. The producer restarts whenever the title id,
                    // media type or season-episode pair changes, and each finished load replaces
                    // the value.
                    val detailClips by produceState(emptyList<OdTrailer>(), detail.tmdbId, detail.mediaType, seasonEpisode) {
                        value = loadDetailClips(detail, seasonEpisode, context)
                    }
                    // Watched is only worked out for non-series titles, by matching with null
                    // season and episode. Series progress is handled per episode from the
                    // watchedEntries list passed on.
                    val watched = detail.mediaType != "tv" && watchedEntries.value.any {
                        OdFocus.matches(it, detail.tmdbId, detail.mediaType, null, null)
                    }
                    // The page shows as busy while a play request resolves or a hand-off is
                    // running. Progress is recomputed from continueShown on every recomposition
                    // here, unlike the remembered home progress. The clip-showing callback writes
                    // detailClipShowing, which the Film ready chip reads.
                    PremiumTitlePage(
                        detail,
                        detailLoading.value,
                        resolving.value || handingOver,
                        resolveError.value,
                        detailRows,
                        detailPos.value,
                        detailResume,
                        isDetailSaved,
                        watched,
                        isDetailReminded,
                        selectedSeason.value,
                        episodesLoading.value,
                        watchedEntries.value,
                        continueShown,
                        odProgressById(continueShown),
                        detailChromeHidden.value,
                        detailPreview,
                        previewSettings.value.previewSound,
                        { target: OdPreviewTarget ->
                            resolveTrailerPreview(
                                target, trailerKeys, trailerTargets, filmWarm, scope, guessedPreviewStarts,
                                trailerAnswers, trailerHq, trailerFilm, context, userId, memberName,
                                filmHeads, previewLookupLock, previewSources, previewStarts,
                            )
                        },
                        { showing: Boolean -> detailClipShowing.value = showing },
                        subtitlePanel.value,
                        detailNotice.value?.first,
                        detailClips,
                    )
                    // The episodes page is composed after the title page, so it draws over it
                    // while episodesPage is set.
                    if (episodesPage.value) {
                        // Seasons with zero episodes are dropped so they never appear as tabs.
                        val seasons = (detail.seasons ?: emptyList()).filter { it.episodeCount > 0 }
                        // The index is searched in the same filtered list. A missing season gives
                        // -1, which is raised to 0. For example, seasons 0 (0 episodes), 1 and 2
                        // with season 2 selected filter to [1, 2] and give index 1. Selecting
                        // season 5 gives 0.
                        val seasonIndex = (detail.seasons ?: emptyList()).filter { it.episodeCount > 0 }
                            .indexOfFirst { it.seasonNumber == selectedSeason.value }
                            .coerceAtLeast(0)
                        // Episodes are shown only when episodesFor equals the current title and
                        // selected season. Otherwise an empty list is passed and loading is forced
                        // on, so one season's list never shows under another. For example,
                        // episodesFor of (42, 1) with season 2 selected shows an empty list and
                        // the loading state.
                        PremiumEpisodesPage(
                            detail,
                            seasons,
                            seasonIndex,
                            if (episodesFor.value == (detail.tmdbId to selectedSeason.value)) episodes.value else emptyList(),
                            episodesLoading.value || episodesFor.value != (detail.tmdbId to selectedSeason.value),
                            episodesError.value,
                            ebPane.value,
                            ebEpisode.value,
                            selectedSeason.value,
                            watchedEntries.value,
                            continueShown,
                            detail.logoPath,
                        )
                    }
                }

                // The person sheet is composed after the title page, so it covers it while
                // personView is set.
                val person = personView.value
                if (person != null) {
                    OdPersonSheet(person, personLoading.value, personRows, personPos.value)
                }

                // The action sheet comes next and draws above both the person sheet and the title
                // page.
                val openSheet = sheet.value
                if (openSheet != null) {
                    OdActionSheet(openSheet)
                }

                // Settings take focus and keys while open, as home's SettingsHost hosts them.
                AnimatedVisibility(visible = premiumSettings.isOpen, enter = fadeIn(tween(160)), exit = fadeOut(tween(120))) {
                    // The overlay fades in over 160 ms and out over 120 ms, and while it is open
                    // the blocked flag keeps the root from reclaiming focus.
                    AdvancedSettingsOverlay(premiumSettings, true)
                }
                // When settings close, the root asks for focus again straight away. The general
                // reclaim effect also reacts to blocked turning false.
                LaunchedEffect(premiumSettings.isOpen) {
                    if (!premiumSettings.isOpen) runCatching { rootFocus.requestFocus() }
                }

                // The profile menu draws only in the state the profile callback sets up, and never
                // while a title page is open.
                if (navFocused.value && navIndex.value == -1 && profileMenuOpen.value && detailItem.value == null) {
                    OdProfileMenu(
                        profileMenuIndex.value,
                        Modifier.align(Alignment.TopStart).padding(start = 84.dp, top = 102.dp),
                        memberName,
                        kids.value,
                    )
                }

                // Now-in-cinemas card under the tab rail.
                AnimatedVisibility(
                    visible = outNowBanner.value != null && detailItem.value == null && sheet.value == null,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 132.dp),
                    enter = fadeIn(tween(250)), exit = fadeOut(tween(500))
                ) {
                    // During the fade-out outNowBanner can already be null, so the early return
                    // draws nothing instead of failing. The pair's first value is the headline
                    // title and the second is the supporting line.
                    val (live, soon) = outNowBanner.value ?: return@AnimatedVisibility
                    // A fixed 760 dp row with the rail shape, a surface fill and a border in the
                    // chip colour at 60% alpha.
                    Row(Modifier.width(760.dp).background(Tv2.palette.surface2, Tv2.shape.rail)
                        .border(1.dp, Tv2.palette.chipOn.copy(alpha = 0.6f), Tv2.shape.rail)
                        .padding(horizontal = 26.dp, vertical = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.Text("NOW IN CINEMAS",
                            style = Tv2.type.overline, color = Tv2.palette.chipOn)
                        Spacer(Modifier.width(26.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The title is kept to one line. The second text allows two lines and
                            // ends with an ellipsis.
                            Text(live, style = Tv2.type.itemTitle, color = Tv2.palette.text, maxLines = 1)
                            Text(soon, style = Tv2.type.metaChip, color = Tv2.palette.textSub, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Notices show at the bottom only when no title page or sheet covers the screen.
                // The let call draws nothing once the value is cleared during the 400 ms fade-out.
                AnimatedVisibility(
                    visible = homeNotice.value != null && detailItem.value == null && sheet.value == null,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 64.dp),
                    enter = fadeIn(tween(200)), exit = fadeOut(tween(400))
                ) {
                    homeNotice.value?.let { notice ->
                        Text(notice, color = creamBright, fontFamily = PremiumType.mono)
                    }
                }

                // "Film ready" chip for the preview that is handing off, or the detail clip on screen.
                val chipKey = previewHandoff.value?.first
                    ?: detailItem.value?.takeIf { detailClipShowing.value }
                        ?.let { "detail:" + it.mediaType + ":" + it.tmdbId }
                // The chip key comes from a running hand-off first, and otherwise from the open
                // title page while its clip shows. The chip appears only for a known trailer key
                // with a film entry in filmHeads, and never while a play request resolves or a
                // hand-off runs.
                if (chipKey != null && chipKey in trailerKeys && filmHeads.containsKey(chipKey) && !handingOver && !resolving.value) {
                    // filmHeads is indexed with the key just checked by containsKey, so the entry
                    // was present at the time of the check.
                    OdFilmReadyChip(
                        filmHeads[chipKey],
                        Modifier.align(Alignment.BottomEnd).padding(end = 56.dp, bottom = 48.dp),
                    )
                }

                // A backArmedAt of zero means the first Back has not been pressed. Any other value
                // keeps this prompt on screen until the key handler resets it.
                if (backArmedAt.value != 0L) Text(
                    "Press Back again to leave Premium",
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp)
                        .background(maroon.copy(alpha = 0.92f))
                        .border(1.dp, gold.copy(alpha = 0.6f))
                        .padding(horizontal = 36.dp, vertical = 16.dp),
                    color = creamBright,
                    fontSize = 16.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 2.sp,
                )

                // While a resume pulse runs, a play request that is resolving or handing off shows
                // a plain centred spinner with a 300 ms fade each way.
                AnimatedVisibility(
                    visible = resumePulse.value && (resolving.value || handingOver),
                    enter = fadeIn(tween(300)),
                    exit = fadeOut(tween(300)),
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                // Loading cover while a play request resolves with no page on screen.
                if ((resolving.value || handingOver) && detailItem.value == null && !resumePulse.value) {
                    // Without a preview hand-off or a trailer handover, a dimmed full-screen cover
                    // hides the page while resolving. Otherwise only a small spinner is drawn in
                    // the bottom-right corner, so the preview already playing stays visible.
                    if (previewHandoff.value == null && !trailerHandover.value) {
                        // This chain must match the page background chain above. It is drawn here
                        // at 55% alpha as the scrim colour.
                        val scrimBg = if (Tv2.custom.hasCustomBackground) Tv2.palette.bg
                        else if (Tv2.isWeed()) Tv2.palette.bg
                        else if (Tv2.premiumNetflix) Color(0xFF141414) else Color(0xFF080706)
                        Box(
                            Modifier.fillMaxSize().background(scrimBg.copy(alpha = 0.55f)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner uses the theme accent when PremiumLook.accentThemed is
                            // set, and a fixed colour otherwise. The corner spinner below uses the
                            // same rule.
                            CircularProgressIndicator(
                                color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B)
                            )
                        }
                    } else {
                        // A preview is already on screen, so only a corner spinner rides over it.
                        CircularProgressIndicator(
                            Modifier.align(Alignment.BottomEnd).padding(56.dp).size(44.dp),
                            color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
                        )
                    }
                }

                // Profile swap between Kids and the regular profile.
                val kidsTarget = kidsSwitch.value
                // A non-null kidsSwitch value is the profile being switched to. The curtain stays
                // composed until the last callback clears it.
                if (kidsTarget != null) {
                    // key(kidsTarget) builds a fresh overlay, with fresh remembered state,
                    // whenever the target value changes.
                    key(kidsTarget) {
                        // The curtain stays up until the switched profile's home has loaded. The
                        // second callback performs the profile switch and resets the screen state
                        // passed to it (it marks home as loading). The last clears the request and
                        // hands focus back to the root.
                        KidsSwitchOverlay(
                            kidsTarget,
                            { !homeLoading.value },
                            {
                                // switchKidsProfile receives the holders it must reset, including
                                // the player, resolve, search, sheet and home state, so that the
                                // switched profile starts clean.
                                switchKidsProfile(
                                    kidsTarget, context, userId, mysteryJob, mystery, noFinalSave, held, playerGen,
                                    lettingGo, playing, playerReady, overlayGone, followLoaded, scope, mutationGate,
                                    continueGen, continueEntries, resolveJob, resolving, sheet, personView, detailItem,
                                    backStack, resolveError, openCategory, categoryShelves, voiceGen, voiceRecognizer,
                                    voiceListening, voicePartial, query, searchResults, searchFilter, billboardPicks,
                                    recRails, similarItems, home, homeLoading, kids, homeColMemory, profileMenuOpen,
                                    activeTabId, screen, homeFilter, vaultSelectedService, navFocused, navIndex, pos,
                                    searchZone,
                                )
                            },
                            {
                                // Clearing kidsSwitch removes the overlay on the next
                                // recomposition. Root focus is then requested again so the key
                                // handler gets keys at once.
                                kidsSwitch.value = null
                                runCatching { rootFocus.requestFocus() }
                            },
                        )
                    }
                }
            }
        }
    }

}
