/*
 * Routes every remote and keyboard key for the IPTV screen and reports whether it was consumed, so
 * a false result lets the key reach the rest of the system. All screen state arrives as Compose
 * state holders that the handler changes in place, and helpers such as tune, openList and
 * openGuide receive those holders explicitly. The checks run in a fixed order: the leave dialog
 * comes first, then OK (which acts on release and can be a long press), and then only key-downs
 * reach the Search key, hardware typing, digit entry and per-overlay navigation. Each overlay
 * value selects its own OK action and its own arrow behaviour.
 */
package au.melnerix.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.OdFocus.iptvKbKey
import au.melnerix.tv.OdFocus.iptvNow
import au.melnerix.tv.OdFocus.menuStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale

/** IptvScreen's remote-key handling; returns true when the key is consumed. */
class IptvScreenKeyHandler(
    val onExit: () -> Unit,
    val lineup: IptvLineup?,
    val listGroup: String,
    val listChannels: List<IptvChannel>,
    val guideChannels: List<IptvChannel>,
    val groups: List<String>,
    val groupPos: MutableMap<String, Int>,
    val categoryRows: List<String>,
    val settingsItems: ArrayList<String>,
    val leaveAsk: MutableState<Boolean>,
    val leaveSel: androidx.compose.runtime.MutableIntState,
    val overlay: MutableState<OverlayAurum>,
    val okDownAt: androidx.compose.runtime.MutableLongState,
    val reloadToken: androidx.compose.runtime.MutableIntState,
    val playError: MutableState<String?>,
    val current: MutableState<IptvChannel?>,
    val prefs: IptvPrefs,
    val previous: MutableState<IptvChannel?>,
    val playGen: androidx.compose.runtime.MutableIntState,
    val attempt: androidx.compose.runtime.MutableIntState,
    val useAlt: MutableState<Boolean>,
    val forceHls: MutableState<Boolean>,
    val player: ExoPlayer,
    val context: Context,
    val bannerUntil: androidx.compose.runtime.MutableLongState,
    val visibleSportCounts: Map<String, Int>,
    val sportCounts: List<InFocusGroup>,
    val zapGroup: MutableState<String>,
    val categoriesOptIn: MutableState<Boolean>,
    val explicitCategories: MutableState<Set<String>>,
    val hiddenCategories: MutableState<Set<String>>,
    val sportsOpen: MutableState<Boolean>,
    val listGroupIdx: androidx.compose.runtime.MutableIntState,
    val settledGroup: MutableState<String?>,
    val visibleLiveChannels: List<IptvChannel>,
    val groupsSportSet: Set<String>,
    val channels: List<IptvChannel>,
    val visibleChannels: List<IptvChannel>,
    val visibleProviderChannels: Map<String, List<IptvChannel>>,
    val liveById: Map<String, IptvChannel>,
    val favourites: MutableState<Set<String>>,
    val listChanIdx: androidx.compose.runtime.MutableIntState,
    val listInChannels: MutableState<Boolean>,
    val searchFrom: MutableState<Boolean>,
    val searchInResults: MutableState<Boolean>,
    val resIdx: androidx.compose.runtime.MutableIntState,
    val guideRow: androidx.compose.runtime.MutableIntState,
    val guideFocusT: androidx.compose.runtime.MutableLongState,
    val guideStart: androidx.compose.runtime.MutableLongState,
    val toast: MutableState<String?>,
    val guide: MutableState<Map<String, List<IptvProgram>>>,
    val categoriesIdx: androidx.compose.runtime.MutableIntState,
    val settingsIdx: androidx.compose.runtime.MutableIntState,
    val standby: IptvLoginInfo?,
    val token: String?,
    val scope: CoroutineScope,
    val switching: MutableState<Boolean>,
    val sourceGen: androidx.compose.runtime.MutableIntState,
    val status: MutableState<IptvStatus?>,
    val guideDetail: MutableState<Pair<String, List<IptvProgram>>?>,
    val liveEvents: MutableState<List<IptvLiveEvent>>,
    val removeArmed: MutableState<Boolean>,
    val started: MutableState<Boolean>,
    val linkError: MutableState<String?>,
    val linkAttempt: androidx.compose.runtime.MutableIntState,
    val kbRow: androidx.compose.runtime.MutableIntState,
    val kbUnit: androidx.compose.runtime.MutableIntState,
    val voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val searchQuery: MutableState<String>,
    val searchResults: MutableState<List<IptvChannel>>,
    val numBuf: MutableState<String>,
    val zapList: List<IptvChannel>,
) : (KeyEvent) -> Boolean {

    // The order of checks matters: the leave dialog is tested first so no overlay reacts while it
    // is up, and OK is handled before the key-down filter because it acts on KeyUp.
    override fun invoke(e: KeyEvent): Boolean {
        // The platform event supplies repeatCount and unicodeChar, which the code below reads.
        val key = e.nativeKeyEvent
        val kbRows = KB_ROWS
        val k = e.key
        // While the leave dialog is showing, every key except Back is consumed, so nothing behind
        // the dialog moves.
        if (leaveAsk.value) {
            if (iptvIsOk(k)) {
                // OK's key-down is swallowed and only its release acts. Option 1 calls onExit, and
                // any other choice just clears the overlay.
                if (e.type == KeyEventType.KeyUp) {
                    leaveAsk.value = false
                    if (leaveSel.value == 1) onExit() else overlay.value = OverlayAurum.None
                }
                return true
            }
            // Left and Up select option 0, Right and Down select option 1, and a repeated press
            // does not change the selection further.
            if (e.type == KeyEventType.KeyDown) {
                when {
                    k == Key.DirectionLeft || k == Key.DirectionUp -> leaveSel.value = 0
                    k == Key.DirectionRight || k == Key.DirectionDown -> leaveSel.value = 1
                }
            }
            // Back is left unconsumed
            return k != Key.Back
        }
        // OK is tracked across its down and up events so a single press can mean either a short or
        // a long press.
        if (iptvIsOk(k)) {
            // OK acts on release; held longer than 650 ms it is a long press
            if (e.type == KeyEventType.KeyDown) {
                // Auto-repeat downs are consumed without touching okDownAt, so holding OK keeps
                // the first press time and the hold is measured from it.
                if (key.repeatCount != 0) return true // no auto-repeat
                // A nonzero okDownAt marks a press this handler saw begin; the release compares
                // against it.
                okDownAt.longValue = System.currentTimeMillis()
                return true
            }
            // Any OK event that is neither down nor up is swallowed without effect.
            if (e.type != KeyEventType.KeyUp) return true
            // A release with no recorded press is ignored. This covers the release that ends a
            // press started while the leave dialog was open, since that path never sets okDownAt.
            if (okDownAt.longValue == 0L) return true
            // Example: down at 10,000 ms and up at 10,700 gives 700 > 650, so it is long; an up at
            // exactly 10,650 gives 650, which is short.
            val long = System.currentTimeMillis() - okDownAt.longValue > 650
            // The value is cleared so a second release without a new press is ignored by the check
            // above.
            okDownAt.longValue = 0L
            // OK's meaning depends on which overlay is open.
            when (overlay.value) {
                OverlayAurum.None -> {
                    when {
                        // standby/error OK = retry
                        lineup == null -> reloadToken.value++
                        playError.value != null -> current.value?.let {
                            // The current channel is retuned through the same tune call used for
                            // any channel change, which retries after a playback error.
                            tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, it, true)
                        }
                        else -> {
                            // On a playing channel with no error, OK opens the channel list.
                            openList(groups, visibleSportCounts, sportCounts, groupPos, zapGroup, categoriesOptIn, explicitCategories, hiddenCategories, sportsOpen, listGroupIdx, settledGroup, visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, current, listChanIdx, listInChannels, overlay)
                        }
                    }
                }
                OverlayAurum.List -> {
                    // The group row and the channel grid share this overlay; listInChannels says
                    // which one has focus.
                    if (!listInChannels.value) {
                        // Group names beginning with a NUL character are special entries that open
                        // search, the guide or settings. "Live Sports" only toggles sportsOpen,
                        // and any other name enters that group's channel grid.
                        when (listGroup) {
                            "\u0000search" -> openSearch(overlay, searchFrom, searchInResults, resIdx)
                            "Live Sports" -> {
                                sportsOpen.value = !sportsOpen.value
                            }
                            "\u0000guide" -> openGuide(guideChannels, current, guideRow, guideFocusT, guideStart, overlay)
                            "\u0000settings" -> overlay.value = OverlayAurum.Settings
                            else -> enterChannels(listGroup, groupPos, settledGroup, visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, listInChannels, listChanIdx)
                        }
                    } else {
                        // getOrNull makes OK do nothing when the index is past the end, for
                        // example in an empty group.
                        listChannels.getOrNull(listChanIdx.intValue)?.let { chan ->
                            val cid = chan.id
                            // A long press toggles the favourite instead of tuning. It is saved
                            // through prefs at once, and the toast reads the set after the toggle.
                            if (long) {
                                // LONG OK = favourite toggle, menu stays open
                                favourites.value = if (cid in favourites.value) favourites.value - cid else favourites.value + cid
                                prefs.setFavourites(favourites.value)
                                toast.value = if (cid in favourites.value) "Added ${chan.display} to Favourites" else "Removed ${chan.display} from Favourites"
                                // the group's members may have just changed
                                listChanIdx.intValue = listChanIdx.intValue.coerceAtMost(maxOf(0, channelsIn(visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, listGroup).lastIndex))
                            } else {
                                // remember the spot, record the zap group, tune
                                groupPos[listGroup] = listChanIdx.intValue
                                // Choosing a different channel records and saves this group as the
                                // zap group, then tunes with a banner. Choosing the channel
                                // already playing only pushes bannerUntil 4,500 ms ahead so the
                                // banner shows again.
                                if (cid != current.value?.id) { zapGroup.value = listGroup; prefs.setLastGroup(listGroup); tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, chan, showBanner = true) } else bannerUntil.longValue = System.currentTimeMillis() + 4500
                                // The list closes whether or not a tune happened.
                                overlay.value = OverlayAurum.None
                            }
                        }
                    }
                }
                OverlayAurum.Guide -> {
                    // With no guide row under the cursor, OK is consumed and does nothing.
                    val ch = guideChannels.getOrNull(guideRow.intValue) ?: return true
                    val shown = guide.value[ch.id]
                    // a programme that hasn't started yet: tune now and say when it starts
                    val aired = iptvAt(guideFocusT.longValue, shown)?.takeIf { it.start > iptvNow() }
                    // The focused channel is tuned whether the focused programme is past, current
                    // or future.
                    tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, ch, showBanner = true)
                    overlay.value = OverlayAurum.None
                    // The toast appears only for a future programme; its time is formatted with
                    // timeAmPmFmt and lowercased in the default locale.
                    aired?.let { toast.value = "${it.title} starts at ${timeAmPmFmt.format(Date(it.start * 1000)).lowercase(Locale.getDefault())} - here's what's on now" }
                }
                OverlayAurum.Settings -> {
                    // settingsLogicalIndex turns the visible row into an action number, given
                    // whether a standby login exists; -1 is the standby switch.
                    val logicalIndex = settingsLogicalIndex(settingsIdx.intValue, standby != null)
                    when (logicalIndex) {
                        -1 -> { // switch to the standby login
                            // The switch needs both a standby login and a token; without either,
                            // OK is consumed quietly.
                            val si = standby ?: return true
                            val tok = token ?: return true
                            // The switching flag is set before the coroutine launches, so a quick
                            // second OK returns here instead of starting a second switch.
                            if (switching.value) return true
                            switching.value = true
                            toast.value = "Switching to ${si.label}..."
                            // The switch runs in a coroutine on scope, and the switching flag is
                            // handed to IptvAurumRunSetting1.
                            scope.launch { IptvAurumRunSetting1(player, prefs, si, tok, toast, switching, sourceGen, status, current, previous, guide, guideDetail, liveEvents, settingsIdx, removeArmed, reloadToken) }
                        }
                        4 -> { // switch to the other look: remember it, release the player, restart in IptvActivity
                            // The preference file is opened with mode 0, which is
                            // Context.MODE_PRIVATE; apply writes in the background.
                            context.getSharedPreferences("iptv_look", 0).edit().putString("iptv_look", "new").apply()
                            // started is cleared and playGen bumped before the player is stopped
                            // and emptied, and both happen before the activity is replaced.
                            started.value = false
                            playGen.intValue++
                            player.stop()
                            player.clearMediaItems()
                            // IptvActivity is started first; the finish call only runs when
                            // context is an Activity.
                            context.startActivity(Intent(context, IptvActivity::class.java))
                            (context as? Activity)?.finish()
                        }
                        else -> {
                            // The remaining actions all need a token, so OK on them does nothing
                            // before one exists.
                            val tok = token ?: return true
                            when (logicalIndex) {
                                // Row 0 opens the link overlay, and row 1 runs
                                // IptvAurumRunSetting2 in a coroutine.
                                0 -> overlay.value = OverlayAurum.Link
                                1 -> scope.launch { IptvAurumRunSetting2(tok, toast, reloadToken) }
                                // The first press only sets removeArmed; a second press while it
                                // is still set launches removeAurumChannel.
                                2 -> {
                                    // removing takes a second press
                                    if (removeArmed.value) {
                                        scope.launch { removeAurumChannel(removeArmed, tok, player, prefs, current, overlay, reloadToken, toast) }
                                    } else removeArmed.value = true
                                }
                                // The categories cursor is reset to the first fixed row before the
                                // overlay opens.
                                3 -> { categoriesIdx.intValue = 0; overlay.value = OverlayAurum.Categories }
                                else -> return true
                            }
                        }
                    }
                }
                // Indexes 0 and 1 are the two fixed rows, and index i ≥ 2 maps to categoryRows[i -
                // 2]; for example, index 2 is the first category.
                OverlayAurum.Categories -> {
                    when (categoriesIdx.intValue) {
                        0 -> { // opt in: everything hidden until ticked
                            // Opt-in mode starts with every category hidden and none shown
                            // explicitly.
                            categoriesOptIn.value = true; explicitCategories.value = emptySet(); hiddenCategories.value = categoryRows.toSet()
                        }
                        1 -> { // back to everything
                            // Leaving opt-in mode clears both sets so every category shows again.
                            categoriesOptIn.value = false; explicitCategories.value = emptySet(); hiddenCategories.value = emptySet()
                        }
                        else -> categoryRows.getOrNull(categoriesIdx.intValue - 2)?.let { row ->
                            if (categoriesOptIn.value) // opt in: ticking a box SHOWS the category
                                // Each toggle reads categoryShown first: a shown row is removed
                                // from explicitCategories (hidden), and a hidden row is added
                                // (shown).
                                explicitCategories.value = if (categoryShown(categoriesOptIn, explicitCategories, hiddenCategories, row)) explicitCategories.value - row else explicitCategories.value + row
                            else // everything shows by default: ticking a box HIDES it
                                hiddenCategories.value = if (categoryShown(categoriesOptIn, explicitCategories, hiddenCategories, row)) hiddenCategories.value + row else hiddenCategories.value - row
                        }
                    }
                    // All three values are written together in one editor after every OK here,
                    // including on the fixed rows and on an index with no category.
                    prefs.p.edit()
                        .putStringSet("hidden_categories", hiddenCategories.value)
                        .putStringSet("shown_categories", explicitCategories.value)
                        .putBoolean("categories_opt_in", categoriesOptIn.value)
                        .apply()
                    // back to the group row, on the settings entry
                    listInChannels.value = false
                    // The group-row cursor is moved to the settings entry's index, and the group
                    // row is given focus.
                    listGroupIdx.intValue = groups.indexOf("\u0000settings")
                }
                OverlayAurum.Link -> {
                    // OK on the link overlay only counts a new attempt when an error is showing;
                    // otherwise it is consumed with no effect.
                    if (linkError.value != null) {
                        linkAttempt.intValue++
                    }
                }
                OverlayAurum.Search -> {
                    if (!searchInResults.value) {
                        // kbRow picks the keyboard row, and iptvKbKey turns the unit position
                        // kbUnit into a key index within that row; pressKey then applies that
                        // key's label.
                        pressKey(voiceLauncher, toast, searchQuery, kbRows[kbRow.intValue][iptvKbKey(kbUnit.intValue, kbRows[kbRow.intValue])])
                    } else {
                        // A results index past the end makes OK a consumed no-op.
                        val r = searchResults.value.getOrNull(resIdx.intValue) ?: return true
                        val rid = r.id
                        // This is the same favourite toggle as the list, but the search overlay
                        // stays open.
                        if (long) {
                            favourites.value = if (rid in favourites.value) favourites.value - rid else favourites.value + rid
                            prefs.setFavourites(favourites.value)
                            toast.value = if (rid in favourites.value) "Added ${r.display} to Favourites" else "Removed ${r.display} from Favourites"
                        } else {
                            // Tuning from search makes the result's own group the zap group and
                            // saves it, then closes the overlay.
                            zapGroup.value = r.group; prefs.setLastGroup(r.group)
                            tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, r, showBanner = true)
                            overlay.value = OverlayAurum.None
                        }
                    }
                }
            }
            // Every OK event is consumed, even in an overlay where it does nothing.
            return true
        }
        // From here on only key-downs are handled; the key-ups of every key other than OK go
        // unconsumed.
        if (e.type != KeyEventType.KeyDown) return false

        // The Search key opens search from any overlay except Link, but only once a lineup has
        // loaded.
        if (k == Key.Search && lineup != null && overlay.value != OverlayAurum.Link) {
            openSearch(overlay, searchFrom, searchInResults, resIdx)
            return true
        }
        if (overlay.value == OverlayAurum.Search) {
            // typing on a hardware keyboard
            val c = key.unicodeChar.toChar()
            if (c.isLetterOrDigit()) {
                // Letters are upper-cased, and the query is capped at 40 characters, so a 41st
                // character is dropped. Typing moves focus back to the keyboard.
                searchQuery.value = (searchQuery.value + c.uppercaseChar()).take(40)
                searchInResults.value = false
                return true
            }
            if (k == Key.Backspace) {
                // dropLast on an empty query leaves it empty.
                searchQuery.value = searchQuery.value.dropLast(1)
                return true
            }
            if (k == Key.Spacebar) {
                // A hardware space goes through pressKey with the label "SPACE", the same path as
                // the on-screen space key.
                pressKey(voiceLauncher, toast, searchQuery, "SPACE")
                searchInResults.value = false
                return true
            }
        }
        // digits collect a channel number; typing one closes the list or guide
        val digit = iptvDigitOf(k)
        // Digits count only with no overlay, the list or the guide open. In search, hardware
        // digits were already taken by the typing branch above.
        if (digit != null && (overlay.value == OverlayAurum.None || overlay.value == OverlayAurum.List || overlay.value == OverlayAurum.Guide)) {
            if (overlay.value != OverlayAurum.None) overlay.value = OverlayAurum.None
            // Only the first five digits are kept: "12345" plus "6" stays "12345".
            numBuf.value = (numBuf.value + digit).take(5)
            return true
        }
        when (overlay.value) {
            // With no overlay, Up and Channel Up step -1 through zapList, and Down and Channel
            // Down step +1.
            OverlayAurum.None -> {
                when (k) {
                    Key.DirectionUp, Key.ChannelUp -> zap(zapList, channels, current, prefs, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, -1)
                    Key.DirectionDown, Key.ChannelDown -> zap(zapList, channels, current, prefs, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, 1)
                    Key.DirectionLeft -> openList(groups, visibleSportCounts, sportCounts, groupPos, zapGroup, categoriesOptIn, explicitCategories, hiddenCategories, sportsOpen, listGroupIdx, settledGroup, visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, current, listChanIdx, listInChannels, overlay)
                    // Right and Info show the banner for 6,000 ms from now.
                    Key.DirectionRight, Key.Info -> bannerUntil.longValue = System.currentTimeMillis() + 6000
                    Key.Guide, Key.Menu -> {
                        // The guide opens only after a lineup has loaded.
                        if (lineup != null) openGuide(guideChannels, current, guideRow, guideFocusT, guideStart, overlay)
                    }
                    // Last Channel retunes the previous channel; with none recorded, the key is
                    // still consumed.
                    Key.LastChannel -> previous.value?.let {
                        tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, it, true)
                    }
                    else -> return false
                }
            }
            OverlayAurum.List -> {
                if (!listInChannels.value) {
                    when (k) {
                        // Single steps and 8-group jumps are clamped to the row's ends.
                        Key.DirectionLeft -> listGroupIdx.intValue = (listGroupIdx.intValue - 1).coerceAtLeast(0)
                        Key.DirectionRight -> listGroupIdx.intValue = (listGroupIdx.intValue + 1).coerceAtMost(groups.lastIndex)
                        Key.ChannelUp, Key.PageUp -> listGroupIdx.intValue = (listGroupIdx.intValue - 8).coerceAtLeast(0)
                        Key.ChannelDown, Key.PageDown -> listGroupIdx.intValue = (listGroupIdx.intValue + 8).coerceAtMost(groups.lastIndex)
                        // Down enters the focused group's channels, just as OK does.
                        Key.DirectionDown -> enterChannels(listGroup, groupPos, settledGroup, visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, listInChannels, listChanIdx)
                        // Up is consumed on the group row with no action.
                        Key.DirectionUp -> {}
                        Key.Guide, Key.Menu -> openGuide(guideChannels, current, guideRow, guideFocusT, guideStart, overlay)
                        else -> return false
                    }
                } else {
                    // the channel grid is 4 wide
                    when (k) {
                        Key.DirectionUp -> {
                            // Indexes 0-3 form the top row, so Up from there saves the position
                            // and returns to the group row.
                            if (listChanIdx.intValue < 4) {
                                groupPos[listGroup] = listChanIdx.intValue
                                listInChannels.value = false
                            } else {
                                listChanIdx.intValue = listChanIdx.intValue - 4
                            }
                        }
                        Key.DirectionDown -> {
                            // Down only moves when not already on the last row, and it is clamped
                            // to the last channel. Example: with 10 channels (lastIndex 9, last
                            // row 2), index 6 on row 1 moves to min(10, 9) = 9, and index 9 stays
                            // put.
                            if (listChanIdx.intValue / 4 < listChannels.lastIndex / 4) {
                                listChanIdx.intValue = minOf(listChanIdx.intValue + 4, listChannels.lastIndex)
                            }
                        }
                        Key.DirectionLeft -> {
                            // Left stops at column 0; Right stops at column 3 or at the last
                            // channel.
                            if (listChanIdx.intValue % 4 > 0) listChanIdx.intValue = listChanIdx.intValue - 1
                        }
                        Key.DirectionRight -> {
                            if (listChanIdx.intValue % 4 < 3 && listChanIdx.intValue < listChannels.lastIndex) {
                                listChanIdx.intValue = listChanIdx.intValue + 1
                            }
                        }
                        // Page moves jump 8 channels, which is two rows of four, clamped at both
                        // ends.
                        Key.ChannelUp, Key.PageUp -> listChanIdx.intValue = (listChanIdx.intValue - 8).coerceAtLeast(0)
                        // maxOf(0, …) keeps the index at 0 when the group is empty and lastIndex
                        // is -1.
                        Key.ChannelDown, Key.PageDown -> listChanIdx.intValue = (listChanIdx.intValue + 8).coerceAtMost(maxOf(0, listChannels.lastIndex))
                        Key.Guide, Key.Menu -> {
                            // Before the guide opens, the grid position and zap group are
                            // recorded. guideRow is set after openGuide, which also receives
                            // guideRow, so the grid index clamped to the group's size is the value
                            // kept.
                            groupPos[listGroup] = listChanIdx.intValue
                            zapGroup.value = listGroup
                            openGuide(guideChannels, current, guideRow, guideFocusT, guideStart, overlay)
                            guideRow.intValue = listChanIdx.intValue.coerceIn(0, maxOf(0, channelsIn(visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, listGroup).lastIndex))
                        }
                        else -> return false
                    }
                }
            }
            OverlayAurum.Guide -> {
                // programs is null when no row is focused or the channel has no guide data; both
                // horizontal moves then fall back to half-hour steps.
                val programs = guideChannels.getOrNull(guideRow.intValue)?.let { guide.value[it.id] }
                when (k) {
                    // menuStep receives the row count, the direction and whether the key is
                    // auto-repeating.
                    Key.DirectionUp, Key.DirectionDown -> guideRow.intValue = menuStep(guideRow.intValue, guideChannels.size, k == Key.DirectionUp, key.repeatCount > 0)
                    // Page moves jump 6 guide rows, clamped at the ends.
                    Key.ChannelUp, Key.PageUp -> guideRow.intValue = (guideRow.intValue - 6).coerceAtLeast(0)
                    Key.ChannelDown, Key.PageDown -> guideRow.intValue = (guideRow.intValue + 6).coerceAtMost(guideChannels.lastIndex)
                    Key.DirectionLeft -> {
                        // to the previous programme, else half an hour back
                        val at = iptvAt(guideFocusT.longValue, programs)
                        // The programme before the current one is found by looking one second
                        // before its start. Example: a current programme starting at 72000 is
                        // looked up at 71999, and focus moves to that earlier programme's start.
                        // With no earlier programme, focus goes 1800 s before 72000.
                        val before = at?.let { iptvAt(it.start - 1L, programs) }
                        guideMoveTo(guideFocusT, guideStart, before?.start ?: ((at?.start ?: guideFocusT.longValue) - 1800L))
                    }
                    Key.DirectionRight -> {
                        // to the next programme, else the next half hour
                        val at = iptvAt(guideFocusT.longValue, programs)
                        // Right moves to the end of the current programme. With no programme at
                        // the focus time, it moves 1800 s past floorTo of the focus time.
                        guideMoveTo(guideFocusT, guideStart, at?.end ?: (floorTo(guideFocusT.longValue) + 1800L))
                    }
                    else -> return false
                }
            }
            OverlayAurum.Settings -> {
                // Settings takes only Up and Down; every other key, Back included, is left
                // unconsumed.
                if (k != Key.DirectionUp && k != Key.DirectionDown) return false
                settingsIdx.intValue = menuStep(settingsIdx.intValue, settingsItems.size, k == Key.DirectionUp, key.repeatCount > 0)
            }
            OverlayAurum.Categories -> {
                if (k != Key.DirectionUp && k != Key.DirectionDown) return false
                // two fixed rows above the categories
                categoriesIdx.intValue = menuStep(categoriesIdx.intValue, categoryRows.size + 2, k == Key.DirectionUp, key.repeatCount > 0)
            }
            // The link overlay leaves all non-OK key-downs to other handlers.
            OverlayAurum.Link -> return false
            OverlayAurum.Search -> {
                if (!searchInResults.value) {
                    // each keyboard row is 6 units wide; a key spans 6 / keys-in-row units
                    when (k) {
                        // Row moves are clamped to the keyboard's rows; kbUnit is kept, and
                        // iptvKbKey maps it onto the new row.
                        Key.DirectionUp -> kbRow.intValue = (kbRow.intValue - 1).coerceAtLeast(0)
                        Key.DirectionDown -> kbRow.intValue = (kbRow.intValue + 1).coerceAtMost(kbRows.lastIndex)
                        Key.DirectionLeft -> {
                            // Left goes to the last unit of the previous key. Example: in a 3-key
                            // row, span is 2, and from key 1 it moves to unit 1×2−1 = 1, inside
                            // key 0. From key 0 the result -1 is clamped to 0.
                            val span = 6 / kbRows[kbRow.intValue].size
                            kbUnit.intValue = (iptvKbKey(kbUnit.intValue, kbRows[kbRow.intValue]) * span - 1).coerceAtLeast(0)
                        }
                        Key.DirectionRight -> {
                            val span = 6 / kbRows[kbRow.intValue].size
                            // Right goes to the first unit of the next key. Example: in a 3-key
                            // row from key 2, (2+1)×2 = 6 is not below 6, so focus moves into the
                            // results if there are any.
                            val next = (iptvKbKey(kbUnit.intValue, kbRows[kbRow.intValue]) + 1) * span
                            if (next < 6) {
                                kbUnit.intValue = next
                            } else if (searchResults.value.isNotEmpty()) {
                                // off the right edge into the results
                                searchInResults.value = true
                            }
                        }
                        else -> return false
                    }
                } else {
                    when (k) {
                        // Results move through menuStep, and page keys jump 8 results.
                        Key.DirectionUp, Key.DirectionDown -> resIdx.intValue = menuStep(resIdx.intValue, searchResults.value.size, k == Key.DirectionUp, key.repeatCount > 0)
                        Key.ChannelUp, Key.PageUp -> resIdx.intValue = (resIdx.intValue - 8).coerceAtLeast(0)
                        Key.ChannelDown, Key.PageDown -> resIdx.intValue = (resIdx.intValue + 8).coerceAtMost(searchResults.value.lastIndex)
                        // Left returns to the keyboard, and kbRow and kbUnit keep their earlier
                        // values.
                        Key.DirectionLeft -> searchInResults.value = false
                        else -> return false
                    }
                }
            }
        }
        // Any key-down that reaches the end of an overlay branch is consumed.
        return true
    }
}
