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

    val premiumSettings = remember { AdvancedSettingsState(context, serverUrl, memberName, userId) }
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
    val trailerFilm = remember { ConcurrentHashMap<String, Boolean?>() }
    val trailerAnswers = remember { ConcurrentHashMap<Triple<Long, Boolean, Boolean>, Boolean?>() }
    val trailerTargets = remember { ConcurrentHashMap<Triple<Long, Boolean, Boolean>, OdTrailer?>() }
    val filmWarm = remember { arrayOfNulls<Job>(1) }
    val filmHeads = remember { mutableStateMapOf<String, Int>() }
    val mysteryMusic = remember { OdMysteryMusic(context) }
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
    val vaultItems = remember { mutableStateOf<List<CatalogItem>>(emptyList()) }
    val skimming = remember { mutableStateOf(false) }
    val activeTabId = remember { mutableStateOf(OD_HOME_TAB.id) }
    val homeFilter = remember { mutableStateOf(OD_HOME_TAB.filter) }
    val openCategory = remember { mutableStateOf<OdCategory?>(null) }
    val myListEntries = remember { mutableStateOf<List<OdWatchEntry>>(emptyList()) }
    val detailTakenOver = remember { mutableStateOf(false) }
    val episodesFor = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val detailNotice = remember { mutableStateOf<Pair<String, Any>?>(null) }
    val personLoading = remember { mutableStateOf(false) }
    val homeNotice = remember { mutableStateOf<String?>(null) }
    val previewHandoff = remember { mutableStateOf<Pair<String, Any>?>(null) }
    val home = remember { mutableStateOf<OdHome?>(null) }
    val mysteryJob = remember { mutableStateOf<Job?>(null) }
    val categoryReturnPos = remember { mutableStateOf<GridPos?>(null) }
    val vaultMediaType = remember { mutableStateOf("movie") }
    val voiceListening = remember { mutableStateOf(false) }
    val voicePartial = remember { mutableStateOf<String?>(null) }
    val voiceUsePopup = remember { mutableStateOf(false) }
    val searchFilter = remember { mutableStateOf("all") }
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
    val searchResults = remember { mutableStateOf<Pair<String, List<OdItem>>?>(null) }
    val billboardPicks = remember { mutableStateOf<List<OdItem>?>(null) }
    val recRails = remember { mutableStateOf<List<Pair<String, List<OdItem>>>?>(null) }
    val similarItems = remember { mutableStateOf<List<OdItem>?>(null) }
    val billboard = remember { mutableStateOf<OdBillboardPick?>(null) }
    val billboardPending = remember { mutableStateOf(true) }
    val categories = remember { mutableStateOf<List<OdCategory>>(emptyList()) }
    val cinemasHome = remember { mutableStateOf<OdHome?>(null) }
    val resolvePreviewRef = remember { mutableStateOf<suspend (OdPreviewTarget) -> Any?>({ null }) }
    val activePreview = remember { mutableStateOf<OdPreviewTarget?>(null) }
    val exitCurtain = remember { androidx.compose.animation.core.Animatable(0f) }
    val overlayAlpha = remember { androidx.compose.animation.core.Animatable(0f) }
    val leavingPlayer = remember { mutableStateOf(false) }
    val focusDetailRow = remember { mutableStateOf(0) }
    val holding = remember { mutableStateOf(false) }

    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The recogniser's popup hands back its best match as the search query.
        val spoken = result.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (!spoken.isNullOrBlank()) { query.value = spoken; jumpToResults.value = true }
        voiceListening.value = false
    }
    val voiceMicPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Without the microphone the system popup is used instead of listening in the app.
        voiceUsePopup.value = !granted
    }

    // The home feed (again whenever the profile switches between Kids and the regular one).
    LaunchedEffect(kids.value) { HomeLoader(userId, homeLoading, kids, home).run() }
    // The billboard pick for the active filter; a failure leaves the home without one.
    LaunchedEffect(kids.value, homeFilter.value) {
        billboardPending.value = true
        billboard.value = runCatching {
            OnDemandClient.billboard(userId, homeFilter.value?.takeIf { it != "cinemas" }, kids.value)
        }.getOrNull()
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

    val homeRows = odHomeRows(
        if (homeFilter.value == "cinemas") cinemasHome.value else home.value,
        billboard.value, categories.value, homeFilter.value, openCategory.value, categoryShelves.value,
    )
    // A pending Continue focus lands once the rows it points into are in.
    LaunchedEffect(homeRows, continueFocus.value) {
        OnDemandScreenHomeRows(homeRows, homeColMemory, continueFocus, screen, openCategory, homeFilter, kids,
            profileMenuOpen, activeTabId, vaultSelectedService, navFocused, navIndex, pos, searchZone).invoke(this)
    }

    // Back: a page or overlay closes first, another tab returns home, and on home a second press
    // within the window leaves Premium.
    BackHandler {
        if (!handleBack(detailItem, sheet, subtitlePanel, episodesPage, personView, castOpen, detailPos, backStack,
                profileMenuOpen, navFocused, navIndex, openCategory, categoryShelves, categoryReturnPos, pos, mystery,
                mysteryJob)
        ) {
            if (activeTabId.value != OD_HOME_TAB.id) {
                onDemandScreenGoto(homeColMemory, PremiumKeyboard, kids, profileMenuOpen, activeTabId, screen,
                    homeFilter, vaultSelectedService, openCategory, navFocused, navIndex, pos, searchZone, OD_HOME_TAB.id)
            } else {
                val now = android.os.SystemClock.elapsedRealtime()
                if (backArmedAt.value != 0L && now - backArmedAt.value in 0L..2500L) onClose()
                else backArmedAt.value = now
            }
        }
    }

    OnDemandScreenContent(
        premiumSettings, premiumIntro, playing.value, rootFocus, wakeKey, context, continueEntries.value,
        noFinalSave, scope, mutationGate, continueGen, previewSources, previewLookupLock, playSources,
        previewHandoffRef, detailKind, detailColMemory, okLongPressed, watchedGen,
        odDetailRows(detailItem.value, castOpen.value), held.value, homeRows, OD_TABS, emptyList(), personColMemory,
        emptyList(), searchResults.value?.second ?: emptyList(), lastStepAt, homeColMemory, onClose, emptySet(),
        false, emptySet(), activePreview.value, trailerFilm, emptySet(), mysteryMusic, voiceGen, voiceRecognizer,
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
        filmHeads, false, billboardPending.value, homeRows, emptyMap(), emptyList(), resolvePreviewRef, homeLoading,
        categoryLoading, previewSettings, trailerAnswers, trailerTargets, filmWarm, previewStarts, searchLoading,
        OdFocus.trailers4k(), vaultServicesLoading, vaultItemsLoading, vaultLoadingMore, vaultHasMore, vaultPage,
        false, pausedPage, episodesLoading, episodesError, outNowBanner, backArmedAt, searchResults, billboardPicks,
        recRails, similarItems,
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
    }
}

