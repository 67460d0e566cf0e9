package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.Tv2PlayerStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * The MELNERIX Premium screen. It holds every piece of the screen's state, starts the loaders (the
 * home feed, the billboard pick, the genre categories, the cinemas feed), builds the rows the
 * active tab shows, applies the launch extras ([openTab], [openTitle] with [openPlay]) once, and
 * hands it all to [OnDemandScreenContent], whose one key handler drives the page. Back closes an
 * open page first, returns to the home tab from another tab, and leaves ([onClose]) only when
 * pressed twice on home.
 */
@Composable
fun OnDemandScreen(
    onClose: () -> Unit,
    openTitle: OdItem?,
    openPlay: Boolean,
    openPlaySeason: Int?,
    openPlayEpisode: Int?,
    openPlayFromMs: Long,
    openTab: String?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The signed-in account, as the sign-in stored it.
    val account = remember { context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE) }
    val userId = remember { account.getString("user_id", null) ?: "" }
    val memberName = remember { account.getString("name", null) ?: "" }
    val serverUrl = remember { account.getString("server_url", null) ?: "" }

    val premiumSettings = remember { AdvancedSettingsState(context, serverUrl, memberName, userId, premium = true) }
    val premiumIntro = remember { OdIntroState() }
    val rootFocus = remember { FocusRequester() }
    val wakeKey = remember { arrayOfNulls<Key>(1) }
    val noFinalSave = remember { IntArray(1) }
    val mutationGate = remember { OdMutationGate() }
    val continueGen = remember { OdGen() }
    val watchedGen = remember { OdGen() }
    val previewSources = remember { HashMap<String, OdStreamSource>() }
    val playSources = remember { HashMap<String, OdStreamSource>() }
    val previewLookupLock = remember { Mutex() }
    val previewHandoffRef = remember { arrayOfNulls<Pair<String, Any>>(1) }
    val detailKind = remember { arrayOfNulls<Any>(1) }
    val detailColMemory = remember { HashMap<Int, Int>() }
    val personColMemory = remember { HashMap<Int, Int>() }
    val homeColMemory = remember { HashMap<Int, Int>() }
    val okLongPressed = remember { BooleanArray(1) }
    val lastStepAt = remember { LongArray(1) }
    val trailerFilm = remember { ConcurrentHashMap<String, OdIdentity>() }
    val trailerAnswers = remember { ConcurrentHashMap<String, OdTrailer?>() }
    val trailerTargets = remember { ConcurrentHashMap<String, OdPreviewTarget>() }
    val filmWarm = remember { arrayOfNulls<Job>(1) }
    val filmHeads = remember { mutableStateMapOf<String, OdIdentity>() }
    // Keys whose preview is a trailer, and those whose start was guessed (ResolvePreview).
    val trailerKeys = remember { java.util.Collections.synchronizedSet(HashSet<String>()) }
    val guessedPreviewStarts = remember { java.util.Collections.synchronizedSet(HashSet<String>()) }
    val mysteryMusic = remember { OdMysteryMusic(context) }
    androidx.compose.runtime.DisposableEffect(mysteryMusic) { PremiumClipDispose(11, mysteryMusic) }
    val voiceGen = remember { IntArray(1) }
    val voiceRecognizer = remember { arrayOfNulls<SpeechRecognizer>(1) }
    val previewStarts = remember { context.getSharedPreferences("od_preview_starts", Context.MODE_PRIVATE) }

    val kids = remember {
        mutableStateOf(context.getSharedPreferences("od_kids", Context.MODE_PRIVATE).getBoolean("kids_" + userId.ifEmpty { "guest" }, false))
    }
    val held = remember { mutableStateOf<OdWatchEntry?>(null) }
    val kidsSwitch = remember { mutableStateOf<Boolean?>(null) }
    val mystery = remember { mutableStateOf<OdMystery?>(null) }
    val detailItem = remember { mutableStateOf<OdDetail?>(null) }
    val detailInteraction = remember { mutableStateOf(0L) }
    val detailChromeHidden = remember { mutableStateOf(false) }
    val subtitlePanel = remember { mutableStateOf<Int?>(null) }
    val episodesPage = remember { mutableStateOf(false) }
    val selectedSeason = remember { mutableStateOf(1) }
    val ebPane = remember { mutableStateOf(0) }
    val ebEpisode = remember { mutableStateOf(0) }
    val ebTargetEpisode = remember { mutableStateOf<Int?>(null) }
    val episodes = remember { mutableStateOf<List<OdEpisode>>(emptyList()) }
    val playing = remember { mutableStateOf<OdPlaying?>(null) }
    val playerGen = remember { mutableIntStateOf(0) }
    val lettingGo = remember { mutableStateOf(false) }
    val playerReady = remember { mutableStateOf(false) }
    val overlayGone = remember { mutableStateOf(false) }
    val followLoaded = remember { mutableStateOf(false) }
    val continueEntries = remember { mutableStateOf<List<OdWatchEntry>>(emptyList()) }
    val resolving = remember { mutableStateOf(false) }
    val resolveError = remember { mutableStateOf<String?>(null) }
    val resumePulse = remember { mutableStateOf(false) }
    val trailerHandover = remember { mutableStateOf(false) }
    val resolveJob = remember { mutableStateOf<Job?>(null) }
    val followTarget = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val followIsTrailer = remember { mutableStateOf(false) }
    val detailPos = remember { mutableStateOf(GridPos(0, 0)) }
    val castOpen = remember { mutableStateOf(false) }
    val detailClipShowing = remember { mutableStateOf(false) }
    val detailLoading = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf<OdSheet?>(null) }
    val personView = remember { mutableStateOf<OdPerson?>(null) }
    val backStack = remember { mutableStateOf<List<Pair<OdDetail?, List<OdEpisode>?>>>(emptyList()) }
    val continueFocus = remember { mutableStateOf<Int?>(null) }
    val watchedEntries = remember { mutableStateOf<List<OdWatchedEntry>>(emptyList()) }
    val reminders = remember { mutableStateOf<List<OdReminder>>(emptyList()) }
    val navFocused = remember { mutableStateOf(false) }
    val screen = remember { mutableStateOf(OD_HOME_TAB.screen) }
    val pos = remember { mutableStateOf(GridPos(0, 0)) }
    val comingDates = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val navIndex = remember { mutableStateOf(OD_TABS.indexOf(OD_HOME_TAB)) }
    val profileMenuOpen = remember { mutableStateOf(false) }
    val profileMenuIndex = remember { mutableStateOf(0) }
    val personPos = remember { mutableStateOf(GridPos(0, 0)) }
    val searchZone = remember { mutableStateOf(0) }
    val searchLeftFrom = remember { mutableStateOf(0) }
    val kbReturnPos = remember { mutableStateOf(GridPos(0, 0)) }
    val vaultSelectedService = remember { mutableStateOf<CatalogService?>(null) }
    val vaultServices = remember { mutableStateOf<List<CatalogService>>(emptyList()) }
    val vaultItems = remember { mutableStateOf<List<OdItem>>(emptyList()) }
    val skimming = remember { mutableStateOf(false) }
    val activeTabId = remember { mutableStateOf(OD_HOME_TAB.id) }
    val homeFilter = remember { mutableStateOf(OD_HOME_TAB.filter) }
    val openCategory = remember { mutableStateOf<OdCategory?>(null) }
    val myListEntries = remember { mutableStateOf<List<OdWatchEntry>>(emptyList()) }
    val detailTakenOver = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val episodesFor = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val detailNotice = remember { mutableStateOf<Pair<String, Any>?>(null) }
    val personLoading = remember { mutableStateOf(false) }
    val homeNotice = remember { mutableStateOf<String?>(null) }
    val previewHandoff = remember { mutableStateOf<Pair<String, Any>?>(null) }
    val home = remember { mutableStateOf<OdHome?>(null) }
    val mysteryJob = remember { mutableStateOf<Job?>(null) }
    // The mystery music plays while the pick shuffles and lands (when the Kids mystery music setting
    // is on), ducked under a playing preview; the pick's end fades it out.
    val mysteryOpen = mystery.value != null && Tv2PlayerStore.load(context, userId).kidsMysteryMusic
    LaunchedEffect(mysteryOpen) {
        duckMusic(mysteryMusic, previewHandoff.value?.second as? androidx.media3.common.Player, mysteryOpen)
    }
    val categoryReturnPos = remember { mutableStateOf<GridPos?>(null) }
    val vaultMediaType = remember { mutableStateOf("movie") }
    val voiceListening = remember { mutableStateOf(false) }
    val voicePartial = remember { mutableStateOf<String?>(null) }
    val voiceUsePopup = remember { mutableStateOf(false) }
    val searchFilter = remember { mutableStateOf<String?>(null) }
    val jumpToResults = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val backResumesHeld = remember { mutableStateOf(false) }
    val categoryShelves = remember { mutableStateOf<List<OdShelf>?>(null) }
    val homeLoading = remember { mutableStateOf(true) }
    val categoryLoading = remember { mutableStateOf(false) }
    val previewSettings = remember { mutableStateOf(Tv2PlayerStore.load(context, userId)) }
    val searchLoading = remember { mutableStateOf(false) }
    val vaultServicesLoading = remember { mutableStateOf(false) }
    val vaultItemsLoading = remember { mutableStateOf(false) }
    val vaultLoadingMore = remember { mutableStateOf(false) }
    val vaultHasMore = remember { mutableStateOf(true) }
    val vaultPage = remember { mutableStateOf(1) }
    val pausedPage = remember { mutableStateOf<String?>(null) }
    val episodesLoading = remember { mutableStateOf(false) }
    val episodesError = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val outNowBanner = remember { mutableStateOf<Pair<String, String>?>(null) }
    val backArmedAt = remember { mutableStateOf(0L) }
    val searchResults = remember { mutableStateOf<List<OdItem>>(emptyList()) }
    val billboardPicks = remember { mutableStateOf<Map<String, OdBillboardPick>>(emptyMap()) }
    val recRails = remember { mutableStateOf<List<OdShelf>>(emptyList()) }
    val similarItems = remember { mutableStateOf<List<OdItem>>(emptyList()) }
    val billboardPending = remember { mutableStateOf(true) }
    val categories = remember { mutableStateOf<List<OdCategory>>(emptyList()) }
    val cinemasHome = remember { mutableStateOf<OdHome?>(null) }
    // A home tile's hover preview: its trailer or its film's clip, as the title page's clip finds it.
    val resolvePreviewRef = remember {
        mutableStateOf<suspend (OdPreviewTarget) -> Any?>({ target ->
            resolveTrailerPreview(target, trailerKeys, trailerTargets, filmWarm, scope, guessedPreviewStarts, trailerAnswers,
                OdFocus.trailers4k(context), trailerFilm, context, userId, memberName, filmHeads, previewLookupLock,
                previewSources, previewStarts)
        })
    }
    val activePreview = remember { mutableStateOf<OdPreviewTarget?>(null) }
    val searchPeopleFound = remember { mutableStateOf<List<OdSearchPerson>>(emptyList()) }
    val searchAnchor = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val outNowItems = remember { mutableStateOf<List<OdItem>>(emptyList()) }
    val exitCurtain = remember { androidx.compose.animation.core.Animatable(0f) }
    val overlayAlpha = remember { androidx.compose.animation.core.Animatable(0f) }
    val leavingPlayer = remember { mutableStateOf(false) }
    val focusDetailRow = remember { mutableStateOf(0) }
    val holding = remember { mutableStateOf(false) }

    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The recogniser's popup hands back its best match as the search query.
        val spoken = result.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        voiceListening.value = false
        if (!spoken.isNullOrBlank()) voiceHeard(searchFilter, jumpToResults, query, spoken)
    }
    val voiceMicPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Without the microphone the system popup is used instead of listening in the app.
        voiceUsePopup.value = !granted
        if (granted) voiceInApp(context, voiceGen, voiceRecognizer, searchFilter, query, voiceListening, voiceUsePopup,
            voicePartial, jumpToResults, voiceLauncher)
        else voicePopup(voiceLauncher, context)
    }

    // The home feed (again whenever the profile switches between Kids and the regular one).
    LaunchedEffect(kids.value) { HomeLoader(userId, homeLoading, kids, home).run() }
    // Continue Watching, My List, reminders and Watched, refreshed every 30 s while the screen is started.
    val pollLifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        pollOnDemand(pollLifecycle, userId, mutationGate, continueGen, context, watchedGen, continueEntries,
            myListEntries, reminders, watchedEntries)
    }
    // What another device changes (history, My List, watched) as the group-watch socket pushes it.
    LaunchedEffect(Unit) {
        GroupWatchClient.sync.collect(WatchSyncCollector(continueGen, context, userId, watchedGen, continueEntries,
            myListEntries, watchedEntries))
    }
    // The billboard pick for the active filter, kept per filter (a profile switch clears them); a
    // failure leaves the home without one.
    val billboardType = homeFilter.value?.takeIf { it != "cinemas" }
    LaunchedEffect(kids.value, billboardType, billboardPicks.value.isEmpty()) {
        if (billboardPicks.value.containsKey(billboardType ?: "")) return@LaunchedEffect
        billboardPending.value = true
        runCatching { OnDemandClient.billboard(userId, billboardType, kids.value) }.getOrNull()
            ?.let { billboardPicks.value = billboardPicks.value + ((billboardType ?: "") to it) }
        billboardPending.value = false
    }
    // The genre categories, movie and TV genres merged (TileWatchCoroutine kind 8).
    LaunchedEffect(Unit) {
        val fetch: suspend (String) -> List<CatalogGenre> = { type -> loadGenres(type) }
        @Suppress("UNCHECKED_CAST")
        categories.value = runCatching { TileWatchCoroutine(fetch, 8).invoke(this) as List<OdCategory> }
            .getOrDefault(emptyList())
    }
    LaunchedEffect(homeFilter.value) { loadCinemasHome(homeFilter, cinemasHome) }
    // An open genre category's own shelves, for the tab's media type.
    LaunchedEffect(openCategory.value, kids.value) {
        val category = openCategory.value ?: return@LaunchedEffect
        categoryLoading.value = true
        categoryShelves.value = runCatching {
            OnDemandClient.category(category, homeFilter.value?.takeIf { it == "tv" || it == "movie" }, kids.value)
        }.getOrDefault(emptyList())
        categoryLoading.value = false
    }
    // Search as the query changes (debounced inside).
    LaunchedEffect(query.value, kids.value) {
        runOnDemandSearch(searchResults.value, query, searchResults, searchPeopleFound, searchLoading, kids, home,
            cinemasHome, recRails, outNowItems, searchZone, pos, searchAnchor, jumpToResults, kbReturnPos)
    }
    // The vault: the user's services when the tab opens, the chosen service's first page.
    LaunchedEffect(screen.value) {
        if (screen.value == "vault" && vaultServices.value.isEmpty()) {
            vaultServicesLoading.value = true
            loadServices(vaultServices, vaultServicesLoading)
        }
    }
    LaunchedEffect(vaultSelectedService.value, vaultMediaType.value) {
        loadServiceItems(vaultSelectedService, vaultItems, vaultItemsLoading, vaultPage, vaultHasMore, vaultMediaType)
    }
    // Leaving the screen stops any voice listening.
    androidx.compose.runtime.DisposableEffect(Unit) { onDisposeVoice(voiceGen, voiceRecognizer, voiceListening, voicePartial) }
    // A player parked on its page is let go after five minutes.
    LaunchedEffect(held.value) {
        runOnDemandWatchRelease(held, noFinalSave, playerGen, lettingGo, playing, playerReady, overlayGone, followLoaded,
            scope, mutationGate, continueGen, context, userId, continueEntries)
    }
    // The launch extras: a tab to open, and a title to open or play.
    LaunchedEffect(Unit) {
        OnDemandScreenOpenPlayback(openTab, openTitle, openPlay, openPlaySeason, openPlayEpisode, openPlayFromMs,
            homeColMemory, kids, profileMenuOpen, activeTabId, screen, homeFilter, vaultSelectedService, openCategory,
            navFocused, navIndex, pos, searchZone, context, userId, memberName, premiumIntro, scope, noFinalSave, held,
            playerGen, lettingGo, playing, playerReady, overlayGone, followLoaded, mutationGate, continueGen,
            continueEntries, resolving, resolveError, resumePulse, trailerHandover, resolveJob, detailItem,
            previewLookupLock, previewSources, playSources, followTarget, previewHandoffRef, followIsTrailer, detailKind,
            detailColMemory, detailPos, castOpen, subtitlePanel, detailChromeHidden, detailClipShowing, selectedSeason,
            detailLoading,
        ).invoke(this)
        if (!openPlay) {
            runOnDemandDetailOpen(openTitle, detailKind, detailColMemory, scope, detailItem, detailPos, castOpen,
                subtitlePanel, detailChromeHidden, detailClipShowing, selectedSeason, resolveError, detailLoading)
        }
    }
    // The "Press Back again" hint clears after the double-press window.
    LaunchedEffect(backArmedAt.value) {
        if (backArmedAt.value != 0L) { delay(2500L); backArmedAt.value = 0L }
    }

    // The posters the Kids hero warms for the mystery pick, worked out again only when the feed changes.
    val mysteryPosters = remember(home.value) { odMysteryPool(home.value).mapNotNull { odPosterUrl(it.posterPath) } }
    val homeRows = odHomeRows(
        if (homeFilter.value == "cinemas") cinemasHome.value else home.value,
        billboardPicks.value[billboardType ?: ""], categories.value, homeFilter.value, openCategory.value, categoryShelves.value,
        continueEntries.value, myListEntries.value, kids.value,
    )
    // The hover preview: the focused home tile's, once the focus has rested on it (as
    // runOnDemandPreviewLoader lets it settle) while previews are on and nothing covers the rows,
    // from its Continue entry's saved start when it has one; meanwhile the loader warms the tiles around it.
    LaunchedEffect(pos.value, homeRows, screen.value, navFocused.value, detailItem.value, previewSettings.value.hoverPreviews) {
        activePreview.value = null
        if (!previewSettings.value.hoverPreviews || screen.value != "home" || navFocused.value || detailItem.value != null)
            return@LaunchedEffect
        launch {
            runOnDemandPreviewLoader(homeRows, homeColMemory, scope, previewSettings, screen, navFocused, detailItem, pos,
                context, previewStarts, previewLookupLock, previewSources)
        }
        delay(400)
        activePreview.value = odPreviewTarget(homeRows.getOrNull(pos.value.row), pos.value.col, continueEntries.value)
    }
    // Behind a tile previewing its trailer, the film is primed ("film ready") while the grid stays on it.
    val preloaded = remember { ConcurrentHashMap<String, Boolean>() }
    val preloadLoading = remember { mutableStateMapOf<String, Int?>() }
    LaunchedEffect(activePreview.value) {
        val target = activePreview.value ?: return@LaunchedEffect
        previewLoadEffect(context, target, previewLookupLock, previewSources, preloaded, preloadLoading, userId) {
            activePreview.value?.key?.takeIf { it in trailerKeys }
        }
    }
    // A pending Continue focus lands once the rows it points into are in.
    LaunchedEffect(homeRows, continueFocus.value) {
        OnDemandScreenHomeRows(homeRows, homeColMemory, continueFocus, screen, openCategory, homeFilter, kids,
            profileMenuOpen, activeTabId, vaultSelectedService, navFocused, navIndex, pos, searchZone).invoke(this)
    }

    // The open title page: where it resumes (the parked player, else its Continue entry), its rows.
    val detail = detailItem.value
    val detailResume = detail?.let { d ->
        held.value?.takeIf { it.tmdbId == d.tmdbId && it.mediaType == d.mediaType }
            ?: continueEntries.value.firstOrNull { it.tmdbId == d.tmdbId && it.mediaType == d.mediaType }
    }
    val detailRows = odDetailRows(detail, castOpen.value, similarItems.value)
    // The title page's clip hands over to the full film after 10 s on it (OnDemandDetailSync), the
    // film's own clip only (a trailer's key is in trailerKeys); the guard state it reads once restarts it.
    LaunchedEffect(detailClipShowing.value, detail, sheet.value, subtitlePanel.value, personView.value, resolving.value, playing.value) {
        onDemandDetailSync(trailerKeys, detailResume, detailItem, detailClipShowing, sheet, subtitlePanel, personView,
            resolving, playing, detailTakenOver, context, userId, memberName, premiumIntro, scope, noFinalSave, held,
            playerGen, lettingGo, playerReady, overlayGone, followLoaded, mutationGate, continueGen, continueEntries,
            resolveError, resumePulse, trailerHandover, resolveJob, previewLookupLock, previewSources, playSources,
            followTarget, previewHandoffRef, followIsTrailer, detailKind, detailColMemory, detailPos, castOpen,
            detailChromeHidden, selectedSeason, detailLoading)
    }
    val remindedKeys = reminders.value.map { it.item.mediaType + ":" + it.item.tmdbId }.toSet()
    // Reminded titles that came out: search knows them (/outnow), and once the page is closed the
    // "now in cinemas" banner names them (and the next one due) for 10 s, marked seen as it shows.
    val remindedOut = reminders.value.filter { it.out && !it.seen }.map { it.item.title }
    LaunchedEffect(remindedOut, detail == null) {
        outNowItems.value = runCatching { OnDemandClient.outNow(userId) }.getOrDefault(outNowItems.value)
        if (remindedOut.isNotEmpty() && detail == null) {
            val next = reminders.value.filter { !it.out }.minByOrNull { it.item.releaseDate ?: "~" }?.item
            outNowBanner.value = remindedOut.joinToString() + (if (remindedOut.size == 1) " is" else " are") + " out now" to
                (next?.let { "Next: " + it.title + (it.releaseDate?.let { d -> ", $d" } ?: "") } ?: "Open it from Premium's home")
            markBannerSeen(userId)
        }
        delay(10_000)
        outNowBanner.value = null
    }
    // Titles like the open one, for its Similar row.
    LaunchedEffect(detail?.tmdbId, detail?.mediaType) {
        similarItems.value = emptyList()
        val d = detailItem.value ?: return@LaunchedEffect
        similarItems.value = runCatching { OnDemandClient.api.recommendations(d.mediaType, d.tmdbId, kids.value) }
            .getOrDefault(emptyList())
    }
    // The selected season's episodes while the episodes page is open.
    LaunchedEffect(detail?.tmdbId, selectedSeason.value, episodesPage.value) {
        val d = detailItem.value ?: return@LaunchedEffect
        if (!episodesPage.value || d.mediaType != "tv" || episodesFor.value == (d.tmdbId to selectedSeason.value)) return@LaunchedEffect
        val season = selectedSeason.value
        episodesLoading.value = true
        episodesError.value = null
        runCatching { OnDemandClient.api.season(d.mediaType, d.tmdbId, season) }
            .onSuccess { episodes.value = it; episodesFor.value = d.tmdbId to season }
            .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; episodesError.value = (it.message ?: "Couldn't load the episodes") to season }
        episodesLoading.value = false
    }

    // Back: a page or overlay closes first, another tab returns home, and on home a second press
    // within the window leaves Premium.
    BackHandler {
        // On the page of a parked player that Back should resume, Back uncovers the player.
        if (detailItem.value != null && held.value != null && backResumesHeld.value && sheet.value == null &&
            !episodesPage.value && personView.value == null
        ) {
            backResumesHeld.value = false
            held.value = null
            return@BackHandler
        }
        // On the page itself Back goes to the top bar, from the top bar to home and then leaves;
        // whatever is open over the page closes first.
        val pageOnly = detailItem.value == null && sheet.value == null && subtitlePanel.value == null &&
            !episodesPage.value && personView.value == null && openCategory.value == null
        OnDemandActivityKtExternalSyntheticLambda11(
            pageOnly && !navFocused.value, OD_TABS, pageOnly && navFocused.value, onClose, mystery, navFocused,
            navIndex, profileMenuOpen, homeColMemory, backStack, detailItem, subtitlePanel, episodesPage, personView,
            castOpen, detailPos, categoryShelves, categoryReturnPos, mysteryJob, kids, sheet, screen,
            vaultSelectedService, pos, openCategory, activeTabId, homeFilter, searchZone, backArmedAt,
        ).invoke()
    }

    // The suggestion bar under the keyboard: the results' titles its ladder picks (its stems name no one title).
    val searchSuggestions = odSearchSuggestions(query.value, searchResults.value.map { it.title })
        .mapNotNull { label -> searchResults.value.firstOrNull { it.title == label } }
    OnDemandScreenContent(
        premiumSettings, premiumIntro, playing.value, rootFocus, wakeKey, context, continueEntries.value,
        noFinalSave, scope, mutationGate, continueGen, previewSources, previewLookupLock, playSources,
        previewHandoffRef, detailKind, detailColMemory, okLongPressed, watchedGen,
        detailRows, detailResume, homeRows, OD_TABS, odPersonRows(personView.value), personColMemory,
        searchSuggestions, searchResults.value, lastStepAt, homeColMemory, onClose, trailerKeys,
        reminders.value.any { it.item.tmdbId == detail?.tmdbId && it.item.mediaType == detail.mediaType },
        remindedKeys, activePreview.value, trailerFilm, guessedPreviewStarts, mysteryMusic, voiceGen, voiceRecognizer,
        voiceLauncher, voiceMicPermission, held, userId, memberName, kidsSwitch, mystery, detailItem,
        detailInteraction, detailChromeHidden, subtitlePanel, episodesPage, selectedSeason, ebPane, ebEpisode,
        ebTargetEpisode, episodes, playing, playerGen, lettingGo, playerReady, overlayGone, followLoaded,
        continueEntries, resolving, resolveError, resumePulse, trailerHandover, resolveJob, followTarget,
        followIsTrailer, detailPos, castOpen, detailClipShowing, detailLoading, sheet, personView, backStack,
        continueFocus, watchedEntries, reminders, navFocused, screen, pos, comingDates, navIndex, profileMenuOpen,
        profileMenuIndex, personPos, searchZone, searchLeftFrom, kbReturnPos, vaultSelectedService, vaultServices,
        vaultItems, skimming, kids, activeTabId, homeFilter, openCategory, myListEntries, detailTakenOver,
        episodesFor, detailNotice, personLoading, homeNotice, previewHandoff, home, mysteryJob, categoryReturnPos,
        vaultMediaType, voiceListening, voicePartial, voiceUsePopup, searchFilter, jumpToResults, query,
        backResumesHeld, categoryShelves, homeRows.firstNotNullOfOrNull { it as? OdRow.KidsHero }, KidsBackdrop.Cosmic,
        filmHeads, false, billboardPending.value, homeRows, emptyMap(), mysteryPosters, resolvePreviewRef, homeLoading,
        categoryLoading, previewSettings, trailerAnswers, trailerTargets, filmWarm, previewStarts, searchLoading,
        OdFocus.trailers4k(context), vaultServicesLoading, vaultItemsLoading, vaultLoadingMore, vaultHasMore, vaultPage,
        myListEntries.value.any { it.tmdbId == detail?.tmdbId && it.mediaType == detail.mediaType }, pausedPage,
        episodesLoading, episodesError, outNowBanner, backArmedAt, searchResults, billboardPicks,
        recRails, similarItems, searchPeopleFound,
    ).Content()

    // The player over the page while a title plays (kept, covered, while it is parked on its page).
    val playingNow = playing.value
    if (playingNow != null) {
        DashboardLambda53(
            playingNow, noFinalSave, scope, mutationGate, continueGen, context, premiumIntro, previewSources,
            previewLookupLock, playSources, previewHandoffRef, detailKind, detailColMemory, userId, exitCurtain,
            overlayAlpha, playerGen.intValue, resolving, resolveError, followTarget, playerReady, followIsTrailer,
            leavingPlayer, detailItem, held, playing, memberName, playerGen, lettingGo, overlayGone, followLoaded,
            continueEntries, resumePulse, trailerHandover, resolveJob, detailPos, castOpen, subtitlePanel,
            detailChromeHidden, detailClipShowing, selectedSeason, detailLoading, focusDetailRow, holding, pausedPage,
            sheet, personView, navFocused, backResumesHeld,
        )
        // The brand intro over the player; Back drops the play (CancelIntroPlay).
        OdFocus.OdPremiumIntro(premiumIntro, CancelIntroPlay(premiumIntro, resolveJob, resolving, playing))
    }
}

