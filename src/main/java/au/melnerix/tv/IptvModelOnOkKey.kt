package au.melnerix.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.sportEvents
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Runs the pending OK action once the press window has passed.
private suspend fun IptvModel.okPressAfterDelay() {
    delay(650)
    runOk(okPress.fire())
}

// Refreshes the clock every 15 seconds.
private suspend fun IptvModel.clockTicker() {
    // The first update waits a full interval; the loop never ends on its own and stops only when
    // the coroutine is cancelled.
    delay(15_000)
    while (true) {
        clock = OdFocus.iptvNow()
        delay(15_000)
    }
}

// The screen's own loop, started once with the screen (IptvActivity's Effects): the 15 s clock.
suspend fun IptvModel.start() = clockTicker()

// Clears the hint once its deadline has passed.
suspend fun IptvModel.expireHint() {
    val rem = hintUntil - System.currentTimeMillis()
    if (rem > 0) {
        delay(rem)
        hintUntil = 0L
    }
}

// Hides the toast after a short while.
suspend fun IptvModel.expireToast() {
    if (toast == null) return
    delay(2_500)
    toast = null
}

// Commits the typed channel number after a pause in input.
suspend fun IptvModel.commitNumBuf() {
    if (numBuf.isEmpty()) return
    delay(1_500)
    commitNumber()
}

// Shows the opening overlay only if the player is still not ready after a short wait.
suspend fun IptvModel.onPlayGen() {
    // Cleared before the wait so the overlay stays hidden for the first 700 ms.
    main.openingShown = false
    delay(700)
    if (!main.playerReady && playError == null && current != null) main.openingShown = true
}

// Watches the single-channel player: one that is still not ready OPEN_TIMEOUT_MS after the
// channel started, on the same attempt, is recorded as an open timeout (panes do this in begin).
suspend fun IptvModel.watchPlayback() {
    if (mv != null || current == null || main.playerReady) return
    val gen = main.playGen
    delay(IptvModel.OPEN_TIMEOUT_MS)
    if (main.playGen == gen && !main.playerReady) IptvModel.recordOpenTimeout(context)
}

// Clears the banner deadline unless a preview is still showing.
suspend fun IptvModel.runBannerTimer() {
    val rem = bannerUntil - System.currentTimeMillis()
    if (rem <= 0) return
    delay(rem)
    // While a preview is showing the deadline is kept, so the banner stays up.
    if (previewChannel == null) bannerUntil = 0L
}

// Delayed Back: closes the multiview entry or returns to the watching surface.
private suspend fun IptvModel.backPress() {
    delay(650)
    if (backArmed) {
        val ate = when {
            mvEntry != null -> {
                mvEntry = null
                true
            }
            current == null -> false
            surfaceState == IptvSurface.Link && phase is IptvPhase.NeedsLink -> false
            surfaceState != IptvSurface.Watching || modal != IptvModal.None || bannerVisible -> {
                modal = IptvModal.None; numBuf = ""; dismissBanner()
                backStack.clear(); surface = IptvSurface.Watching; true
            }
            else -> false
        }
        // Set only if Back is still armed after the 650 ms wait; true means the press was
        // consumed.
        backFired = ate
    }
}

private suspend fun IptvModel.previewDelay() {
    delay(250)
    commitPreview()
}

/** Channel rows the browser shows at once, the step of Page and CH keys there. */
private const val PAGE = 8

/**
 * Remote keys of the Live TV screen (its root's onKeyEvent). OK and Back are timed here: held for
 * 650 ms they give the long press (okPressAfterDelay, backPress); a short Back is left to the
 * activity's BackHandler (handleBack). Digits type a channel number; the rest goes to the surface.
 */
