/*
 * Turns each remote-control key event of the on-demand screen into state changes and returns
 * whether the key was consumed; a false result lets the key go on to whatever handles it next.
 * Handling is layered: the settings panel, the woken detail chrome, the kids switch, the mystery
 * overlay, the subtitle panel, the episodes page and the options sheet each claim the event and
 * return before the base screens see it, so their order decides which layer wins. All state lives
 * in the Compose state holders and one-slot arrays passed to the constructor, which the UI shares;
 * the handler keeps no state of its own. OK is split across KeyDown and KeyUp through
 * okLongPressed: a tap acts on release, a hold acts once on its first repeat, and the flag turns
 * the later release into a no-op. Moving and activating are delegated to helpers such as
 * moveShelves, moveGrid, activate, activateDetail and playStream, which get the same shared state.
 */
package au.melnerix.tv

import android.content.Context
import android.os.SystemClock
import android.speech.SpeechRecognizer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.isRepeat
import au.melnerix.tv.tv2.AdvancedSettingsState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

/** Key handler for the on-demand screen. */
class OnDemandKeyHandler(
    private val premiumSettings: AdvancedSettingsState,
    private val wakeKey: Array<Key?>,
    private val context: Context,
    private val userId: String,
    private val memberName: String,
    private val okLongPressed: BooleanArray,
    private val tabs: List<OdTab>,
    private val personRows: List<OdPersonRow>,
    private val personColMemory: MutableMap<Int, Int>,
    private val detailRows: List<OdDetailRow>,
    private val detailColMemory: MutableMap<Int, Int>,
    private val detailKind: Array<Any?>,
    private val searchSuggestions: List<OdItem>,
    private val lastStepAt: LongArray,
    private val homeRows: List<OdRow>,
    private val homeColMemory: MutableMap<Int, Int>,
    private val kidsSwitch: androidx.compose.runtime.MutableState<Boolean?>,
    private val mystery: androidx.compose.runtime.MutableState<OdMystery?>,
    private val detailItem: androidx.compose.runtime.MutableState<OdDetail?>,
    private val detailInteraction: androidx.compose.runtime.MutableState<Long>,
    private val detailChromeHidden: androidx.compose.runtime.MutableState<Boolean>,
    private val subtitlePanel: androidx.compose.runtime.MutableState<Int?>,
    private val episodesPage: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedSeason: androidx.compose.runtime.MutableState<Int>,
    private val ebPane: androidx.compose.runtime.MutableState<Int>,
    private val ebEpisode: androidx.compose.runtime.MutableState<Int>,
    private val ebTargetEpisode: androidx.compose.runtime.MutableState<Int?>,
    private val episodes: androidx.compose.runtime.MutableState<List<OdEpisode>>,
    private val continueShown: List<OdWatchEntry>,
    private val held: androidx.compose.runtime.MutableState<OdWatchEntry?>,
    private val playing: androidx.compose.runtime.MutableState<OdPlaying?>,
    private val premiumIntro: OdIntroState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val noFinalSave: IntArray,
    private val playerGen: androidx.compose.runtime.MutableIntState,
    private val lettingGo: androidx.compose.runtime.MutableState<Boolean>,
    private val playerReady: androidx.compose.runtime.MutableState<Boolean>,
    private val overlayGone: androidx.compose.runtime.MutableState<Boolean>,
    private val followLoaded: androidx.compose.runtime.MutableState<Boolean>,
    private val mutationGate: OdMutationGate,
    private val continueGen: OdGen,
    private val continueEntries: androidx.compose.runtime.MutableState<List<OdWatchEntry>>,
    private val resolving: androidx.compose.runtime.MutableState<Boolean>,
    private val resolveError: androidx.compose.runtime.MutableState<String?>,
    private val resumePulse: androidx.compose.runtime.MutableState<Boolean>,
    private val trailerHandover: androidx.compose.runtime.MutableState<Boolean>,
    private val resolveJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val previewLookupLock: kotlinx.coroutines.sync.Mutex,
    private val previewSources: HashMap<String, OdStreamSource>,
    private val playSources: HashMap<String, OdStreamSource>,
    private val followTarget: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
    private val previewHandoffRef: Array<Pair<String, Any>?>,
    private val followIsTrailer: androidx.compose.runtime.MutableState<Boolean>,
    private val detailPos: androidx.compose.runtime.MutableState<GridPos>,
    private val castOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val detailClipShowing: androidx.compose.runtime.MutableState<Boolean>,
    private val detailLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val sheet: androidx.compose.runtime.MutableState<OdSheet?>,
    private val personView: androidx.compose.runtime.MutableState<OdPerson?>,
    private val backStack: androidx.compose.runtime.MutableState<List<Pair<OdDetail?, List<OdEpisode>?>>>,
    private val continueFocus: androidx.compose.runtime.MutableState<Int?>,
    private val watchedGen: OdGen,
    private val watchedEntries: androidx.compose.runtime.MutableState<List<OdWatchedEntry>>,
    private val reminders: androidx.compose.runtime.MutableState<List<OdReminder>>,
    private val navFocused: androidx.compose.runtime.MutableState<Boolean>,
    private val detailResume: OdWatchEntry?,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val pos: androidx.compose.runtime.MutableState<GridPos>,
    private val comingDates: androidx.compose.runtime.MutableState<Map<String, String>>,
    private val navIndex: androidx.compose.runtime.MutableState<Int>,
    private val profileMenuOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val profileMenuIndex: androidx.compose.runtime.MutableState<Int>,
    private val personPos: androidx.compose.runtime.MutableState<GridPos>,
    private val searchZone: androidx.compose.runtime.MutableState<Int>,
    private val searchGrid: List<OdItem>,
    private val searchPeople: List<OdSearchPerson>,
    private val searchLeftFrom: androidx.compose.runtime.MutableState<Int>,
    private val kbReturnPos: androidx.compose.runtime.MutableState<GridPos>,
    private val vaultSelectedService: androidx.compose.runtime.MutableState<CatalogService?>,
    private val vaultServices: androidx.compose.runtime.MutableState<List<CatalogService>>,
    private val vaultItems: androidx.compose.runtime.MutableState<List<OdItem>>,
    private val skimming: androidx.compose.runtime.MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val kids: androidx.compose.runtime.MutableState<Boolean>,
    private val activeTabId: androidx.compose.runtime.MutableState<String>,
    private val homeFilter: androidx.compose.runtime.MutableState<String?>,
    private val openCategory: androidx.compose.runtime.MutableState<OdCategory?>,
    private val isDetailReminded: Boolean,
    private val myListEntries: androidx.compose.runtime.MutableState<List<OdWatchEntry>>,
    private val trailerKeys: Set<String>,
    private val detailTakenOver: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
    private val episodesFor: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    private val detailNotice: androidx.compose.runtime.MutableState<Pair<String, Any>?>,
    private val personLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val activePreview: OdPreviewTarget?,
    private val trailerFilm: ConcurrentHashMap<String, OdIdentity>,
    private val guessedPreviewStarts: Set<String>,
    private val remindedKeys: Set<String>,
    private val homeNotice: androidx.compose.runtime.MutableState<String?>,
    private val previewHandoff: androidx.compose.runtime.MutableState<Pair<String, Any>?>,
    private val home: androidx.compose.runtime.MutableState<OdHome?>,
    private val mysteryMusic: OdMysteryMusic,
    private val mysteryJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val categoryReturnPos: androidx.compose.runtime.MutableState<GridPos?>,
    private val vaultMediaType: androidx.compose.runtime.MutableState<String>,
    private val voiceMicPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val voiceListening: androidx.compose.runtime.MutableState<Boolean>,
    private val voiceGen: IntArray,
    private val voiceRecognizer: Array<SpeechRecognizer?>,
    private val voicePartial: androidx.compose.runtime.MutableState<String?>,
    private val voiceUsePopup: androidx.compose.runtime.MutableState<Boolean>,
    private val voiceLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    private val searchFilter: androidx.compose.runtime.MutableState<String?>,
    private val jumpToResults: androidx.compose.runtime.MutableState<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val backResumesHeld: androidx.compose.runtime.MutableState<Boolean>,
    private val categoryShelves: androidx.compose.runtime.MutableState<List<OdShelf>?>,
) : (KeyEvent) -> Boolean {
    // Returns true when the key is consumed. The checks run from top to bottom and the first layer
    // that applies returns, so a new overlay has to sit above every layer it should shadow.
    // Several layers return false for Back so that the back handling outside this function can
    // deal with it.
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun invoke(event: KeyEvent): Boolean {
        // While the advanced settings panel is open, every key is consumed here, Back included,
        // and nothing else on the screen reacts.
        if (premiumSettings.isOpen) return true
        // The release of a key that woke the hidden detail chrome is eaten as well.
        if (wakeKey[0] != null && event.type == KeyEventType.KeyUp && event.key == wakeKey[0]) {
            // The slot is cleared first, so only that one release is eaten; the next press of the
            // same key is handled normally.
            wakeKey[0] = null
            return true
        }
        // While the kids switch or the mystery overlay is up, every key is consumed except Back.
        // Back returns false so it reaches the back handling outside, and no state changes here.
        if (kidsSwitch.value != null || mystery.value != null) return event.key != Key.Back
        if (detailItem.value != null) {
            // Each KeyDown over a detail bumps this counter; KeyUp does not, so one press counts
            // once.
            if (event.type == KeyEventType.KeyDown) detailInteraction.value = detailInteraction.value + 1
            // With the detail chrome hidden, the first press only reveals it. Its key is stored in
            // wakeKey so the matching KeyUp is eaten by the check above. Every event is consumed
            // without acting, so the press that wakes the chrome can't also move focus or open
            // something.
            if (detailChromeHidden.value) {
                if (event.type == KeyEventType.KeyDown) {
                    detailChromeHidden.value = false
                    wakeKey[0] = event.key
                }
                return true
            }
        }
        // The subtitle panel claims keys only over an open detail. If it is set while no detail is
        // open, the event falls through to the layers below.
        subtitlePanel.value?.let { idx ->
            if (detailItem.value != null) {
                if (event.key == Key.Back) return false
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // Rows run from 0 to 3, and Up at 0 or Down at 3 stays put. For example,
                        // index 3 plus Down is coerced back to 3.
                        Key.DirectionUp -> subtitlePanel.value = (idx - 1).coerceAtLeast(0)
                        Key.DirectionDown -> subtitlePanel.value = (idx + 1).coerceAtMost(3)
                        // Left steps the focused row's setting one way, and Right or OK steps it
                        // the other way, through OdSubtitlePanel.step for this user. The panel
                        // index itself does not move.
                        Key.DirectionLeft -> OdSubtitlePanel.step(context, userId, idx, false)
                        Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                            OdSubtitlePanel.step(context, userId, idx, true)
                        // Menu and Escape close the panel by clearing its index. Back was already
                        // passed on above.
                        Key.Menu, Key.Escape -> subtitlePanel.value = null
                    }
                }
                return true
            }
        }
        val detail = detailItem.value
        // On the episodes page over a detail, pane 0 is the season list and any other pane value
        // is the episode list, with ebEpisode as the focused episode. Moves happen on KeyDown; the
        // OK action happens on KeyUp.
        if (episodesPage.value && detail != null) {
            if (event.key == Key.Back) return false
            // Seasons with no episodes are skipped, so the list navigated here can be shorter than
            // detail.seasons.
            val seasons = detail.seasons.orEmpty().filter { it.episodeCount > 0 }
            // If the selected season is not in the filtered list, si falls back to 0. Up then
            // finds nothing at index -1, and Down moves to the second entry. For example, seasons
            // 1, 2 and 3 with season 2 selected give si = 1.
            val si = seasons.indexOfFirst { it.seasonNumber == selectedSeason.value }.coerceAtLeast(0)
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.DirectionUp -> when {
                        // In the episode pane, Up moves back one episode and stops at 0.
                        ebPane.value != 0 -> ebEpisode.value = (ebEpisode.value - 1).coerceAtLeast(0)
                        else -> {
                            // In the season pane, Up selects the previous season, resets the
                            // focused episode to 0 and clears ebTargetEpisode. At the first
                            // season, getOrNull returns null and nothing changes.
                            val prev = seasons.getOrNull(si - 1)
                            if (prev != null && prev.seasonNumber != selectedSeason.value) {
                                selectedSeason.value = prev.seasonNumber
                                ebEpisode.value = 0
                                ebTargetEpisode.value = null
                            }
                        }
                    }
                    Key.DirectionDown -> when {
                        // The episode index is capped at the last episode, and with an empty list
                        // the cap is coerced up to 0. For example, 12 episodes cap the index at 11
                        // and 0 episodes cap it at 0.
                        ebPane.value != 0 ->
                            ebEpisode.value = (ebEpisode.value + 1).coerceAtMost((episodes.value.size - 1).coerceAtLeast(0))
                        else -> {
                            // Down selects the next season in the same way. At the last season,
                            // getOrNull returns null and nothing changes.
                            val nxt = seasons.getOrNull(si + 1)
                            if (nxt != null && nxt.seasonNumber != selectedSeason.value) {
                                selectedSeason.value = nxt.seasonNumber
                                ebEpisode.value = 0
                                ebTargetEpisode.value = null
                            }
                        }
                    }
                    // Left always returns to the season pane. Right enters the episode pane only
                    // when episodes are loaded, so pane 1 is never entered with nothing to focus.
                    Key.DirectionLeft -> ebPane.value = 0
                    Key.DirectionRight -> if (episodes.value.isNotEmpty()) ebPane.value = 1
                    // Menu or Escape closes the page; Back returned false above.
                    Key.Menu, Key.Escape -> episodesPage.value = false
                }
            } else if (event.type == KeyEventType.KeyUp && event.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)) {
                // The release of a held OK that already fired its action on the first repeat is
                // swallowed, so it doesn't act on the page as well.
                if (okLongPressed[0]) {
                    // Clearing the flag here lets the next tap act on its release again.
                    okLongPressed[0] = false
                } else if (ebPane.value == 0) {
                    if (episodes.value.isNotEmpty()) ebPane.value = 1
                } else {
                    // getOrNull means that an ebEpisode past the end of the list makes the release
                    // do nothing, not throw.
                    val ep = episodes.value.getOrNull(ebEpisode.value)
                    if (ep != null) {
                        // The page is closed before playback is considered, including when
                        // resumeHeld takes over.
                        episodesPage.value = false
                        // If resumeHeld returns true for this exact title, season and episode,
                        // nothing more is done here and no new stream is requested.
                        if (resumeHeld(held, playing, detail.tmdbId, detail.mediaType, selectedSeason.value, ep.episodeNumber)) return true
                        // The episode count comes from the unfiltered season list. It is null if
                        // that season is missing there.
                        val cnt = detail.seasons?.firstOrNull { it.seasonNumber == selectedSeason.value }?.episodeCount
                        // A continue-watching entry that matches title, season and episode
                        // supplies the start position. Without one, playback starts at 0 ms.
                        val ck = continueShown.firstOrNull {
                            it.tmdbId == detail.tmdbId && it.mediaType == detail.mediaType &&
                                it.season == selectedSeason.value && it.episode == ep.episodeNumber
                        }
                        // Starts the chosen episode with the count, poster and resume position
                        // worked out above. Every shared state holder is passed through, so
                        // playStream can update the player, preview and detail state itself.
                        playStream(
                            context, userId, memberName, premiumIntro, scope, noFinalSave, held, playerGen,
                            lettingGo, playing, playerReady, overlayGone, followLoaded, mutationGate, continueGen,
                            continueEntries, resolving, resolveError, resumePulse, trailerHandover, resolveJob,
                            detailItem, previewLookupLock, previewSources, playSources, followTarget,
                            previewHandoffRef, followIsTrailer, detailKind, detailColMemory, detailPos, castOpen,
                            subtitlePanel, detailChromeHidden, detailClipShowing, selectedSeason, detailLoading,
                            detail.tmdbId, detail.mediaType, selectedSeason.value, ep.episodeNumber,
                            cnt, detail.posterPath,
                            ck?.positionMs ?: 0L, true,
                        )
                    }
                }
            }
            return true
        }
        // The options sheet takes all keys while it is open. It is checked after the subtitle
        // panel and episodes page, so it sits above the base screens but below those two.
        sheet.value?.let { sh ->
            if (event.key == Key.Back) return false
            if (event.type == KeyEventType.KeyDown) {
                // Up and Down move the sheet's index through OdFocus.menuStep, which gets the
                // action count, the direction and whether the key is a repeat. A new copy is
                // assigned so the state holder sees a changed value.
                if (event.key in listOf(Key.DirectionUp, Key.DirectionDown)) {
                    sheet.value = sh.copy(
                        index = OdFocus.menuStep(
                            sh.index, sh.acts.size, event.key == Key.DirectionUp, event.isRepeat(),
                        ),
                    )
                } else if (event.key == Key.Menu || event.key == Key.Escape) {
                    // Menu or Escape dismisses the sheet; Back returned false above.
                    sheet.value = null
                }
            } else if (event.type == KeyEventType.KeyUp && event.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)) {
                // Swallow the OK that opened the sheet so it can't also fire row 0 of the options list.
                if (okLongPressed[0]) {
                    okLongPressed[0] = false
                } else {
                    // A tap runs the sheet's current action through runSheetAction. It gets the
                    // sheet holder and the continue-watching and watched lists, each with its
                    // generation counter.
                    runSheetAction(
                        sheet, scope, context, userId, mutationGate, continueGen, watchedGen, continueEntries,
                        watchedEntries,
                    )
                }
            }
            return true
        }
        // On the base screens, KeyDown handles movement, Menu, Search and Escape, plus the
        // long-press half of OK. KeyUp further down handles the tap half of OK.
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                // The result of openOptionsForCursor is returned as it is, so that call decides
                // whether Menu counts as consumed.
                Key.Menu -> {
                    // Menu opens the options sheet for whatever the cursor is on.
                    return openOptionsForCursor(
                        detailRows, homeRows, navFocused, personView, sheet, detailItem, detailPos, episodes,
                        selectedSeason, watchedEntries, continueEntries, screen, pos,
                    )
                }
                // Arrow keys are routed by where focus is, checked in this order: profile button,
                // nav tabs, person page, detail, then the search, home or other grid screens.
                Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown -> {
                    if (navFocused.value && navIndex.value == -1) {
                        // The profile button has focus: Up/Down walk the menu, Right drops into the nav tabs.
                        when (event.key) {
                            Key.DirectionUp -> if (profileMenuOpen.value) {
                                profileMenuIndex.value =
                                    OdFocus.menuStep(
                                        profileMenuIndex.value, OD_PROFILE_ACTS.size, true, event.isRepeat(),
                                    )
                            }
                            // With the menu closed, Down leaves the nav bar for the content. Up
                            // with the menu closed does nothing.
                            Key.DirectionDown -> when {
                                profileMenuOpen.value -> {
                                    profileMenuIndex.value =
                                        OdFocus.menuStep(
                                            profileMenuIndex.value, OD_PROFILE_ACTS.size, false, event.isRepeat(),
                                        )
                                }
                                else -> navFocused.value = false
                            }
                            Key.DirectionLeft -> profileMenuOpen.value = false
                            Key.DirectionRight -> {
                                profileMenuOpen.value = false
                                // Right lands on the home tab's index. If that tab is not in tabs,
                                // indexOf gives -1 and the coerce puts focus on tab 0.
                                navIndex.value = tabs.indexOf(OD_HOME_TAB).coerceAtLeast(0)
                            }
                        }
                    } else if (navFocused.value) {
                        when (event.key) {
                            // Left from the first tab moves to the profile button (index -1) and
                            // opens its menu on the first row.
                            Key.DirectionLeft -> if (navIndex.value == 0) {
                                navIndex.value = -1
                                profileMenuOpen.value = true
                                profileMenuIndex.value = 0
                            } else {
                                navIndex.value = (navIndex.value - 1).coerceAtLeast(0)
                            }
                            // Right stops at the last tab. Up is not handled on the tabs, so it is
                            // consumed with no effect.
                            Key.DirectionRight -> navIndex.value = (navIndex.value + 1).coerceAtMost(tabs.size - 1)
                            Key.DirectionDown -> navFocused.value = false
                        }
                    } else if (personView.value != null) {
                        // Person page: walk its own shelves, not the (hidden) home grid.
                        val ppRows = personRows
                        // Each shelf width is coerced to at least 1, so an empty shelf is passed
                        // to moveShelves as one column, not zero.
                        val ppRowCounts = ppRows.map { r -> r.items.size.coerceAtLeast(1) }
                        val ppNext = moveShelves(personPos.value, ppRowCounts, event.key, personColMemory)
                        personPos.value = ppNext
                    } else if (detailItem.value != null) {
                        // The position before the move is kept so that row changes and column
                        // changes can be told apart below.
                        val before = detailPos.value
                        val rows = detailRows
                        // Widths come from odDetailRowWidth for each row. Column memory for the
                        // detail lives in detailColMemory, keyed by row index, which is why the
                        // Episodes row's index is removed below.
                        val widths = rows.map { it.odDetailRowWidth() }
                        detailPos.value = moveShelves(detailPos.value, widths, event.key, detailColMemory)
                        // Entering the seasons row lands on the selected season; moving along it selects that season.
                        val newPos = detailPos.value
                        val destRow = rows.getOrNull(newPos.row)
                        if (destRow is OdDetailRow.Seasons) {
                            if (newPos.row != before.row) {
                                // On entering the seasons row, the column is replaced with the
                                // selected season's place in that row, or 0 if it is not there.
                                // This overrides any remembered column for this row.
                                detailPos.value = GridPos(
                                    newPos.row,
                                    destRow.seasons.indexOfFirst { it.seasonNumber == selectedSeason.value }
                                        .coerceAtLeast(0),
                                )
                            } else if (newPos.col != before.col) {
                                // Moving along the row selects the season under the cursor. For
                                // example, moving from column 0 to 1 over seasons 1 and 2 selects
                                // season 2.
                                val dest = destRow.seasons.getOrNull(newPos.col)
                                if (dest != null) selectedSeason.value = dest.seasonNumber
                                // Switching season changes the episode count; drop the remembered column so we don't go out of range.
                                detailColMemory.remove(rows.indexOfFirst { it is OdDetailRow.Episodes })
                            }
                        }
                        // Leaving the open cast row upward closes it and hands focus back to the Cast button.
                        if (castOpen.value && before.row != newPos.row &&
                            rows.getOrNull(before.row) is OdDetailRow.Cast && newPos.row < before.row
                        ) {
                            castOpen.value = false
                            detailKind[0] = OdHeroButton.Cast
                            // Focus goes to the row holding the Cast action button, or to row 0 if
                            // there is none, and detailKind[0] is set to the Cast button.
                            detailPos.value = GridPos(rows.indexOfFirst { it is OdDetailRow.Action && it.button == OdHeroButton.Cast }.coerceAtLeast(0), 0)
                        }
                    } else if (screen.value == "search") {
                        // Zone 0 is the on-screen keyboard, zone 1 is the suggestions-and-people
                        // list, and any other value is the results grid.
                        when (searchZone.value) {
                            0 -> {
                                // PremiumKeyboard.move returns null when the key leads off the
                                // keyboard. Only then do the zone changes below apply: Right goes
                                // to the results, Up to the nav bar and Down to the suggestions.
                                val moved = PremiumKeyboard.move(pos.value, event.key)
                                if (moved != null) {
                                    pos.value = moved
                                } else if (event.key == Key.DirectionRight) {
                                    toResults(searchGrid, searchZone, searchLeftFrom, pos, kbReturnPos)
                                } else if (event.key == Key.DirectionUp) {
                                    navFocused.value = true
                                } else if (event.key == Key.DirectionDown && (searchSuggestions.isNotEmpty() || searchPeople.isNotEmpty())) {
                                    kbReturnPos.value = pos.value
                                    searchZone.value = 1
                                    pos.value = GridPos(0, 0)
                                }
                            }
                            1 -> when (event.key) {
                                Key.DirectionUp -> {
                                    // Up walks the list one row at a time. From row 0 it returns
                                    // to the keyboard's last row at column 0, not to the saved
                                    // kbReturnPos.
                                    pos.value = if (pos.value.row > 0) {
                                        GridPos(pos.value.row - 1, 0)
                                    } else {
                                        searchZone.value = 0
                                        GridPos(PremiumKeyboard.rows.lastIndex, 0)
                                    }
                                }
                                // Down stops at the last entry of suggestions plus people; for
                                // example, 3 suggestions and 2 people cap the row at 4. Left is
                                // not handled in this zone and is consumed with no effect.
                                Key.DirectionDown ->
                                    pos.value = GridPos((pos.value.row + 1).coerceAtMost((searchSuggestions.size + searchPeople.size - 1).coerceAtLeast(0)), 0)
                                Key.DirectionRight -> toResults(searchGrid, searchZone, searchLeftFrom, pos, kbReturnPos)
                            }
                            else -> {
                                // In the results grid, Left from column 0 and Up from row 0 leave
                                // the grid. Other moves stay inside it through moveGrid, using the
                                // current screen's row widths.
                                if (event.key == Key.DirectionLeft && pos.value.col == 0) {
                                    // The suggestion zone lists the suggestions, then the people.
                                    toLeft(searchSuggestions + searchPeople, searchLeftFrom, searchZone, kbReturnPos, pos)
                                } else if (event.key == Key.DirectionUp && pos.value.row == 0) {
                                    navFocused.value = true
                                } else {
                                    pos.value = moveGrid(
                                        pos.value,
                                        rowWidths(
                                            homeRows, searchSuggestions, searchGrid, screen, vaultSelectedService,
                                            vaultServices, vaultItems, searchZone,
                                        ),
                                        event.key,
                                    )
                                }
                            }
                        }
                    } else if (screen.value == "home") {
                        // Home shelves are rate-limited. Vertical steps need 300 ms between them
                        // and horizontal steps 125 ms, and odStepAllowed decides using the repeat
                        // count and the event times.
                        val stepMs = if (event.key == Key.DirectionUp || event.key == Key.DirectionDown) 300L else 125L
                        val native = event.nativeKeyEvent
                        // now is never earlier than the event's own timestamp, because it takes
                        // whichever of the clock and native.eventTime is later.
                        val now = maxOf(SystemClock.uptimeMillis(), native.eventTime)
                        // When odStepAllowed refuses, the event is still consumed by the return
                        // true below, but nothing moves and lastStepAt keeps its old value.
                        if (odStepAllowed(native.repeatCount, native.eventTime, now, lastStepAt[0], stepMs)) {
                            // Two accepted steps less than 400 ms apart set skimming, and this
                            // handler only ever sets it to true. For example, steps at 1000 ms and
                            // 1300 ms set it, while steps at 1000 ms and 1500 ms don't.
                            if (now - lastStepAt[0] < 400L) {
                                skimming.value = true
                            }
                            // The timestamp is stored for every accepted step, even when the edge
                            // branches below end up not moving.
                            lastStepAt[0] = now
                            when {
                                // Up from the top row and Left from the first column reach the nav
                                // bar only on a fresh press. Holding the key to scroll therefore
                                // stops at the edge instead of jumping into the nav bar.
                                event.key == Key.DirectionUp && pos.value.row == 0 -> {
                                    if (native.repeatCount == 0) navFocused.value = true
                                }
                                event.key == Key.DirectionLeft && pos.value.col == 0 -> {
                                    if (native.repeatCount == 0) navFocused.value = true
                                }
                                // Right on a shelf's last column wraps to column 0 of the next
                                // shelf, again only on a fresh press. The row is coerced into
                                // range before the width lookup. For example, at column 9 of a
                                // shelf 10 wide, Right moves to (row + 1, 0); on the last shelf
                                // nothing happens.
                                event.key == Key.DirectionRight && homeRows.isNotEmpty() &&
                                    pos.value.col >=
                                    homeRows[pos.value.row.coerceIn(0, homeRows.size - 1)].odRowWidth() - 1 -> {
                                    if (native.repeatCount == 0) {
                                        val nextRowDown =
                                            (pos.value.row + 1)
                                                .takeIf { it < homeRows.size }
                                                ?.takeIf { it != pos.value.row }

                                        if (nextRowDown != null) {
                                            // The column being left is stored for this row, and
                                            // moveShelves is given the same map when focus comes
                                            // back.
                                            homeColMemory[pos.value.row] = pos.value.col
                                            pos.value = GridPos(nextRowDown, 0)
                                        }
                                    }
                                }
                                else ->
                                    pos.value = moveShelves(
                                        pos.value,
                                        rowWidths(
                                            homeRows, searchSuggestions, searchGrid,
                                            screen, vaultSelectedService,
                                            vaultServices, vaultItems, searchZone,
                                        ),
                                        event.key,
                                        homeColMemory,
                                    )
                            }
                        }
                    } else {
                        // Other grids: Up from the top row returns to the nav bar.
                        if (event.key == Key.DirectionUp && pos.value.row == 0) navFocused.value = true
                        else pos.value = moveGrid(pos.value, rowWidths(homeRows, searchSuggestions, searchGrid, screen, vaultSelectedService, vaultServices, vaultItems, searchZone), event.key)
                    }
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // A fresh press (repeat 0) clears any stale long-press flag, so each new hold
                    // can fire once.
                    if (event.nativeKeyEvent.repeatCount == 0) okLongPressed[0] = false
                    // Holding OK fires the action once, on the first repeat.
                    if (event.nativeKeyEvent.repeatCount > 0 && !okLongPressed[0]) {
                        okLongPressed[0] = true
                        // The long-press action mirrors the KeyUp tap path below: nav, then person
                        // page, then detail, then the grid's activate. Keeping both in the same
                        // order makes a hold and a tap do the same thing.
                        if (navFocused.value) {
                            activateNav(
                                tabs, navIndex, profileMenuOpen, profileMenuIndex, onExit, premiumSettings,
                                kids, kidsSwitch, navFocused, homeColMemory, activeTabId,
                                screen, homeFilter, vaultSelectedService, openCategory, pos, searchZone,
                            )
                        } else if (personView.value != null) {
                            activatePerson(
                                personRows, personView, personPos, backStack, detailKind, detailColMemory, scope,
                                detailItem, detailPos, castOpen, subtitlePanel, detailChromeHidden, detailClipShowing,
                                selectedSeason, resolveError, detailLoading,
                            )
                        } else if (detailItem.value != null) {
                            // activateDetail gets a play callback and a trailing lambda. The
                            // callback uses held playback through resumeHeld when it matches, and
                            // otherwise starts a stream for the detail in detailItem. The trailing
                            // lambda opens another title's detail.
                            activateDetail(
                            detailRows, detailResume, isDetailReminded, detailItem, detailPos, castOpen, episodesPage,
                            ebPane, ebEpisode, selectedSeason, reminders, detailNotice, personView, personPos,
                            personLoading, kids, backStack, scope, userId, context, myListEntries,
                            { season, episode, count, resumeMs ->
                                val d = detailItem.value
                                // detailItem is read again when the callback runs, so playback
                                // targets the detail open at that moment. If no detail is open,
                                // nothing plays.
                                if (d != null && !resumeHeld(held, playing, d.tmdbId, d.mediaType, season, episode)) {
                                    playStream(
                                        context, userId, memberName, premiumIntro, scope, noFinalSave, held, playerGen,
                                        lettingGo, playing, playerReady, overlayGone, followLoaded, mutationGate,
                                        continueGen, continueEntries, resolving, resolveError, resumePulse,
                                        trailerHandover, resolveJob, detailItem, previewLookupLock, previewSources,
                                        playSources, followTarget, previewHandoffRef, followIsTrailer, detailKind,
                                        detailColMemory, detailPos, castOpen, subtitlePanel, detailChromeHidden,
                                        detailClipShowing, selectedSeason, detailLoading, d.tmdbId, d.mediaType, season,
                                        episode, count, d.posterPath, resumeMs, true,
                                    )
                                }
                            },
                        ) {
                            openDetail(
                                detailKind, detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel,
                                detailChromeHidden, detailClipShowing, selectedSeason, resolveError, detailLoading, it, null,
                            )
                        }
                        } else {
                            // activate gets three callbacks: one opens a person page by id, one
                            // picks a mystery title, and the trailing one opens a detail.
                            activate(
                            homeRows, searchSuggestions, searchGrid, screen, pos, searchZone, query, vaultSelectedService,
                            vaultServices, vaultItems, openCategory, categoryReturnPos, searchPeople,
                            { openPerson(it.id, kids, scope, personView, personPos, personLoading) },
                            ::pickMystery,
                        ) {
                            openDetail(
                                detailKind, detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel,
                                detailChromeHidden, detailClipShowing, selectedSeason, resolveError, detailLoading, it, null,
                            )
                        }
                        }
                    }
                }
                // These keys are consumed even over a person page or a detail, where they do
                // nothing.
                Key.Search, Key.VoiceAssist -> {
                    // Search/voice keys jump to the search screen and start voice search, except over the person page or a detail.
                    if (personView.value == null && detailItem.value == null) {
                        // The screen is switched only when it is not already search, while voice
                        // search starts in either case.
                        if (screen.value != "search") {
                            onDemandScreenGoto(homeColMemory, PremiumKeyboard, kids, profileMenuOpen, activeTabId, screen, homeFilter, vaultSelectedService, openCategory, navFocused, navIndex, pos, searchZone, "search")
                        }
                        startVoiceSearch(context, voiceMicPermission, voiceListening, voiceGen, voiceRecognizer, voicePartial, voiceUsePopup, voiceLauncher, searchFilter, jumpToResults, query)
                    }
                }
                // Escape goes to handleBack, and its result is returned. Back is not listed here,
                // so it reaches the else branch and returns false.
                Key.Escape -> {
                    return handleBack(
                        detailItem, sheet, subtitlePanel, episodesPage, personView, castOpen, detailPos, backStack,
                        profileMenuOpen, navFocused, navIndex, openCategory, categoryShelves, categoryReturnPos, pos,
                        mystery, mysteryJob,
                    )
                }
                else -> return false
            }
            // Every KeyDown handled above that did not return earlier counts as consumed,
            // including arrows that moved nothing.
            return true
        } else if (event.type == KeyEventType.KeyUp) {
            when (event.key) {
                // On OK release, if a hold already fired the action, the flag is cleared and the
                // release does nothing. Otherwise this is a tap, and it acts on the focused
                // target.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (okLongPressed[0]) {
                        okLongPressed[0] = false
                    } else if (navFocused.value) {
                        activateNav(
                            tabs, navIndex, profileMenuOpen, profileMenuIndex, onExit, premiumSettings,
                            kids, kidsSwitch, navFocused, homeColMemory, activeTabId, screen,
                            homeFilter, vaultSelectedService, openCategory, pos, searchZone,
                        )
                    } else if (personView.value != null) {
                        activatePerson(
                            personRows, personView, personPos, backStack, detailKind, detailColMemory, scope,
                            detailItem, detailPos, castOpen, subtitlePanel, detailChromeHidden, detailClipShowing,
                            selectedSeason, resolveError, detailLoading,
                        )
                    } else if (detailItem.value != null) {
                        activateDetail(
                            detailRows, detailResume, isDetailReminded, detailItem, detailPos, castOpen, episodesPage,
                            ebPane, ebEpisode, selectedSeason, reminders, detailNotice, personView, personPos,
                            personLoading, kids, backStack, scope, userId, context, myListEntries,
                            { season, episode, count, resumeMs ->
                                val d = detailItem.value
                                if (d != null && !resumeHeld(held, playing, d.tmdbId, d.mediaType, season, episode)) {
                                    playStream(
                                        context, userId, memberName, premiumIntro, scope, noFinalSave, held, playerGen,
                                        lettingGo, playing, playerReady, overlayGone, followLoaded, mutationGate,
                                        continueGen, continueEntries, resolving, resolveError, resumePulse,
                                        trailerHandover, resolveJob, detailItem, previewLookupLock, previewSources,
                                        playSources, followTarget, previewHandoffRef, followIsTrailer, detailKind,
                                        detailColMemory, detailPos, castOpen, subtitlePanel, detailChromeHidden,
                                        detailClipShowing, selectedSeason, detailLoading, d.tmdbId, d.mediaType, season,
                                        episode, count, d.posterPath, resumeMs, true,
                                    )
                                }
                            },
                        ) {
                            openDetail(
                                detailKind, detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel,
                                detailChromeHidden, detailClipShowing, selectedSeason, resolveError, detailLoading, it, null,
                            )
                        }
                    } else {
                        activate(
                            homeRows, searchSuggestions, searchGrid, screen, pos, searchZone, query, vaultSelectedService,
                            vaultServices, vaultItems, openCategory, categoryReturnPos, searchPeople,
                            { openPerson(it.id, kids, scope, personView, personPos, personLoading) },
                            ::pickMystery,
                        ) {
                            openDetail(
                                detailKind, detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel,
                                detailChromeHidden, detailClipShowing, selectedSeason, resolveError, detailLoading, it, null,
                            )
                        }
                    }
                }
                else -> return false
            }
            // Every OK release is consumed; other releases return false.
            return true
        }
        // Event types other than KeyDown and KeyUp are not consumed.
        return false
    }

    // These helpers move focus between the search screen's zones and work only on the state
    // holders passed in.
    companion object {
        /** Left off the results grid: back to the suggestions if focus came from there, else to the keyboard. */
        private fun toLeft(searchSuggestions: List<*>, searchLeftFrom: androidx.compose.runtime.MutableState<Int>, searchZone: androidx.compose.runtime.MutableState<Int>, kbReturnPos: androidx.compose.runtime.MutableState<GridPos>, pos: androidx.compose.runtime.MutableState<GridPos>) {
            // Going back to the list needs both that focus came from zone 1 and that the list is
            // not empty. Otherwise focus returns to the keyboard at the saved position.
            if (searchLeftFrom.value == 1 && searchSuggestions.isNotEmpty()) {
                searchZone.value = 1
                // The saved row is clamped into the list, and the column is always 0. For example,
                // a saved row of 5 with 3 entries gives row 2.
                pos.value = GridPos(kbReturnPos.value.row.coerceIn(0, searchSuggestions.lastIndex), 0)
            } else {
                searchZone.value = 0
                pos.value = kbReturnPos.value
            }
        }

        /** Right from the keyboard or suggestions into the results grid, remembering where focus was. */
        private fun toResults(searchGrid: List<OdItem>, searchZone: androidx.compose.runtime.MutableState<Int>, searchLeftFrom: androidx.compose.runtime.MutableState<Int>, pos: androidx.compose.runtime.MutableState<GridPos>, kbReturnPos: androidx.compose.runtime.MutableState<GridPos>) {
            // With no results nothing changes, so the key that called this is consumed with no
            // effect.
            if (searchGrid.isNotEmpty()) {
                // The source zone and position are saved before they are overwritten, so toLeft
                // can restore them.
                searchLeftFrom.value = searchZone.value
                kbReturnPos.value = pos.value
                searchZone.value = 2
                pos.value = GridPos(0, 0)
            }
        }
    }

    /** OK on the Kids hero's mystery tile: a random title of the kids feed, landed on after the shuffle (startMystery). */
    private fun pickMystery() {
        // odMysteryPool builds the candidates from the loaded home data. An empty pool, or a
        // mystery already showing, makes this OK do nothing.
        val pool = odMysteryPool(home.value)
        if (pool.isEmpty() || mystery.value != null) return
        val rnd = kotlin.random.Random.Default
        // The launched job is kept in mysteryJob, and handleBack receives that same holder.
        mysteryJob.value = scope.launch {
            // startMystery gets the starting title drawn with rnd, the whole pool and the same
            // Random instance.
            startMystery(
                pool.random(rnd), context, userId, memberName, mysteryMusic, pool, rnd, mystery, detailKind,
                detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel, detailChromeHidden,
                detailClipShowing, selectedSeason, resolveError, detailLoading,
            )
        }
    }
}