/**
 * The hover preview of the home tile at [col] of [row]: a shelf's, My List's or Continue's title; none elsewhere. A
 * title in [continueEntries] previews from its saved start (its episode's, keyed apart from the title's first episode).
 */
internal fun odPreviewTarget(row: OdRow?, col: Int, continueEntries: List<OdWatchEntry> = emptyList()): OdPreviewTarget? {
    val item = when (row) {
        is OdRow.Shelf -> row.shelf.items.getOrNull(col)
        is OdRow.MyList -> row.items.getOrNull(col)
        is OdRow.Continue -> row.entries.getOrNull(col)?.first
        else -> null
    } ?: return null
    val saved = continueEntries.firstOrNull { it.tmdbId == item.tmdbId && it.mediaType == item.mediaType && it.positionMs > 0L }
    val episode = saved?.season?.let { s -> saved.episode?.let { ":$s:$it" } } ?: ""
    return OdPreviewTarget("home:" + item.mediaType + ":" + item.tmdbId + episode, item.tmdbId, item.mediaType,
        saved?.season, saved?.episode, title = item.title,
        year = item.year, overview = item.overview, posterPath = item.posterPath, backdropPath = item.backdropPath,
        resumeMs = saved?.positionMs)
}

/**
 * The home rows for a feed: the billboard pick first, Continue Watching and My List, the genre categories (home without a filter),
 * then the feed's shelves with only the items of the filter's media type; an open category shows its
 * own shelves instead. Empty shelves are left out.
 */