fun IptvModel.onKey(e: KeyEvent): Boolean {
    val key = e.key
    val down = e.type == KeyEventType.KeyDown
    val repeat = e.nativeKeyEvent.repeatCount > 0
    // Volume stays with the system.
    if (key == Key.VolumeUp || key == Key.VolumeDown || key == Key.VolumeMute) return false
    // The multiview keeps its own OK timing and keys (IptvMultiview.onKey); a short Back reaches it
    // through handleBack → IptvMultiview.back.
    mv?.let { return it.onKey(e) }
    if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
        if (down) {
            val ev = okPress.down(e.nativeKeyEvent.action, repeat)
            if (!repeat) {
                okJob?.cancel()
                okJob = scope.launch { okPressAfterDelay() }
            } else runOk(ev)
        } else {
            okJob?.cancel()
            // A press whose long event already fired gives no short one.
            val short = okPress.armed && !okPress.fired
            okPress.armed = false
            if (short) runOk(IptvOkEvent.Press)
        }
        return true
    }
    if (key == Key.Back) {
        if (down && !repeat) {
            backArmed = true
            backFired = false
            backJob?.cancel()
            backJob = scope.launch { backPress() }
        } else if (!down) {
            backArmed = false
            backJob?.cancel()
            // A long Back has done its work; the short one must not follow.
            if (backFired) return true
        }
        return false
    }
    val zapKey = key == Key.DirectionUp || key == Key.DirectionDown || key == Key.ChannelUp || key == Key.ChannelDown
    if (!down) {
        // Releasing a held zap commits the channel it previews.
        if (zapKey && previewChannel != null && surfaceState == IptvSurface.Watching && mv == null) {
            previewJob?.cancel()
            previewJob = scope.launch { previewDelay() }
            return true
        }
        return false
    }
    val sheet = mvEntry
    if (sheet != null) {
        if (key == Key.DirectionUp || key == Key.DirectionDown) {
            mvEntryIdx = OdFocus.menuStep(mvEntryIdx, sheet.rows.size, key == Key.DirectionUp, repeat)
        }
        return true
    }
    val m = modal
    if (m != IptvModal.None) {
        val count = when (m) {
            IptvModal.Leave, is IptvModal.Confirm -> 2
            IptvModal.LookPicker -> 3
            is IptvModal.Actions -> m.items.size
            else -> 0
        }
        if (count > 0 && (key == Key.DirectionUp || key == Key.DirectionDown)) {
            modalIdx = OdFocus.menuStep(modalIdx, count, key == Key.DirectionUp, repeat)
            return true
        }
        // Details: Left and Right light Watch, Favourite, Close; Up gives a description that overflows the focus,
        // and Up and Down scroll it (detailMax), Down past its end back to the buttons.
        if (m is IptvModal.Details) {
            when {
                detailTextFocus && (key == Key.DirectionUp || key == Key.DirectionDown) -> {
                    if (key == Key.DirectionDown && detailScroll >= detailMax) detailTextFocus = false
                    detailScroll = (detailScroll + if (key == Key.DirectionUp) -40 else 40).coerceIn(0, detailMax)
                }
                key == Key.DirectionUp && detailMax > 0 -> detailTextFocus = true
                !detailTextFocus && (key == Key.DirectionLeft || key == Key.DirectionRight) ->
                    modalIdx = (modalIdx + if (key == Key.DirectionLeft) -1 else 1).coerceIn(0, 2)
                else -> return false
            }
            return true
        }
        // A group picker: typing and the D-pad over its keyboard and rows, as on the search screen.
        if (m is IptvModal.Picker) {
            val kb = pickerKb(m.kind)
            if (hardwareType(kb, e, key)) kb.inResults = false else kbNav(kb, e, key, pickerItems(m.kind).size, 9)
            return true
        }
        return false
    }
    val typing = surfaceState == IptvSurface.Search || surfaceState == IptvSurface.Link
    val digit = iptvDigitOf(key)
    if (digit != null && !typing && phase is IptvPhase.Ready) {
        numBuf = iptvNumAppend(numBuf, digit)
        return true
    }
    // Before the playlist is ready, Left and Right light the phase card's buttons (phaseButtons; OK runs it).
    if (phase !is IptvPhase.Ready && surfaceState != IptvSurface.Settings && surfaceState != IptvSurface.Link &&
        (key == Key.DirectionLeft || key == Key.DirectionRight)) {
        phaseIdx = (phaseIdx + if (key == Key.DirectionLeft) -1 else 1).coerceIn(0, (phaseButtons().size - 1).coerceAtLeast(0))
        return true
    }
    when (surfaceState) {
        IptvSurface.Watching -> when (key) {
            // Up and CH+ go back one channel, Down and CH- forward one, as in the other looks.
            Key.DirectionUp, Key.ChannelUp -> watchZap(-1, e)
            Key.DirectionDown, Key.ChannelDown -> watchZap(1, e)
            Key.DirectionLeft -> openBrowserOnCurrent()
            Key.DirectionRight, Key.Info -> showBanner()
            Key.Guide, Key.Menu -> openGuide(current?.id, zapGroup)
            Key.LastChannel -> {
                val (id, next) = recall.recallStep(current?.id) ?: return true
                recall = next
                index?.byId?.get(id)?.let { tune(it) }
            }
            else -> return false
        }
        IptvSurface.Browser -> return keyBrowser(e, key)
        IptvSurface.Guide -> keyGuide(this, e, key)
        IptvSurface.Search -> keySearch(e, key)
        // Up and Down light a Settings row; OK runs it (okSettings).
        IptvSurface.Settings -> if (key == Key.DirectionUp || key == Key.DirectionDown) {
            settingsIdx = OdFocus.menuStep(settingsIdx, iptvSettingsRows(this).size, key == Key.DirectionUp, repeat)
        } else return false
        // Choose groups: Left and Right over the bulk row, Down from it to the groups, Up from the first group back to it.
        IptvSurface.Categories -> {
            val count = index?.categoryRows?.size ?: 0
            when {
                catFocusBulk && (key == Key.DirectionLeft || key == Key.DirectionRight) ->
                    catBulkIdx = (catBulkIdx + if (key == Key.DirectionLeft) -1 else 1).coerceIn(0, 3)
                catFocusBulk && key == Key.DirectionDown -> catFocusBulk = count == 0
                !catFocusBulk && key == Key.DirectionUp && catIdx == 0 -> catFocusBulk = true
                !catFocusBulk && (key == Key.DirectionUp || key == Key.DirectionDown) ->
                    catIdx = (catIdx + if (key == Key.DirectionUp) -1 else 1).coerceIn(0, (count - 1).coerceAtLeast(0))
                else -> return false
            }
            // 8 rows a page, as IptvCategories draws.
            catTop = iptvScrollTop(catTop, catIdx, 8, count)
        }
        // Languages: Up and Down over the language rows and the reset (or "All languages") row.
        IptvSurface.Languages -> if (key == Key.DirectionUp || key == Key.DirectionDown) {
            val count = (index?.langStats?.ordered?.size ?: 0) + 1
            langIdx = OdFocus.menuStep(langIdx, count, key == Key.DirectionUp, repeat)
            langTop = iptvScrollTop(langTop, langIdx, 8, count)
        } else return false
        IptvSurface.Sports -> return keySports(key, repeat)
        else -> return false
    }
    return true
}