/**
 * The home rows for a feed: the billboard pick first, the genre categories (home without a filter),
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
): List<OdRow> {
    val rows = ArrayList<OdRow>()
    val type = filter?.takeIf { it == "tv" || it == "movie" }
    if (openCategory != null) {
        categoryShelves.orEmpty().filter { it.items.isNotEmpty() }.forEach { rows.add(OdRow.Shelf(it)) }
        return rows
    }
    if (billboard != null && (type == null || billboard.item.mediaType == type)) {
        rows.add(OdRow.Billboard(billboard.item, billboard.reason, billboard.meta))
    }
    if (filter == null && categories.isNotEmpty()) rows.add(OdRow.Categories(categories))
    feed?.shelves.orEmpty().forEach { shelf ->
        val items = if (type == null) shelf.items else shelf.items.filter { it.mediaType == type }
        if (items.isNotEmpty()) rows.add(OdRow.Shelf(shelf.copy(items = items)))
    }
    return rows
}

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
 * The rows of a title page: the action buttons (Episodes for a series), the seasons of a series, and
 * the cast once the Cast button opened it.
 */
internal fun odDetailRows(detail: OdDetail?, castOpen: Boolean): List<OdDetailRow> {
    if (detail == null) return emptyList()
    val rows = ArrayList<OdDetailRow>()
    val buttons = OdHeroButton.values().filter { it != OdHeroButton.Episodes || detail.mediaType == "tv" }
    buttons.forEach { rows.add(OdDetailRow.Action(it)) }
    val seasons = detail.seasons.orEmpty().filter { it.episodeCount > 0 }
    if (seasons.isNotEmpty()) rows.add(OdDetailRow.Seasons(ArrayList(seasons)))
    if (castOpen && detail.cast.isNotEmpty()) rows.add(OdDetailRow.Cast(detail.cast))
    return rows
}

/** Progress (0..1) of each Continue entry, keyed by "mediaType:tmdbId". */
internal fun odProgressById(entries: List<OdWatchEntry>): Map<String, Float> =
    entries.filter { it.durationMs > 0 }
        .associate { it.mediaType + ":" + it.tmdbId to (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }

/** Titles across one row of the search results and of a vault service's grid. */
internal const val OD_GRID_COLS = 5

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
    vaultItems: MutableState<List<CatalogItem>>,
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
 * result opens; in the vault a service opens its titles and a title its page.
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
    vaultItems: MutableState<List<CatalogItem>>,
    openCategory: MutableState<OdCategory?>,
    categoryReturnPos: MutableState<GridPos?>,
    open: (OdItem) -> Unit,
) {
    val p = pos.value
    when (screen.value) {
        "search" -> when (searchZone.value) {
            0 -> PremiumKeyboard.rows.getOrNull(p.row)?.getOrNull(p.col)?.let { query.value = PremiumKeyboard.type(query.value, it.label) }
            1 -> searchSuggestions.getOrNull(p.row)?.let(open)
            else -> searchGrid.getOrNull(p.row * OD_GRID_COLS + p.col)?.let(open)
        }
        "vault" -> {
            if (vaultSelectedService.value == null) {
                vaultServices.value.getOrNull(p.col)?.let { vaultSelectedService.value = it; pos.value = GridPos(0, 0) }
            } else {
                vaultItems.value.getOrNull(p.row * OD_GRID_COLS + p.col)?.let { open(it.toOdItem()) }
            }
        }
        else -> when (val row = homeRows.getOrNull(p.row)) {
            is OdRow.Billboard -> open(row.item)
            is OdRow.Shelf -> row.shelf.items.getOrNull(p.col)?.let(open)
            is OdRow.MyList -> row.items.getOrNull(p.col)?.let(open)
            is OdRow.Continue -> row.entries.getOrNull(p.col)?.let { open(it.first) }
            is OdRow.KidsHero -> row.shows.getOrNull(p.col)?.let(open)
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