internal fun odHomeRows(
    feed: OdHome?,
    billboard: OdBillboardPick?,
    categories: List<OdCategory>,
    filter: String?,
    openCategory: OdCategory?,
    categoryShelves: List<OdShelf>?,
    continueEntries: List<OdWatchEntry>,
    myList: List<OdWatchEntry>,
    kids: Boolean,
): List<OdRow> {
    val rows = ArrayList<OdRow>()
    val type = filter?.takeIf { it == "tv" || it == "movie" }
    if (openCategory != null) {
        categoryShelves.orEmpty().filter { it.items.isNotEmpty() }.forEach { rows.add(OdRow.Shelf(it)) }
        return rows
    }
    // Under Kids, home's hero shows (the kids feed's) head the page with the mystery tile, in the billboard's place.
    val kidsHero = feed?.hero.orEmpty().takeIf { kids && filter == null && it.isNotEmpty() }
    if (kidsHero != null) rows.add(OdRow.KidsHero(kidsHero))
    else if (billboard != null && (type == null || billboard.item.mediaType == type)) {
        rows.add(OdRow.Billboard(billboard.item, billboard.reason, billboard.meta))
    }
    // Continue Watching and My List under the billboard on home and the TV and Movies filters:
    // each entry as a tile, a Continue episode labelled "S1 E2" (the Boolean: it is an episode).
    if (filter == null || type != null) {
        fun tile(e: OdWatchEntry) = OdItem(e.tmdbId, e.mediaType, e.title, null, e.posterPath, null, "")
        val cont = continueEntries.filter { type == null || it.mediaType == type }
        if (cont.isNotEmpty()) rows.add(OdRow.Continue(cont.mapTo(ArrayList()) { e ->
            val episode = if (e.season != null && e.episode != null) "S${e.season} E${e.episode}" else null
            Triple(tile(e), episode, episode != null)
        }))
        val saved = myList.filter { type == null || it.mediaType == type }
        if (saved.isNotEmpty()) rows.add(OdRow.MyList(saved.mapTo(ArrayList()) { tile(it) }))
    }
    if (filter == null && categories.isNotEmpty()) rows.add(OdRow.Categories(categories))
    feed?.shelves.orEmpty().forEach { shelf ->
        val items = if (type == null) shelf.items else shelf.items.filter { it.mediaType == type }
        if (items.isNotEmpty()) rows.add(OdRow.Shelf(shelf.copy(items = items)))
    }
    return rows
}