/**
 * The Sports page's D-pad: Up and Down over the leagues (a new league's list from its top), its events (7 a page) or
 * the event's channels (6 a page); Right goes on as OK does, Left steps back; Menu follows the event.
 */
private fun IptvModel.keySports(key: Key, repeat: Boolean): Boolean {
    val up = key == Key.DirectionUp
    when {
        key == Key.Menu -> OdFocus.toggleSportFollow(this)
        key == Key.DirectionLeft && spFocus != IptvSportFocus.Leagues ->
            spFocus = if (spFocus == IptvSportFocus.Channels) IptvSportFocus.Events else IptvSportFocus.Leagues
        key == Key.DirectionRight && spFocus != IptvSportFocus.Channels -> runOk(IptvOkEvent.Press)
        key != Key.DirectionUp && key != Key.DirectionDown -> return false
        spFocus == IptvSportFocus.Leagues -> {
            spLeague = OdFocus.menuStep(spLeague, SPORT_LEAGUES.size, up, repeat)
            spEvent = 0
            spEventTop = 0
        }
        spFocus == IptvSportFocus.Events -> {
            spEvent = OdFocus.menuStep(spEvent, sportEvents.size, up, repeat)
            spEventTop = iptvScrollTop(spEventTop, spEvent, 7, sportEvents.size)
        }
        else -> {
            spChan = OdFocus.menuStep(spChan, spMatches.size, up, repeat)
            spChanTop = iptvScrollTop(spChanTop, spChan, 6, spMatches.size)
        }
    }
    return true
}

