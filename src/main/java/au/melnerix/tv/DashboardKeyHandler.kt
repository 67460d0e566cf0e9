package au.melnerix.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.OdFocus.isRepeat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dashboard key handler. Overlays are checked in a fixed order: tray, games, forecast, launching,
 * app menu, row handle, rearrange or edit, Back, then plain navigation. The first active one
 * handles the event and returns. True means the event is consumed.
 */
internal class DashboardKeyHandler(
    private val tray: NotificationTrayState?,
    private val context: Context,
    private val channels: Boolean,
    private val rearranging: Boolean,
    private val channelsHome: ChannelsHome?,
    private val headerFocusIds: List<Int>,
    private val tileCount: Int,
    private val graceUntilMs: Long?,
    private val scope: CoroutineScope,
    private val gamesOpen: MutableState<Boolean>,
    private val gamesBackArmed: MutableState<Boolean>,
    private val gamesOkArmed: MutableState<Boolean>,
    private val gamesFocus: MutableIntState,
    private val updateInfo: UpdateInfo?,
    private val onUpdateClick: () -> Unit,
    private val updateRequired: Boolean,
    private val focus: MutableIntState,
    private val forecastOpen: MutableState<Boolean>,
    private val awayWeather: MutableState<WeatherNow?>,
    private val weatherNow: MutableState<WeatherNow?>,
    private val forecastArmed: MutableState<Boolean>,
    private val forecastTab: MutableIntState,
    private val awayLoading: MutableState<Boolean>,
    private val homePrefs: HomePrefs,
    private val launching: MutableState<Boolean>,
    private val editTitle: MutableState<String?>,
    private val appMenuIndex: MutableState<Int?>,
    private val appMoving: MutableState<Boolean>,
    private val arranged: List<ExtraTile>,
    private val swallowOkUp: MutableState<Boolean>,
    private val savedArranged: List<ExtraTile>,
    private val onSaveTileOrder: (List<String>) -> Unit,
    private val onEditHome: (HomeEdit) -> Unit,
    private val catalog: List<ExtraTile>,
    private val editItems: MutableState<List<EditMenuItem>>,
    private val installedForAdd: MutableState<List<ExtraTile>>,
    private val installedApps: MutableState<List<ExtraTile>>,
    private val editFocus: MutableIntState,
    private val rowHandle: MutableState<String?>,
    private val rowMenu: MutableState<String?>,
    private val rowAdding: MutableState<Boolean>,
    private val rowMoving: MutableState<Boolean>,
    private val swallowBackUp: MutableState<Boolean>,
    private val rowMenuIndex: MutableIntState,
    private val youtube: YtRow?,
    private val continueEntries: MutableState<List<ContinueEntry>>,
    private val onExitRearrange: () -> Unit,
    private val onUnlockTroubleshooting: () -> Unit,
    private val focusCount: Int,
    private val holdStartMs: MutableState<Long>,
    private val holdOnHero: MutableState<Boolean>,
    private val heldId: MutableState<String?>,
    private val channelCols: HashMap<Int, Int>,
    private val nav: List<NavEntry>,
    private val lastTileFocus: MutableIntState,
    private val centerPressStartMs: MutableState<Long>,
    private val heroIndex: Int?,
    private val mosaic: Boolean,
    private val upcomingCursor: UpcomingCursor,
    private val upcomingFull: MutableState<Boolean>,
    private val upcomingNow: MutableState<List<OdItem>>,
    private val holdJob: MutableState<Job?>,
    private val onEnterRearrange: () -> Unit,
    private val optionsOnEnter: MutableState<Boolean>,
    private val onProfileClick: () -> Unit,
    private val onOpenApps: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onTrayOpened: () -> Unit,
    private val launchLabel: MutableState<String>,
    private val pendingAction: MutableState<PendingAction?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        val native = ev.nativeKeyEvent
        // Notification tray is modal while open: Back and OK are armed on
        // key-down and only act on the matching key-up.
        tray?.takeIf { it.isOpen }?.let { t ->
            val key = ev.key
            val back = key == Key.Back || key == Key.Escape
            when (ev.type) {
                KeyEventType.KeyDown -> when {
                    back -> t.backArmed = true
                    // OK is armed only by a fresh press. A key-up with no armed down, such as the
                    // release of the OK that opened the tray, does nothing.
                    NotificationTrayState.isOk(key) -> if (native.repeatCount == 0) t.okArmed = true
                    key == Key.DirectionUp ->
                        t.move(-1, ev.isRepeat())
                    key == Key.DirectionDown ->
                        t.move(1, ev.isRepeat())
                    // Right moves onto the focused entry's dismiss button.
                    key == Key.DirectionRight -> {
                        // The dismiss button is only reachable from a real entry, not from the
                        // header (focus < 0) or an empty list.
                        if (t.focus >= 0 && t.entries.isNotEmpty()) {
                            t.onDismiss = true
                        }
                    }
                    key == Key.DirectionLeft -> t.onDismiss = false
                    // MENU dismisses the focused entry.
                    key == Key.Menu -> {
                        if (native.repeatCount == 0) {
                            t.entries.getOrNull(t.focus)
                                ?.let { t.dismiss(it) }
                        }
                    }
                }
                KeyEventType.KeyUp -> when {
                    back && t.backArmed -> {
                        t.backArmed = false
                        // From the dismiss button Back returns to the
                        // list; from the list it closes the tray.
                        if (t.onDismiss) t.onDismiss = false else t.close()
                    }
                    NotificationTrayState.isOk(key) && t.okArmed -> {
                        t.okArmed = false
                        if (t.focus < 0) {
                            // Header button: clear every entry.
                            synchronized(TrayStore) {
                                if (TrayStore.items(t.context, t.profile).isNotEmpty()) {
                                    TrayStore.saveItems(t.context, t.profile, emptyList())
                                }
                            }
                            // After refreshing, focus goes to the first entry, and clampFocus
                            // corrects it for the new list.
                            t.refresh()
                            t.focusState.intValue = 0
                            t.clampFocus()
                        } else if (t.onDismiss) {
                            // On the X: dismiss the highlighted card.
                            t.entries.getOrNull(t.focus)
                                ?.let { t.dismiss(it) }
                        } else t.entries.getOrNull(t.focus)?.let { e ->
                            // Opening an entry marks it read, except
                            // upcoming ones.
                            if (e.section != TraySection.UPCOMING) {
                                TrayStore.markRead(
                                    t.context, t.profile,
                                    listOf(e.id)
                                )
                            }
                            if (e.kind == TrayKind.UPDATE) {
                                t.close()
                                t.openWhatsNew()
                            } else {
                            val sport = e.sport
                            val premium = e.premium
                            // Sport takes precedence over premium. An entry with neither is only
                            // marked read.
                            val missed = when {
                                sport != null -> {
                                    val i = TrayAlarms
                                        .sportIntent(t.context, sport)
                                    Triple("iptv", "MELNERIX Live", i)
                                }
                                premium != null -> {
                                    val i = TrayAlarms
                                        .premiumIntent(
                                            t.context, premium
                                        )
                                    Triple(
                                        "ondemand",
                                        "MELNERIX Premium", i
                                    )
                                }
                                else -> null
                            }
                            if (missed != null) {
                                val (slot, label, intent) = missed
                                // The slot must be allowed on this profile. If it is not, a toast
                                // is shown and the tray stays open.
                                if (RemoteConfigRepository
                                        .isTileAllowed(t.context, slot)
                                ) {
                                    t.close()
                                    // The tray is closed before launching, and any launch failure
                                    // is ignored.
                                    runCatching { t.launch(intent) }
                                } else Toast
                                    .makeText(
                                        t.context,
                                        "You don't have $label on " +
                                            "this profile",
                                        Toast.LENGTH_SHORT
                                    ).show()
                            }
                            }
                        }
                    }
                }
            }
            return true // swallow EVERYTHING else while the tray is open
        }
        // Games menu: modal, every key is consumed while it is open.
        if (gamesOpen.value) {
            val back = ev.key == Key.Back || ev.key == Key.Escape
            if (ev.type == KeyEventType.KeyDown) {
                when {
                    back -> gamesBackArmed.value = true
                    // Only the first OK press arms launch, so a held OK cannot fire repeatedly.
                    isOk(native) -> if (native.repeatCount == 0)
                        gamesOkArmed.value = true
                    ev.key == Key.DirectionLeft ->
                        gamesFocus.intValue = gridStep(
                            gamesFocus.intValue, Games.ALL.size, 3, -1, 0
                        )
                    ev.key == Key.DirectionRight ->
                        gamesFocus.intValue = gridStep(
                            gamesFocus.intValue, Games.ALL.size, 3, 1, 0
                        )
                    ev.key == Key.DirectionUp ->
                        gamesFocus.intValue = gridStep(
                            gamesFocus.intValue,
                            Games.ALL.size, 3, 0, -1
                        )
                    ev.key == Key.DirectionDown ->
                        gamesFocus.intValue = gridStep(
                            gamesFocus.intValue,
                            Games.ALL.size, 3, 0, 1
                        )
                }
            } else if (ev.type == KeyEventType.KeyUp) {
                when {
                    back && gamesBackArmed.value ->
                        gamesOpen.value = false
                    isOk(native) && gamesOkArmed.value -> {
                        gamesOkArmed.value = false
                        Games.ALL.getOrNull(gamesFocus.intValue)
                            ?.let { d ->
                                // A locked game closes the menu instead
                                // of launching.
                                if (lockedTap(updateInfo, onUpdateClick, context, updateRequired, d.id)) {
                                    gamesOpen.value = false
                                } else {
                                    // A failed start shows a toast and leaves the menu open.
                                    runCatching {
                                        context.startActivity(
                                            Intent(
                                                context, d.activity
                                            ).also(d.extras)
                                        )
                                    }.onFailure {
                                        Toast
                                            .makeText(
                                                context,
                                                "${d.title} " +
                                                    "couldn't be " +
                                                    "opened.",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                    }
                                }
                            }
                    }
                }
            }
            return true
        }
        // Forecast overlay: modal. Back/OK are armed on key-down and act
        // on key-up; Left/Right switch between the forecast pages.
        if (forecastOpen.value) {
            val ok = ev.key == Key.DirectionCenter || ev.key == Key.Enter ||
                ev.key == Key.NumPadEnter
            val armKey = ev.key == Key.Back || ev.key == Key.Escape || ok
            // Pages are rebuilt on every event, from the away weather when present, otherwise from
            // home weather, so forecastTab indexes the current list.
            val pages = weatherForecastPages(
                awayWeather.value ?: weatherNow.value,
                awayWeather.value != null
            )
            // Back, Escape and OK arm on key-down. A key-up is ignored unless a key-down was seen
            // while the overlay was open.
            if (armKey && ev.type == KeyEventType.KeyDown) {
                forecastArmed.value = true
            }
            if (armKey && ev.type == KeyEventType.KeyUp && forecastArmed.value) {
                forecastArmed.value = false
                if (ok && pages.getOrNull(forecastTab.intValue) == "search") {
                    // The dialog needs a ComponentActivity. If the context is not one, OK on the
                    // search page does nothing and the overlay stays open.
                    val activity = context as? ComponentActivity
                    if (activity != null) {
                        val onPlace = { query: String ->
                            loadAwayWeather(
                                scope, awayLoading, homePrefs, activity,
                                awayWeather, forecastTab, query
                            )
                        }
                        val input = EditText(activity)
                        input.hint = "Suburb, town, city or postcode"
                        input.setSingleLine()
                        input.inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        input.imeOptions = EditorInfo.IME_ACTION_SEARCH
                        val frame = FrameLayout(activity)
                        // 24 dp converted to pixels. At density 2.0 this gives 48 px on the sides
                        // and 24 px on top.
                        val pad = (24 * activity.resources.displayMetrics.density).toInt()
                        frame.setPadding(pad, pad / 2, pad, 0)
                        frame.addView(input)
                        fun submit() {
                            val query = input.text.toString().trim()
                            // Queries that are empty after trimming are ignored.
                            if (query.isNotEmpty()) onPlace(query)
                        }
                        val dialog = AlertDialog.Builder(activity)
                            .setTitle("Weather somewhere else").setView(frame)
                            .setPositiveButton("Search") { _, _ -> submit() }
                            .setNegativeButton("Cancel", null).create()
                        // The IME search action bypasses the positive button, so the dialog is
                        // dismissed here. Returning true consumes the action.
                        input.setOnEditorActionListener { _, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                dialog.dismiss()
                                submit()
                                true
                            } else false
                        }
                        dialog.show()
                        input.requestFocus()
                    }
                } else if (ok && pages.getOrNull(forecastTab.intValue) == "home") {
                    // The home page drops the away location and jumps to the "now" page of the
                    // home-only list.
                    awayWeather.value = null
                    forecastTab.intValue = weatherForecastPages(weatherNow.value, false)
                        .indexOf("now")
                } else {
                    forecastOpen.value = false
                    awayWeather.value = null
                }
            }
            if (ev.type == KeyEventType.KeyDown &&
                (ev.key == Key.DirectionLeft || ev.key == Key.DirectionRight)) {
                forecastTab.intValue = OdFocus.menuStep(
                    forecastTab.intValue, pages.size,
                    ev.key == Key.DirectionLeft,
                    native.repeatCount > 0
                )
            }
            return true
        }
        // While an app is launching only Back (which cancels it) is handled.
        if (launching.value) {
            // Only a Back or Escape key-down cancels the launch. Every other event is left
            // unhandled.
            if (ev.type != KeyEventType.KeyDown ||
                (ev.key != Key.Back && ev.key != Key.Escape)) {
                return false
            }
            launching.value = false
            return true
        }
        // Channels app-tile menu (and app move mode).
        if (channels && editTitle.value == null &&
            (appMenuIndex.value != null || appMoving.value)) {
            // OK key-up only clears the swallow flag. OK repeats on key-down are ignored, but
            // other keys act on every repeat.
            val ok = ev.key == Key.DirectionCenter || ev.key == Key.Enter ||
                ev.key == Key.NumPadEnter
            if (ev.type == KeyEventType.KeyUp && ok) {
                swallowOkUp.value = false
            } else if (ev.type == KeyEventType.KeyDown &&
                (!ok || native.repeatCount <= 0)) {
                if (appMoving.value) {
                    when (ev.key) {
                        Key.DirectionLeft -> moveApp(
                            arranged, savedArranged, onSaveTileOrder,
                            focus, channelsHome, -1
                        )
                        Key.DirectionRight -> moveApp(
                            arranged, savedArranged, onSaveTileOrder,
                            focus, channelsHome, 1
                        )
                        // Up and Down are ignored in move mode. Any other key ends move mode, and
                        // an OK that ends it also swallows its own release.
                        Key.DirectionUp, Key.DirectionDown -> {}
                        else -> {
                            appMoving.value = false
                            swallowOkUp.value = ok
                        }
                    }
                } else {
                    val options = appMenuOptions(arranged, focus, channelsHome)
                    // The stored index is clamped into the current options. With no options it
                    // becomes 0.
                    val index = (appMenuIndex.value ?: 0)
                        .coerceIn(0, (options.size - 1).coerceAtLeast(0))
                    when {
                        ev.key == Key.DirectionUp ->
                            appMenuIndex.value = (index - 1).coerceAtLeast(0)
                        ev.key == Key.DirectionDown ->
                            appMenuIndex.value = (index + 1).coerceAtMost(options.size - 1)
                        ok -> {
                            appMenuIndex.value = null
                            // swallowOkUp marks the release of this OK as already used, so the
                            // handler that sees it next does not act on it.
                            swallowOkUp.value = true
                            when (options.getOrNull(index)) {
                                "Add app" -> showEditMenu(
                                    editTitle, editItems, editFocus,
                                    "Add to your apps",
                                    addPickerItems(
                                        savedArranged, arranged, catalog,
                                        homePrefs, onEditHome, editTitle,
                                        editItems, installedForAdd,
                                        installedApps, true
                                    )
                                )
                                "Move" -> appMoving.value = true
                                "Remove" -> arranged.getOrNull(focus.intValue)
                                    ?.let { onEditHome(HomeEdit.Remove(it.id)) }
                            }
                        }
                        else -> appMenuIndex.value = null
                    }
                }
            }
            return true
        }
        // While a row handle is held, every key goes to the row handler and is consumed.
        if (channels && editTitle.value == null && rowHandle.value != null) {
            onRowHandleKey(
                channelsHome, rowHandle, rowMenu, rowAdding, rowMoving,
                homePrefs, onEditHome, focus, swallowBackUp, rowMenuIndex,
                youtube, context, continueEntries, native,
            )
            return true
        }
        // && binds tighter than ||. This branch runs when rearranging outside channels, or when an
        // edit menu is open on channels.
        if (rearranging && !channels || channels && editTitle.value != null) {
            return onRearrangeKey(
                onExitRearrange, onUnlockTroubleshooting, focusCount,
                graceUntilMs, editTitle, swallowOkUp, holdStartMs,
                holdOnHero, editItems, editFocus, heldId,
                swallowBackUp, focus,
                channelsHome, channelCols, nav, lastTileFocus,
                centerPressStartMs, savedArranged, arranged, catalog,
                homePrefs, onEditHome, installedForAdd, installedApps,
                onSaveTileOrder, heroIndex, mosaic, native,
            )
        }
        // Back key-down always returns false and clears any pending swallow. A key-up returns true
        // only once, and only when swallowBackUp was set.
        if (ev.key == Key.Back || ev.key == Key.Escape) {
            // One pending Back key-up is swallowed; a new Back press
            // clears the pending flag and is passed on.
            val swallow = swallowBackUp.value &&
                ev.type == KeyEventType.KeyUp
            if (swallow || ev.type == KeyEventType.KeyDown) {
                swallowBackUp.value = false
            }
            return swallow
        }
        return when (ev.type) {
            KeyEventType.KeyDown -> {
                // Channels home: paces held d-pad repeats (vertical
                // slower, horizontal faster on long holds).
                if (channelsHome != null) {
                    val horizontal = ev.key == Key.DirectionLeft ||
                        ev.key == Key.DirectionRight
                    val repeatCount = native.repeatCount
                    val now = SystemClock.uptimeMillis()
                    if (horizontal || ev.key == Key.DirectionUp ||
                        ev.key == Key.DirectionDown) {
                        val win = when {
                            !horizontal -> 165L
                            repeatCount > 24 -> 80L
                            else -> 105L
                        }
                        if (repeatCount > 0 && now - gtvLastMoveAt < win) {
                            return true
                        }
                        gtvLastMoveAt = now
                    }
                }
                when (ev.key) {
                    Key.DirectionUp -> {
                        // A tile with no upper neighbour leaves into the
                        // first header button, remembering the tile.
                        val up = navAt(channelsHome, channelCols, nav, focus.intValue)
                            ?.up
                        // Negative focus values are header button ids.
                        if (focus.intValue >= 0 && up == null) {
                            lastTileFocus.intValue = focus.intValue
                            focus.intValue = headerFocusIds.first()
                        } else if (up != null) {
                            focus.intValue = up
                        }
                    }
                    Key.DirectionDown -> {
                        // From the header: back to the tile last left.
                        focus.intValue = if (focus.intValue < 0) {
                            // With no tiles, Down keeps focus on the header.
                            if (tileCount > 0) lastTileFocus.intValue else focus.intValue
                        } else {
                            navAt(channelsHome, channelCols, nav, focus.intValue)
                                ?.down ?: focus.intValue
                        }
                    }
                    Key.DirectionLeft -> {
                        // At a channel row's left edge, Left picks up the
                        // row handle.
                        val holdRow = if (channelsHome != null && focus.intValue >= 0 &&
                            navAt(channelsHome, channelCols, nav, focus.intValue)?.left == null) {
                            channelsHome.rows.filterIsInstance<ChannelRow>().firstOrNull {
                                focus.intValue >= it.from &&
                                    focus.intValue < it.from + it.count
                            }
                        } else null
                        if (holdRow != null) {
                            // Only the first press picks up the handle, not held repeats.
                            if (native.repeatCount == 0) rowHandle.value = holdRow.id
                        } else if (!browseUpcoming(upcomingCursor, arranged, focus,
                                upcomingFull, upcomingNow, -1)) {
                            focus.intValue = if (focus.intValue < 0) {
                                // Header buttons step to the adjacent one.
                                val i = headerFocusIds.indexOf(focus.intValue)
                                // A focus id not in headerFocusIds gives index -1, and
                                // getOrNull(-2) is null, so focus stays. The first header button
                                // also stays on Left.
                                headerFocusIds.getOrNull(i - 1) ?: focus.intValue
                            } else {
                                navAt(channelsHome, channelCols, nav, focus.intValue)
                                    ?.left ?: focus.intValue
                            }
                        }
                    }
                    Key.DirectionRight -> {
                        val right = if (focus.intValue >= 0) {
                            navAt(channelsHome, channelCols, nav, focus.intValue)?.right
                        } else null
                        // The upcoming strip takes Right first; at its end
                        // Right is kept unless there is a neighbour.
                        if (!browseUpcoming(upcomingCursor, arranged, focus,
                                upcomingFull, upcomingNow, 1) &&
                            (!onFullUpcoming(arranged, focus, upcomingFull) ||
                                right != null)) {
                            if (focus.intValue < 0) {
                                val i = headerFocusIds.indexOf(focus.intValue)
                                focus.intValue = headerFocusIds.getOrNull(i + 1) ?: focus.intValue
                            } else if (right != null) {
                                focus.intValue = right
                            }
                        }
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // Holding OK for 600 ms on a tile starts editing.
                        val now = System.currentTimeMillis()
                        // A hold starts only when no press is recorded, on the first key-down, and
                        // after any grace period. A null graceUntilMs means no grace period.
                        if (centerPressStartMs.value == 0L && native.repeatCount == 0 &&
                            (graceUntilMs == null || now >= graceUntilMs)) {
                            centerPressStartMs.value = now
                            // Any earlier hold timer is cancelled first so only one can fire.
                            holdJob.value?.cancel()
                            // Header buttons get no hold timer. The press time is still recorded
                            // so that the release opens them.
                            if (focus.intValue >= 0) {
                                holdJob.value = scope.launch {
                                    delay(600)
                                    startEditFromHold(channels, rearranging,
                                        arranged, heroIndex, onEnterRearrange,
                                        holdJob, centerPressStartMs, focus,
                                        editTitle, appMenuIndex, appMoving,
                                        channelsHome, swallowOkUp, holdStartMs,
                                        holdOnHero, optionsOnEnter, lastTileFocus)
                                }
                            }
                        } else if (centerPressStartMs.value != 0L &&
                            focus.intValue >= 0 &&
                            native.repeatCount > 0 &&
                            now - centerPressStartMs.value >= 600) {
                            startEditFromHold(channels, rearranging,
                                arranged, heroIndex, onEnterRearrange,
                                holdJob, centerPressStartMs, focus,
                                editTitle, appMenuIndex, appMoving,
                                channelsHome, swallowOkUp, holdStartMs,
                                holdOnHero, optionsOnEnter, lastTileFocus)
                        }
                    }
                    else -> return false
                }
                true
            }
            KeyEventType.KeyUp -> {
                if (ev.key != Key.DirectionCenter && ev.key != Key.Enter &&
                    ev.key != Key.NumPadEnter) {
                    return false
                }
                // Every OK release cancels a pending hold timer.
                holdJob.value?.cancel()
                holdJob.value = null
                // A zero start time means no press was recorded, for example during the grace
                // period. The release is then consumed without acting.
                if (centerPressStartMs.value != 0L) {
                    // A long press outside channels starts editing;
                    // otherwise the release opens the focused item.
                    if (System.currentTimeMillis() - centerPressStartMs.value >= 600 &&
                        focus.intValue >= 0 && !channels) {
                        startEditFromHold(channels, rearranging,
                            arranged, heroIndex, onEnterRearrange,
                            holdJob, centerPressStartMs, focus,
                            editTitle, appMenuIndex, appMoving,
                            channelsHome, swallowOkUp, holdStartMs,
                            holdOnHero, optionsOnEnter, lastTileFocus)
                        swallowOkUp.value = false
                    } else {
                        // The start time is reset before opening, so the next press starts fresh.
                        centerPressStartMs.value = 0L
                        openFocused(onProfileClick, onUpdateClick,
                            onOpenApps, onOpenSettings, arranged,
                            focus, tray, onTrayOpened, forecastOpen,
                            forecastArmed, awayWeather, weatherNow,
                            forecastTab, updateInfo, context,
                            updateRequired, gamesOpen, gamesFocus,
                            gamesOkArmed, gamesBackArmed,
                            launchLabel, pendingAction, launching)
                    }
                }
                // Every OK release is consumed, whether or not it acted.
                true
            }
            else -> false
        }
    }

}