/** What the Kids mystery pick shuffles through and lands on: the kids feed's hero shows and shelf titles, once each. */
internal fun odMysteryPool(feed: OdHome?): List<OdItem> =
    (feed?.hero.orEmpty() + feed?.shelves.orEmpty().flatMap { it.items }).distinctBy { it.mediaType to it.tmdbId }

/**
 * Switches the screen to the tab [tab] (an [OD_TABS] id; an unknown id is the home tab): its screen
 * and filter, no category or vault service open, the cursor at the top of the page and on the
 * keyboard for search, the remembered columns dropped, and the nav bar focused on that tab.
 */
internal fun onDemandScreenGoto(
    homeColMemory: MutableMap<Int, Int>,
    keyboard: PremiumKeyboard,
    kids: MutableState<Boolean>,
    profileMenuOpen: MutableState<Boolean>,
    activeTabId: MutableState<String>,
    screen: MutableState<String>,
    homeFilter: MutableState<String?>,
    vaultSelectedService: MutableState<CatalogService?>,
    openCategory: MutableState<OdCategory?>,
    navFocused: MutableState<Boolean>,
    navIndex: MutableState<Int>,
    pos: MutableState<GridPos>,
    searchZone: MutableState<Int>,
    tab: String,
) {
    val target = OD_TABS.firstOrNull { it.id == tab } ?: OD_HOME_TAB
    profileMenuOpen.value = false
    activeTabId.value = target.id
    screen.value = target.screen
    homeFilter.value = target.filter
    vaultSelectedService.value = null
    openCategory.value = null
    homeColMemory.clear()
    // Search starts on the keyboard's home key.
    pos.value = if (target.screen == "search") keyboard.home else GridPos(0, 0)
    searchZone.value = 0
    navIndex.value = OD_TABS.indexOf(target)
    navFocused.value = true
}

/** The tab bar's OK on [tabId]: the same switch as [onDemandScreenGoto]. */
internal fun selectOnDemandTab(
    tabId: String,
    homeColMemory: MutableMap<Int, Int>,
    kids: MutableState<Boolean>,
    profileMenuOpen: MutableState<Boolean>,
    activeTabId: MutableState<String>,
    screen: MutableState<String>,
    homeFilter: MutableState<String?>,
    vaultSelectedService: MutableState<CatalogService?>,
    openCategory: MutableState<OdCategory?>,
    navFocused: MutableState<Boolean>,
    navIndex: MutableState<Int>,
    pos: MutableState<GridPos>,
    searchZone: MutableState<Int>,
) = onDemandScreenGoto(homeColMemory, PremiumKeyboard, kids, profileMenuOpen, activeTabId, screen, homeFilter,
    vaultSelectedService, openCategory, navFocused, navIndex, pos, searchZone, tabId)

/** Moves key focus to (true) or off (false) the nav bar. */
internal fun onDemandScreenNavFocus(navFocused: MutableState<Boolean>, focused: Boolean) {
    navFocused.value = focused
}

/**
 * Back inside the screen: closes, innermost first, the options sheet, the subtitle panel, the
 * episodes page, the open cast row, the person sheet, the title page (going back to the page it was
 * opened from), the mystery pick, the profile menu, the nav bar focus and an open category. Returns
 * false when there was nothing to close.
 */
internal fun handleBack(
    detailItem: MutableState<OdDetail?>,
    sheet: MutableState<OdSheet?>,
    subtitlePanel: MutableState<Int?>,
    episodesPage: MutableState<Boolean>,
    personView: MutableState<OdPerson?>,
    castOpen: MutableState<Boolean>,
    detailPos: MutableState<GridPos>,
    backStack: MutableState<List<Pair<OdDetail?, List<OdEpisode>?>>>,
    profileMenuOpen: MutableState<Boolean>,
    navFocused: MutableState<Boolean>,
    navIndex: MutableState<Int>,
    openCategory: MutableState<OdCategory?>,
    categoryShelves: MutableState<List<OdShelf>?>,
    categoryReturnPos: MutableState<GridPos?>,
    pos: MutableState<GridPos>,
    mystery: MutableState<OdMystery?>,
    mysteryJob: MutableState<Job?>,
): Boolean {
    when {
        sheet.value != null -> sheet.value = null
        subtitlePanel.value != null -> subtitlePanel.value = null
        episodesPage.value -> episodesPage.value = false
        personView.value != null -> personView.value = null
        detailItem.value != null && castOpen.value -> { castOpen.value = false; detailPos.value = GridPos(0, 0) }
        detailItem.value != null -> {
            // The page under this one (a title opened from another title's page) comes back.
            val prev = backStack.value.lastOrNull()
            backStack.value = backStack.value.dropLast(1)
            detailItem.value = prev?.first
            detailPos.value = GridPos(0, 0)
        }
        mystery.value != null -> { mysteryJob.value?.cancel(); mysteryJob.value = null; mystery.value = null }
        profileMenuOpen.value -> profileMenuOpen.value = false
        openCategory.value != null -> {
            openCategory.value = null
            categoryShelves.value = null
            pos.value = categoryReturnPos.value ?: GridPos(0, 0)
            categoryReturnPos.value = null
        }
        navFocused.value -> navFocused.value = false
        else -> return false
    }
    return true
}

/**
 * Opens the title page of [item] (on [season] for a series, else its first): the page shows at once
 * from what the tile knows, then fills in from the title lookup; the cursor starts on the actions.
 */
internal fun openDetail(
    detailKind: Array<Any?>,
    detailColMemory: MutableMap<Int, Int>,
    scope: kotlinx.coroutines.CoroutineScope,
    detailItem: MutableState<OdDetail?>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    subtitlePanel: MutableState<Int?>,
    detailChromeHidden: MutableState<Boolean>,
    detailClipShowing: MutableState<Boolean>,
    selectedSeason: MutableState<Int>,
    resolveError: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
    item: OdItem,
    season: Int?,
) {
    detailKind[0] = null
    detailColMemory.clear()
    detailPos.value = GridPos(0, 0)
    castOpen.value = false
    subtitlePanel.value = null
    detailChromeHidden.value = false
    detailClipShowing.value = false
    resolveError.value = null
    selectedSeason.value = season ?: 1
    // What the tile knows shows at once; the lookup fills in the rest.
    detailItem.value = OdDetail(item.tmdbId, item.mediaType, item.title, item.year, null, item.posterPath,
        item.backdropPath, item.overview, null, emptyList(), emptyList(), false, emptyList(), null, null, null, null,
        null, null, item.releaseDate)
    detailLoading.value = true
    scope.launch {
        runCatching { OnDemandClient.api.title(item.mediaType, item.tmdbId) }
            .onSuccess { if (detailItem.value?.tmdbId == it.tmdbId) detailItem.value = it }
        detailLoading.value = false
    }
}

/**
 * The rows of a title page: the action buttons (Episodes for a series), the seasons of a series,
 * the cast once the Cast button opened it, and the titles like it.
 */
internal fun odDetailRows(detail: OdDetail?, castOpen: Boolean, similar: List<OdItem>): List<OdDetailRow> {
    if (detail == null) return emptyList()
    val rows = ArrayList<OdDetailRow>()
    val buttons = OdHeroButton.values().filter { it != OdHeroButton.Episodes || detail.mediaType == "tv" }
    buttons.forEach { rows.add(OdDetailRow.Action(it)) }
    val seasons = detail.seasons.orEmpty().filter { it.episodeCount > 0 }
    if (seasons.isNotEmpty()) rows.add(OdDetailRow.Seasons(ArrayList(seasons)))
    if (castOpen && detail.cast.isNotEmpty()) rows.add(OdDetailRow.Cast(detail.cast))
    if (similar.isNotEmpty()) rows.add(OdDetailRow.Similar(similar))
    return rows
}