/** The browser's D-pad: the tool rail, the groups, then the channels (or the empty group's recovery buttons). */
private fun IptvModel.keyBrowser(e: KeyEvent, key: Key): Boolean {
    val up = key == Key.DirectionUp || key == Key.ChannelUp || key == Key.PageUp
    val page = key == Key.ChannelUp || key == Key.ChannelDown || key == Key.PageUp || key == Key.PageDown
    val vertical = up || key == Key.DirectionDown || key == Key.ChannelDown || key == Key.PageDown
    when (bPane) {
        IptvPane.Toolbar -> when {
            vertical -> bToolIdx = OdFocus.menuStep(bToolIdx, IPTV_RAIL.size, up, e.nativeKeyEvent.repeatCount > 0)
            key == Key.DirectionRight -> bPane = IptvPane.Groups
            else -> return false
        }
        // The "Find a group" row above the groups.
        IptvPane.FindGroup -> when (key) {
            Key.DirectionDown -> bPane = IptvPane.Groups
            Key.DirectionLeft -> bPane = IptvPane.Toolbar
            else -> return false
        }
        IptvPane.Groups -> when {
            key == Key.DirectionUp && bGroupIdx == 0 && e.nativeKeyEvent.repeatCount == 0 -> bPane = IptvPane.FindGroup
            vertical -> {
                val rows = groupRows
                val step = if (page) PAGE else heldStep(e)
                if (step > 0 && rows.isNotEmpty()) {
                    setGroup(this, (bGroupIdx + if (up) -step else step).coerceIn(0, rows.lastIndex), false)
                }
            }
            key == Key.DirectionRight -> enterChannels(this)
            key == Key.DirectionLeft -> bPane = IptvPane.Toolbar
            key == Key.Guide || key == Key.Menu -> openGuideFromBrowser(this)
            else -> return false
        }
        IptvPane.Channels -> when {
            vertical -> {
                val list = chanList
                val step = if (page) PAGE else heldStep(e)
                if (step > 0 && list.isNotEmpty()) {
                    focusChannel(this, (bChanIdx + if (up) -step else step).coerceIn(0, list.lastIndex))
                    bChanTop = iptvScrollTop(bChanTop, bChanIdx, PAGE, list.size)
                }
            }
            key == Key.DirectionLeft -> {
                rememberPosition(this)
                bPane = IptvPane.Groups
            }
            key == Key.DirectionRight || key == Key.Guide || key == Key.Menu -> openGuideFromBrowser(this)
            else -> return false
        }
        IptvPane.Recovery -> when {
            vertical -> bRecoveryIdx = OdFocus.menuStep(
                bRecoveryIdx, emptyStateFor(this, settledGroup).buttons.size, up, e.nativeKeyEvent.repeatCount > 0,
            )
            key == Key.DirectionLeft -> bPane = IptvPane.Groups
            else -> return false
        }
    }
    return true
}