/** Progress (0..1) of each Continue entry, keyed by "mediaType:tmdbId". */
internal fun odProgressById(entries: List<OdWatchEntry>): Map<String, Float> =
    entries.filter { it.durationMs > 0 }
        .associate { it.mediaType + ":" + it.tmdbId to (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }

/** Titles across one row of the search results (the search's anchor reads it in fours) and of a vault service's grid. */
internal const val OD_GRID_COLS = 4

/**
 * The width of each row of the page the cursor moves on: the home rows; on search the keyboard, the
 * suggestions (one a row) or the results grid, by [searchZone]; in the vault the services (one row)
 * or the chosen service's titles.
 */
internal fun rowWidths(
    homeRows: List<OdRow>,
    searchSuggestions: List<OdItem>,
    searchGrid: List<OdItem>,
    screen: MutableState<String>,
    vaultSelectedService: MutableState<CatalogService?>,
    vaultServices: MutableState<List<CatalogService>>,
    vaultItems: MutableState<List<OdItem>>,
    searchZone: MutableState<Int>,
): List<Int> {
    fun grid(n: Int) = (0 until n step OD_GRID_COLS).map { minOf(OD_GRID_COLS, n - it) }
    return when (screen.value) {
        "search" -> when (searchZone.value) {
            0 -> PremiumKeyboard.rows.map { it.size }
            1 -> searchSuggestions.map { 1 }
            else -> grid(searchGrid.size)
        }
        "vault" -> if (vaultSelectedService.value == null) listOf(vaultServices.value.size.coerceAtLeast(1))
            else grid(vaultItems.value.size)
        else -> homeRows.map { it.odRowWidth() }
    }
}

/**
 * OK on the nav bar: on the profile button it opens its menu, or runs the menu's entry (settings,
 * the Kids switch, leaving Premium); on a tab it switches to that tab and drops into the page.
 */
internal fun activateNav(
    tabs: List<OdTab>,
    navIndex: MutableState<Int>,
    profileMenuOpen: MutableState<Boolean>,
    profileMenuIndex: MutableState<Int>,
    onExit: () -> Unit,
    premiumSettings: au.melnerix.tv.tv2.AdvancedSettingsState,
    kids: MutableState<Boolean>,
    kidsSwitch: MutableState<Boolean?>,
    navFocused: MutableState<Boolean>,
    homeColMemory: MutableMap<Int, Int>,
    activeTabId: MutableState<String>,
    screen: MutableState<String>,
    homeFilter: MutableState<String?>,
    vaultSelectedService: MutableState<CatalogService?>,
    openCategory: MutableState<OdCategory?>,
    pos: MutableState<GridPos>,
    searchZone: MutableState<Int>,
) {
    if (navIndex.value == -1) {
        if (!profileMenuOpen.value) {
            profileMenuOpen.value = true
            profileMenuIndex.value = 0
            return
        }
        profileMenuOpen.value = false
        when (OD_PROFILE_ACTS.getOrNull(profileMenuIndex.value)) {
            "Settings" -> premiumSettings.open()
            // The overlay sweeps to the other profile and then switches it.
            "Kids" -> kidsSwitch.value = !kids.value
            "Leave Premium" -> onExit()
        }
        return
    }
    val tab = tabs.getOrNull(navIndex.value) ?: return
    selectOnDemandTab(tab.id, homeColMemory, kids, profileMenuOpen, activeTabId, screen, homeFilter,
        vaultSelectedService, openCategory, navFocused, navIndex, pos, searchZone)
    navFocused.value = false
}

/**
 * OK on the page under the cursor: a home tile opens its title page (a genre tile opens its
 * category, remembering where the cursor was); on search a keyboard key types, a suggestion or a
 * result opens, a person their sheet; in the vault a service opens its titles and a title its page.
 */
internal fun activate(
    homeRows: List<OdRow>,
    searchSuggestions: List<OdItem>,
    searchGrid: List<OdItem>,
    screen: MutableState<String>,
    pos: MutableState<GridPos>,
    searchZone: MutableState<Int>,
    query: MutableState<String>,
    vaultSelectedService: MutableState<CatalogService?>,
    vaultServices: MutableState<List<CatalogService>>,
    vaultItems: MutableState<List<OdItem>>,
    openCategory: MutableState<OdCategory?>,
    categoryReturnPos: MutableState<GridPos?>,
    searchPeople: List<OdSearchPerson>,
    openPerson: (OdSearchPerson) -> Unit,
    onMystery: () -> Unit,
    open: (OdItem) -> Unit,
) {
    val p = pos.value
    when (screen.value) {
        "search" -> when (searchZone.value) {
            0 -> PremiumKeyboard.rows.getOrNull(p.row)?.getOrNull(p.col)?.let { query.value = PremiumKeyboard.type(query.value, it.label) }
            // The people found follow the suggestions (OdSearchSuggestion.person).
            1 -> searchSuggestions.getOrNull(p.row)?.let(open) ?: searchPeople.getOrNull(p.row - searchSuggestions.size)?.let(openPerson)
            else -> searchGrid.getOrNull(p.row * OD_GRID_COLS + p.col)?.let(open)
        }
        "vault" -> {
            if (vaultSelectedService.value == null) {
                vaultServices.value.getOrNull(p.col)?.let { vaultSelectedService.value = it; pos.value = GridPos(0, 0) }
            } else {
                vaultItems.value.getOrNull(p.row * OD_GRID_COLS + p.col)?.let(open)
            }
        }
        else -> when (val row = homeRows.getOrNull(p.row)) {
            is OdRow.Billboard -> open(row.item)
            is OdRow.Shelf -> row.shelf.items.getOrNull(p.col)?.let(open)
            is OdRow.MyList -> row.items.getOrNull(p.col)?.let(open)
            is OdRow.Continue -> row.entries.getOrNull(p.col)?.let { open(it.first) }
            is OdRow.KidsHero -> row.showAt(p.col)?.let(open) ?: if (p.col == row.mysteryCol) onMystery() else Unit
            is OdRow.Categories -> row.categories.getOrNull(p.col)?.let {
                categoryReturnPos.value = p
                openCategory.value = it
                pos.value = GridPos(0, 0)
            }
            is OdRow.Note, null -> Unit
        }
    }
}

/**
 * The Premium top bar: the profile button (the member's initial, or the Kids face) left of the tabs,
 * then the tabs, the active one underlined. With the nav focused, the entry at [navIndex] (-1 the
 * profile button) carries the focus frame.
 */
@Composable
internal fun OdChrome(
    activeTabId: String,
    navFocused: Boolean,
    navIndex: Int,
    memberName: String,
    onSelect: (String) -> Unit,
    tabs: List<OdTab>,
    kids: Boolean,
    onProfile: () -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        androidx.compose.ui.Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 56.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(28.dp),
    ) {
        val profileFocused = navFocused && navIndex == -1
        androidx.compose.foundation.layout.Box(
            androidx.compose.ui.Modifier.size(48.dp).background(if (kids) gold else maroon)
                .then(if (profileFocused) androidx.compose.ui.Modifier.border(3.dp, creamBright) else androidx.compose.ui.Modifier),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            if (kids) KidsAvatarFace(40.dp)
            else androidx.compose.material3.Text(memberName.take(1).uppercase(), color = creamBright, fontSize = 22.sp)
        }
        tabs.forEachIndexed { i, tab ->
            val on = navFocused && navIndex == i
            androidx.compose.foundation.layout.Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                androidx.compose.material3.Text(
                    if (Tv2.premiumNetflix) tab.netflixLabel else tab.label,
                    color = if (on || tab.id == activeTabId) creamBright else creamBright.copy(alpha = 0.6f),
                    fontSize = if (on) 20.sp else 18.sp,
                    fontFamily = PremiumType.mono,
                    modifier = if (on) androidx.compose.ui.Modifier.border(2.dp, gold).padding(horizontal = 10.dp, vertical = 4.dp)
                        else androidx.compose.ui.Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                )
                if (tab.id == activeTabId) androidx.compose.foundation.layout.Box(
                    androidx.compose.ui.Modifier.padding(top = 4.dp).size(28.dp, 2.dp).background(gold),
                )
            }
        }
    }
}

/** The profile button's menu: [OD_PROFILE_ACTS], the entry at [index] highlighted. */
@Composable
internal fun OdProfileMenu(index: Int, modifier: androidx.compose.ui.Modifier, memberName: String, kids: Boolean) {
    androidx.compose.foundation.layout.Column(
        modifier.width(320.dp).background(maroon.copy(alpha = 0.96f)).border(1.dp, gold.copy(alpha = 0.6f))
            .padding(vertical = 12.dp),
    ) {
        androidx.compose.material3.Text(
            if (kids) "Kids" else memberName, color = gold, fontSize = 14.sp, fontFamily = PremiumType.mono,
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        )
        OD_PROFILE_ACTS.forEachIndexed { i, act ->
            // The Kids entry names the profile it switches to.
            val label = if (act == "Kids" && kids) "Leave Kids" else act
            androidx.compose.material3.Text(
                label, color = creamBright, fontSize = 18.sp, fontFamily = PremiumType.body,
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                    .background(if (i == index) gold.copy(alpha = 0.35f) else androidx.compose.ui.graphics.Color.Transparent)
                    .padding(horizontal = 24.dp, vertical = 10.dp),
            )
        }
    }
}

/** The Menu key's options sheet: its heading, sub line and actions, the one at its index highlighted. */
@Composable
internal fun OdActionSheet(sheet: OdSheet) {
    androidx.compose.foundation.layout.Box(
        androidx.compose.ui.Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0x99000000)),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        androidx.compose.foundation.layout.Column(
            androidx.compose.ui.Modifier.width(560.dp).background(maroon).border(1.dp, gold.copy(alpha = 0.6f)).padding(28.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        ) {
            androidx.compose.material3.Text(sheet.heading, color = creamBright, fontSize = 26.sp, fontFamily = PremiumType.display)
            sheet.sub?.let { androidx.compose.material3.Text(it, color = creamBright.copy(alpha = 0.7f), fontSize = 16.sp, fontFamily = PremiumType.mono) }
            sheet.acts.forEachIndexed { i, act ->
                androidx.compose.material3.Text(
                    act.label, color = creamBright, fontSize = 18.sp, fontFamily = PremiumType.body,
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                        .background(if (i == sheet.index) gold.copy(alpha = 0.35f) else androidx.compose.ui.graphics.Color.Transparent)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/**
 * Plays a title or an episode from [resumeMs]: resolves its stream (a source resolved earlier in
 * this screen is reused), then hands it to the player through [playing]. A play already resolving
 * is cancelled; [fresh] drops a held player rather than resuming it. A failure, or a title with no
 * playable version, shows as [resolveError].
 */
internal fun playStream(
    context: Context,
    userId: String,
    memberName: String,
    premiumIntro: OdIntroState,
    scope: kotlinx.coroutines.CoroutineScope,
    noFinalSave: IntArray,
    held: MutableState<OdWatchEntry?>,
    playerGen: androidx.compose.runtime.MutableIntState,
    lettingGo: MutableState<Boolean>,
    playing: MutableState<OdPlaying?>,
    playerReady: MutableState<Boolean>,
    overlayGone: MutableState<Boolean>,
    followLoaded: MutableState<Boolean>,
    mutationGate: OdMutationGate,
    continueGen: OdGen,
    continueEntries: MutableState<List<OdWatchEntry>>,
    resolving: MutableState<Boolean>,
    resolveError: MutableState<String?>,
    resumePulse: MutableState<Boolean>,
    trailerHandover: MutableState<Boolean>,
    resolveJob: MutableState<Job?>,
    detailItem: MutableState<OdDetail?>,
    previewLookupLock: Mutex,
    previewSources: HashMap<String, OdStreamSource>,
    playSources: HashMap<String, OdStreamSource>,
    followTarget: MutableState<Pair<String, Int>?>,
    previewHandoffRef: Array<Pair<String, Any>?>,
    followIsTrailer: MutableState<Boolean>,
    detailKind: Array<Any?>,
    detailColMemory: MutableMap<Int, Int>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    subtitlePanel: MutableState<Int?>,
    detailChromeHidden: MutableState<Boolean>,
    detailClipShowing: MutableState<Boolean>,
    selectedSeason: MutableState<Int>,
    detailLoading: MutableState<Boolean>,
    tmdbId: Int,
    type: String,
    season: Int?,
    episode: Int?,
    episodeCount: Int?,
    poster: String?,
    resumeMs: Long = 0L,
    fresh: Boolean = false,
) {
    resolveJob.value?.cancel()
    if (fresh) held.value = null
    resolveError.value = null
    resolving.value = true
    // A resume shows the small pulse rather than the full loading cover.
    resumePulse.value = resumeMs > 0L
    val key = type + ":" + tmdbId + ":" + (season ?: 0) + ":" + (episode ?: 0)
    resolveJob.value = scope.launch {
        val self = coroutineContext[Job]
        try {
            val detail = detailItem.value?.takeIf { it.tmdbId == tmdbId && it.mediaType == type }
            val query = org.json.JSONObject()
                .put("title", detail?.title ?: "")
                .put("year", detail?.year ?: org.json.JSONObject.NULL)
            val source = playSources[key] ?: OnDemandClient.resolve(tmdbId, type, season, episode, query, true)
            if (source.sources.isEmpty()) {
                resolveError.value = "No playable version of this title was found"
                return@launch
            }
            playSources[key] = source
            playerReady.value = false
            overlayGone.value = false
            lettingGo.value = false
            playing.value = OdPlaying(source, tmdbId, type, season, episode, episodeCount, poster, resumeMs,
                detail?.seasons, 0)
            // The brand intro (setting brandIntro) covers the title's start, from the copy ServerAssets keeps.
            val intro = ServerAssets.introIfCached(context)
            if (intro != null && Tv2PlayerStore.load(context, userId).brandIntro) {
                premiumIntro.clip?.release()
                premiumIntro.clip = androidx.media3.exoplayer.ExoPlayer.Builder(context).build().apply {
                    addListener(OdIntroStateListener(premiumIntro))
                    setMediaItem(androidx.media3.common.MediaItem.fromUri(android.net.Uri.fromFile(intro)))
                    prepare()
                    play()
                }
                premiumIntro.clipDone = false
                premiumIntro.contentReady = false
                premiumIntro.active = true
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            resolveError.value = e.message ?: "Playback could not start"
        } finally {
            // A newer play that replaced this one keeps its own flags.
            if (resolveJob.value === self) {
                resolving.value = false
                resumePulse.value = false
            }
        }
    }
}

/** The clips a title page plays: the title's trailer, when it has one. */
internal suspend fun loadDetailClips(detail: OdDetail, seasonEpisode: Pair<Int, Int>?, context: Context): List<OdTrailer> =
    runCatching { OnDemandClient.trailer(detail.mediaType, detail.tmdbId, OdFocus.trailers4k(context)) }.getOrNull()
        ?.let { listOf(it) } ?: emptyList()

/**
 * Resumes the parked player when it holds this title (and this episode): the page uncovers it.
 * Returns false when another title, or nothing, is parked.
 */
internal fun resumeHeld(
    held: MutableState<OdWatchEntry?>,
    playing: MutableState<OdPlaying?>,
    tmdbId: Int,
    mediaType: String,
    season: Int?,
    episode: Int?,
): Boolean {
    val h = held.value ?: return false
    val p = playing.value ?: return false
    if (h.tmdbId != tmdbId || h.mediaType != mediaType || p.tmdbId != tmdbId) return false
    if (mediaType == "tv" && (h.season != season || h.episode != episode)) return false
    held.value = null
    return true
}

/**
 * OK on a title page: Play (or Resume) plays the title, a series from its resume point or the
 * selected season's first episode; Remind sets or clears the reminder; Episodes opens the episodes
 * page; Cast opens the cast row (and closes it); a season opens its episodes; a cast member opens
 * their sheet; an episode plays; a similar title opens its page over this one.
 */
internal fun activateDetail(
    detailRows: List<OdDetailRow>,
    detailResume: OdWatchEntry?,
    isDetailReminded: Boolean,
    detailItem: MutableState<OdDetail?>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    episodesPage: MutableState<Boolean>,
    ebPane: MutableState<Int>,
    ebEpisode: MutableState<Int>,
    selectedSeason: MutableState<Int>,
    reminders: MutableState<List<OdReminder>>,
    detailNotice: MutableState<Pair<String, Any>?>,
    personView: MutableState<OdPerson?>,
    personPos: MutableState<GridPos>,
    personLoading: MutableState<Boolean>,
    kids: MutableState<Boolean>,
    backStack: MutableState<List<Pair<OdDetail?, List<OdEpisode>?>>>,
    scope: kotlinx.coroutines.CoroutineScope,
    userId: String,
    context: Context,
    myListEntries: MutableState<List<OdWatchEntry>>,
    play: (season: Int?, episode: Int?, episodeCount: Int?, resumeMs: Long) -> Unit,
    openTitle: (OdItem) -> Unit,
) {
    val detail = detailItem.value ?: return
    val p = detailPos.value
    fun countOf(season: Int?) = detail.seasons?.firstOrNull { it.seasonNumber == season }?.episodeCount
    when (val row = detailRows.getOrNull(p.row)) {
        is OdDetailRow.Action -> when (row.button) {
            OdHeroButton.Play -> if (detail.mediaType == "tv") {
                val season = detailResume?.season ?: selectedSeason.value
                val episode = detailResume?.episode ?: 1
                play(season, episode, countOf(season), detailResume?.positionMs ?: 0L)
            } else {
                play(null, null, null, detailResume?.positionMs ?: 0L)
            }
            OdHeroButton.Remind -> scope.launch {
                val item = OdItem(detail.tmdbId, detail.mediaType, detail.title, detail.year, detail.posterPath,
                    detail.backdropPath, detail.overview, null, detail.releaseDate)
                runCatching { OnDemandClient.setReminder(userId, item, !isDetailReminded) }
                    .onSuccess { reminders.value = it }
                    .onFailure { detailNotice.value = (it.message ?: "Couldn't set the reminder") to System.currentTimeMillis() }
            }
            OdHeroButton.Episodes -> { episodesPage.value = true; ebPane.value = 0; ebEpisode.value = 0 }
            OdHeroButton.Cast -> {
                castOpen.value = !castOpen.value
                // Opening drops the cursor into the cast row, which comes after the rows shown now.
                if (castOpen.value && detail.cast.isNotEmpty()) detailPos.value = GridPos(detailRows.count { it !is OdDetailRow.Similar }, 0)
            }
            OdHeroButton.MyList -> scope.launch {
                toggleVaultItem(context, userId, OdItem(detail.tmdbId, detail.mediaType, detail.title, detail.year,
                    detail.posterPath, detail.backdropPath, detail.overview, null, detail.releaseDate), detail, myListEntries, reminders)
            }
            // The trailer button needs the trailer players of the screen.
            OdHeroButton.Trailer -> Unit
        }
        is OdDetailRow.Seasons -> row.seasons.getOrNull(p.col)?.let {
            selectedSeason.value = it.seasonNumber
            episodesPage.value = true
            ebPane.value = 1
            ebEpisode.value = 0
        }
        is OdDetailRow.Episodes -> row.episodes.getOrNull(p.col)?.let {
            play(selectedSeason.value, it.episodeNumber, countOf(selectedSeason.value), 0L)
        }
        is OdDetailRow.Cast -> row.cast.getOrNull(p.col)?.let { member ->
            openPerson(member.id, kids, scope, personView, personPos, personLoading)
        }
        is OdDetailRow.Similar -> row.items.getOrNull(p.col)?.let {
            backStack.value = backStack.value + (detail to null)
            openTitle(it)
        }
        null -> Unit
    }
}

/** A person's sheet (a cast member's, or one of the people search found), loaded from the server. */
internal fun openPerson(
    id: Int,
    kids: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    personView: MutableState<OdPerson?>,
    personPos: MutableState<GridPos>,
    personLoading: MutableState<Boolean>,
) {
    personLoading.value = true
    personPos.value = GridPos(0, 0)
    scope.launch {
        runCatching { OnDemandClient.person(id, kids.value) }.onSuccess { personView.value = it }
        personLoading.value = false
    }
}

/** OK on a person's sheet: the title under the cursor opens its page, over the page the sheet came from. */
internal fun activatePerson(
    personRows: List<OdPersonRow>,
    personView: MutableState<OdPerson?>,
    personPos: MutableState<GridPos>,
    backStack: MutableState<List<Pair<OdDetail?, List<OdEpisode>?>>>,
    detailKind: Array<Any?>,
    detailColMemory: MutableMap<Int, Int>,
    scope: kotlinx.coroutines.CoroutineScope,
    detailItem: MutableState<OdDetail?>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    subtitlePanel: MutableState<Int?>,
    detailChromeHidden: MutableState<Boolean>,
    detailClipShowing: MutableState<Boolean>,
    selectedSeason: MutableState<Int>,
    resolveError: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
) {
    val p = personPos.value
    val item = personRows.getOrNull(p.row)?.items?.getOrNull(p.col) as? OdItem ?: return
    personView.value = null
    detailItem.value?.let { backStack.value = backStack.value + (it to null) }
    openDetail(detailKind, detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel, detailChromeHidden,
        detailClipShowing, selectedSeason, resolveError, detailLoading, item, null)
}

/** A person's sheet rows: their films, then their series. */
internal fun odPersonRows(person: OdPerson?): List<OdPersonRow> =
    if (person == null) emptyList()
    else listOf(OdPersonRow("Films", person.movies), OdPersonRow("TV", person.tv)).filter { it.items.isNotEmpty() }

/**
 * Menu on a title (a home tile, the title page, or the episode under the cursor there) opens its
 * options sheet: mark watched or unwatched, and for what is in Continue Watching, remove it.
 * Returns false when the cursor is on nothing that has options.
 */
internal fun openOptionsForCursor(
    detailRows: List<OdDetailRow>,
    homeRows: List<OdRow>,
    navFocused: MutableState<Boolean>,
    personView: MutableState<OdPerson?>,
    sheet: MutableState<OdSheet?>,
    detailItem: MutableState<OdDetail?>,
    detailPos: MutableState<GridPos>,
    episodes: MutableState<List<OdEpisode>>,
    selectedSeason: MutableState<Int>,
    watchedEntries: MutableState<List<OdWatchedEntry>>,
    continueEntries: MutableState<List<OdWatchEntry>>,
    screen: MutableState<String>,
    pos: MutableState<GridPos>,
): Boolean {
    if (navFocused.value || personView.value != null) return false
    val detail = detailItem.value
    val target: OdManageTarget = if (detail != null) {
        val ep = (detailRows.getOrNull(detailPos.value.row) as? OdDetailRow.Episodes)?.episodes?.getOrNull(detailPos.value.col)
        OdManageTarget(detail.tmdbId, detail.mediaType, ep?.let { selectedSeason.value }, ep?.episodeNumber,
            detail.title, detail.posterPath)
    } else {
        if (screen.value != "home") return false
        val p = pos.value
        when (val row = homeRows.getOrNull(p.row)) {
            is OdRow.Continue -> row.entries.getOrNull(p.col)?.first
            is OdRow.Shelf -> row.shelf.items.getOrNull(p.col)
            is OdRow.MyList -> row.items.getOrNull(p.col)
            is OdRow.Billboard -> row.item
            else -> null
        }?.let { OdManageTarget(it.tmdbId, it.mediaType, null, null, it.title, it.posterPath) } ?: return false
    }
    val watched = watchedEntries.value.any { OdFocus.matches(it, target.tmdbId, target.mediaType, target.season, target.episode) }
    val inContinue = continueEntries.value.any { it.tmdbId == target.tmdbId && it.mediaType == target.mediaType }
    val acts = listOfNotNull(
        if (watched) OdSheetAction.MarkUnwatched else OdSheetAction.MarkWatched,
        OdSheetAction.RemoveFromContinue.takeIf { inContinue },
    )
    val sub = if (target.season != null && target.episode != null) "S${target.season}:E${target.episode}" else null
    sheet.value = OdSheet(target.title, sub, acts, target, 0)
    return true
}

/** OK on the options sheet: runs the highlighted action on its title, one change at a time. */
internal fun runSheetAction(
    sheet: MutableState<OdSheet?>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    userId: String,
    mutationGate: OdMutationGate,
    continueGen: OdGen,
    watchedGen: OdGen,
    continueEntries: MutableState<List<OdWatchEntry>>,
    watchedEntries: MutableState<List<OdWatchedEntry>>,
) {
    val sh = sheet.value ?: return
    sheet.value = null
    val act = sh.acts.getOrNull(sh.index) ?: return
    // A change still on its way to the server holds the gate; this press is dropped.
    if (mutationGate.busy) return
    mutationGate.busy = true
    val t = sh.target
    when (act) {
        OdSheetAction.MarkWatched, OdSheetAction.MarkUnwatched -> {
            val entry = OdWatchedEntry(t.tmdbId, t.mediaType, t.season, t.episode, t.title, t.posterPath,
                System.currentTimeMillis())
            val job = SetWatched(userId, entry, act == OdSheetAction.MarkWatched, watchedGen, watchedGen.value,
                continueGen, continueGen.value, watchedEntries.value, continueEntries.value, watchedEntries,
                continueEntries, mutationGate, context)
            scope.launch { job.work() }
        }
        OdSheetAction.RemoveFromContinue -> scope.launch {
            removeFromContinue(userId, t, continueGen, continueGen.value, context, continueEntries.value, mutationGate,
                continueEntries)
        }
    }
}

/** Ends voice listening: later callbacks of the session are ignored, the recogniser goes, the partial text clears. */
internal fun stopVoiceListening(
    voiceGen: IntArray,
    voiceRecognizer: Array<SpeechRecognizer?>,
    voiceListening: MutableState<Boolean>,
    voicePartial: MutableState<String?>,
) {
    voiceGen[0]++
    voiceRecognizer[0]?.let { runCatching { it.cancel(); it.destroy() } }
    voiceRecognizer[0] = null
    voiceListening.value = false
    voicePartial.value = null
}

/** The system's speech popup, whose answer comes back through [launcher]. */
internal fun voicePopup(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>, context: Context) {
    val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Search Premium")
    try {
        launcher.launch(intent)
    } catch (e: android.content.ActivityNotFoundException) {
        android.widget.Toast.makeText(context, "Voice search isn't available on this device", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/** What was heard becomes the search query, and the cursor goes to the results once they are in. */
internal fun voiceHeard(searchFilter: MutableState<String?>, jumpToResults: MutableState<Boolean>, query: MutableState<String>, heard: String) {
    query.value = heard.trim().take(40)
    jumpToResults.value = true
}

/** Listens in the app (a new session; the previous one is stopped), with [VoiceInAppListener] taking the answers. */
internal fun voiceInApp(
    context: Context,
    voiceGen: IntArray,
    voiceRecognizer: Array<SpeechRecognizer?>,
    searchFilter: MutableState<String?>,
    query: MutableState<String>,
    voiceListening: MutableState<Boolean>,
    voiceUsePopup: MutableState<Boolean>,
    voicePartial: MutableState<String?>,
    jumpToResults: MutableState<Boolean>,
    voiceLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
) {
    stopVoiceListening(voiceGen, voiceRecognizer, voiceListening, voicePartial)
    val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
    voiceRecognizer[0] = recognizer
    recognizer.setRecognitionListener(VoiceInAppListener(voiceGen[0], context, voiceGen, searchFilter, query,
        voiceListening, voiceUsePopup, voicePartial, jumpToResults, voiceRecognizer, voiceLauncher))
    recognizer.startListening(
        Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
    )
}

/**
 * The Search or mic key: listens in the app when the microphone may be used and a recogniser is
 * there, asks for the microphone first otherwise, and uses the system popup once the app has
 * fallen back to it.
 */
internal fun startVoiceSearch(
    context: Context,
    voiceMicPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    voiceListening: MutableState<Boolean>,
    voiceGen: IntArray,
    voiceRecognizer: Array<SpeechRecognizer?>,
    voicePartial: MutableState<String?>,
    voiceUsePopup: MutableState<Boolean>,
    voiceLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    searchFilter: MutableState<String?>,
    jumpToResults: MutableState<Boolean>,
    query: MutableState<String>,
) {
    if (voiceUsePopup.value || !SpeechRecognizer.isRecognitionAvailable(context)) {
        voicePopup(voiceLauncher, context)
        return
    }
    if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        voiceMicPermission.launch(android.Manifest.permission.RECORD_AUDIO)
        return
    }
    voiceInApp(context, voiceGen, voiceRecognizer, searchFilter, query, voiceListening, voiceUsePopup, voicePartial,
        jumpToResults, voiceLauncher)
}

/** The vault grid's "load more" near its end: the next page of the chosen service (OnDemandLoadMoreVaultRef). */
internal fun loadMoreVault(
    scope: kotlinx.coroutines.CoroutineScope,
    vaultSelectedService: MutableState<CatalogService?>,
    vaultLoadingMore: MutableState<Boolean>,
    vaultHasMore: MutableState<Boolean>,
    vaultPage: MutableState<Int>,
    vaultMediaType: MutableState<String>,
    vaultItems: MutableState<List<OdItem>>,
) = OnDemandLoadMoreVaultRef(scope, vaultSelectedService, vaultLoadingMore, vaultHasMore, vaultPage, vaultMediaType,
    vaultItems).invoke()

/**
 * The Vault tab: the user's services in a row, then the chosen service's titles in a grid of
 * [OD_GRID_COLS]; the cursor nearing the last row asks for the next page.
 */
@Composable
internal fun OdVaultScreen(
    services: List<CatalogService>,
    servicesLoading: Boolean,
    selected: CatalogService?,
    mediaType: String,
    items: List<OdItem>,
    itemsLoading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    pos: GridPos,
    navFocused: Boolean,
    onLoadMore: () -> Unit,
) {
    androidx.compose.foundation.layout.Column(
        androidx.compose.ui.Modifier.fillMaxSize().padding(horizontal = 56.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(20.dp),
    ) {
        if (selected == null) {
            when {
                servicesLoading -> androidx.compose.material3.CircularProgressIndicator(color = gold)
                services.isEmpty() -> androidx.compose.material3.Text("No services in your vault yet", color = creamBright, fontFamily = PremiumType.mono)
                else -> PremiumRowSection("Your services", services.size, pos.col, !navFocused) { i, on ->
                    PremiumCategoryTile(services[i].name, on)
                }
            }
            return@Column
        }
        androidx.compose.material3.Text(selected.name + " · " + (if (mediaType == "tv") "TV" else "Movies"), color = creamBright,
            fontSize = 28.sp, fontFamily = PremiumType.display)
        if (itemsLoading) { androidx.compose.material3.CircularProgressIndicator(color = gold); return@Column }
        val rows = items.chunked(OD_GRID_COLS)
        LaunchedEffect(pos.row, rows.size, hasMore) { if (hasMore && !loadingMore && rows.isNotEmpty() && pos.row >= rows.size - 2) onLoadMore() }
        val listState = androidx.compose.foundation.lazy.rememberLazyListState()
        LaunchedEffect(pos.row) { if (rows.isNotEmpty()) listState.animateScrollToItem(pos.row.coerceIn(0, rows.lastIndex)) }
        androidx.compose.foundation.lazy.LazyColumn(state = listState, verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(20.dp)) {
            items(rows.size) { r ->
                androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp)) {
                    rows[r].forEachIndexed { c, item -> PremiumTile(item, !navFocused && pos.row == r && pos.col == c, null, false) }
                }
            }
            if (loadingMore) item { androidx.compose.material3.CircularProgressIndicator(color = gold) }
        }
    }
}

/**
 * The Search tab: the on-screen keyboard with the query above it (or what the microphone is
 * hearing), the suggestions under it, and the results grid of [OD_GRID_COLS] to the right. The
 * cursor is in zone [zone] (0 keyboard, 1 suggestions, 2 results).
 */
@Composable
internal fun OdSearchScreen(
    query: String,
    results: List<OdItem>,
    suggestions: List<OdItem>,
    onReset: () -> Unit,
    zone: Int,
    navFocused: Boolean,
    loading: Boolean,
    activePreview: OdPreviewTarget?,
    previewSound: Boolean,
    resolvePreview: suspend (OdPreviewTarget) -> Any?,
    voiceListening: Boolean,
    voicePartial: String?,
    cursor: GridPos,
    people: List<OdSearchPerson>,
) {
    androidx.compose.foundation.layout.Row(
        androidx.compose.ui.Modifier.fillMaxSize().padding(horizontal = 56.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(40.dp),
    ) {
        androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.width(560.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
            androidx.compose.material3.Text(
                if (voiceListening) (voicePartial ?: "Listening…") else query.ifEmpty { "Search titles" },
                color = if (query.isEmpty() && !voiceListening) creamBright.copy(alpha = 0.5f) else creamBright,
                fontSize = 26.sp, fontFamily = PremiumType.mono,
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().border(1.dp, gold.copy(alpha = 0.6f)).padding(14.dp),
            )
            PremiumKeyboard.rows.forEachIndexed { r, keys ->
                androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
                    keys.forEachIndexed { c, k ->
                        val on = !navFocused && zone == 0 && cursor.row == r && cursor.col == c
                        androidx.compose.material3.Text(
                            k.label, color = if (on) androidx.compose.ui.graphics.Color(0xFF080706) else creamBright,
                            fontSize = 18.sp, fontFamily = PremiumType.mono,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            modifier = androidx.compose.ui.Modifier.width((k.units * 40f).dp)
                                .background(if (on) gold else maroon.copy(alpha = 0.6f)).padding(vertical = 8.dp),
                        )
                    }
                }
            }
            suggestions.forEachIndexed { i, s ->
                val on = !navFocused && zone == 1 && cursor.row == i
                androidx.compose.material3.Text(s.title, color = if (on) gold else creamBright, fontSize = 18.sp, fontFamily = PremiumType.body)
            }
            // The people the server found by name, with the titles they are known for: OK opens their sheet.
            if (people.isNotEmpty()) androidx.compose.material3.Text("People", color = gold, fontSize = 18.sp, fontFamily = PremiumType.mono)
            people.forEachIndexed { i, p -> OdSearchPersonRow(p, !navFocused && zone == 1 && cursor.row == suggestions.size + i) }
        }
        androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(20.dp)) {
            if (loading) androidx.compose.material3.CircularProgressIndicator(color = gold)
            else if (query.isNotBlank() && results.isEmpty()) androidx.compose.material3.Text("No titles match", color = creamBright, fontFamily = PremiumType.mono)
            results.chunked(OD_GRID_COLS).forEachIndexed { r, row ->
                androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp)) {
                    row.forEachIndexed { c, item -> PremiumTile(item, !navFocused && zone == 2 && cursor.row == r && cursor.col == c, null, false) }
                }
            }
        }
    }
}

/** One of the people search found: their name and the titles they are known for, gold under the cursor. */
@Composable
internal fun OdSearchPersonRow(person: OdSearchPerson, focused: Boolean) {
    androidx.compose.material3.Text(person.name + person.knownFor.joinToString(prefix = "  ·  ") { it.title },
        color = if (focused) gold else creamBright, fontSize = 18.sp, fontFamily = PremiumType.body, maxLines = 1,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
}

/** A cast member's sheet: their photo, name and life, and their films and series in rows. */
@Composable
internal fun OdPersonSheet(person: OdPerson, loading: Boolean, rows: List<OdPersonRow>, pos: GridPos) {
    androidx.compose.foundation.layout.Column(
        androidx.compose.ui.Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xF2080706)).padding(64.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(18.dp),
    ) {
        androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(28.dp)) {
            coil.compose.AsyncImage(odPosterUrl(person.profilePath), person.name,
                androidx.compose.ui.Modifier.size(160.dp, 220.dp).background(androidx.compose.ui.graphics.Color(0xFF1C1917)),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop)
            androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                androidx.compose.material3.Text(person.name, color = creamBright, fontSize = 40.sp, fontFamily = PremiumType.display)
                val life = listOfNotNull(person.knownForDepartment, person.birthday?.let { "Born $it" + (person.placeOfBirth?.let { p -> ", $p" } ?: "") },
                    person.deathday?.let { "Died $it" })
                androidx.compose.material3.Text(life.joinToString("  ·  "), color = creamBright.copy(alpha = 0.7f), fontSize = 15.sp, fontFamily = PremiumType.mono)
                androidx.compose.material3.Text(person.biography, color = creamBright.copy(alpha = 0.85f), fontSize = 16.sp, maxLines = 5,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = androidx.compose.ui.Modifier.width(1100.dp))
            }
        }
        if (loading) androidx.compose.material3.CircularProgressIndicator(color = gold)
        rows.forEachIndexed { r, row ->
            PremiumRowSection(row.title, row.items.size, if (r == pos.row) pos.col else 0, r == pos.row) { i, on ->
                (row.items[i] as? OdItem)?.let { PremiumTile(it, on, null, false) }
            }
        }
    }
}

/** "Film ready": the film behind the preview on screen ([head], its warmed head) can take over. */
@Composable
internal fun OdFilmReadyChip(head: OdIdentity?, modifier: androidx.compose.ui.Modifier) {
    androidx.compose.material3.Text(
        "FILM READY",
        color = androidx.compose.ui.graphics.Color(0xFF080706), fontSize = 14.sp, fontFamily = PremiumType.mono,
        modifier = modifier.background(gold).padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/**
 * Lets the parked player go (when the screen resets, [dispose], or after it stayed parked five
 * minutes, [fromWake]): the held entry is dropped and the player under the page is closed under a
 * new generation, as when it ends.
 */
internal fun releaseHeld(
    noFinalSave: IntArray,
    held: MutableState<OdWatchEntry?>,
    playerGen: androidx.compose.runtime.MutableIntState,
    lettingGo: MutableState<Boolean>,
    playing: MutableState<OdPlaying?>,
    playerReady: MutableState<Boolean>,
    overlayGone: MutableState<Boolean>,
    followLoaded: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    mutationGate: OdMutationGate,
    continueGen: OdGen,
    context: Context,
    userId: String?,
    continueEntries: MutableState<List<OdWatchEntry>>,
    dispose: Boolean = false,
    fromWake: Boolean = false,
) {
    if (held.value == null) return
    held.value = null
    playerReady.value = false
    overlayGone.value = false
    followLoaded.value = false
    lettingGo.value = true
    playing.value = null
    playerGen.intValue += 1
}

/**
 * The Kids switch, once its curtain covers the screen: everything on screen is reset for the other
 * profile, which is stored for the user, and the screen goes back to the home tab
 * (OnDemandResetAction).
 */
internal fun switchKidsProfile(
    kidsTarget: Boolean,
    context: Context,
    userId: String,
    mysteryJob: MutableState<Job?>,
    mystery: MutableState<OdMystery?>,
    noFinalSave: IntArray,
    held: MutableState<OdWatchEntry?>,
    playerGen: androidx.compose.runtime.MutableIntState,
    lettingGo: MutableState<Boolean>,
    playing: MutableState<OdPlaying?>,
    playerReady: MutableState<Boolean>,
    overlayGone: MutableState<Boolean>,
    followLoaded: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    mutationGate: OdMutationGate,
    continueGen: OdGen,
    continueEntries: MutableState<List<OdWatchEntry>>,
    resolveJob: MutableState<Job?>,
    resolving: MutableState<Boolean>,
    sheet: MutableState<OdSheet?>,
    personView: MutableState<OdPerson?>,
    detailItem: MutableState<OdDetail?>,
    backStack: MutableState<List<Pair<OdDetail?, List<OdEpisode>?>>>,
    resolveError: MutableState<String?>,
    openCategory: MutableState<OdCategory?>,
    categoryShelves: MutableState<List<OdShelf>?>,
    voiceGen: IntArray,
    voiceRecognizer: Array<SpeechRecognizer?>,
    voiceListening: MutableState<Boolean>,
    voicePartial: MutableState<String?>,
    query: MutableState<String>,
    searchResults: MutableState<List<OdItem>>,
    searchFilter: MutableState<String?>,
    billboardPicks: MutableState<Map<String, OdBillboardPick>>,
    recRails: MutableState<List<OdShelf>>,
    similarItems: MutableState<List<OdItem>>,
    home: MutableState<OdHome?>,
    homeLoading: MutableState<Boolean>,
    kids: MutableState<Boolean>,
    homeColMemory: MutableMap<Int, Int>,
    profileMenuOpen: MutableState<Boolean>,
    activeTabId: MutableState<String>,
    screen: MutableState<String>,
    homeFilter: MutableState<String?>,
    vaultSelectedService: MutableState<CatalogService?>,
    navFocused: MutableState<Boolean>,
    navIndex: MutableState<Int>,
    pos: MutableState<GridPos>,
    searchZone: MutableState<Int>,
) = OnDemandResetAction(
    kidsTarget, context, userId, mysteryJob, mystery, noFinalSave, held, playerGen, lettingGo, playing, playerReady,
    overlayGone, followLoaded, scope, mutationGate, continueGen, continueEntries, resolveJob, resolving, sheet,
    personView, detailItem, backStack, resolveError, openCategory, categoryShelves, voiceGen, voiceRecognizer,
    voiceListening, voicePartial, query, searchResults, searchFilter, billboardPicks, recRails, similarItems, home,
    homeLoading, kids, homeColMemory, profileMenuOpen, activeTabId, screen, homeFilter, vaultSelectedService,
    navFocused, navIndex, pos, searchZone,
).invoke()
