package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import androidx.compose.ui.unit.dp
import au.melnerix.tv.tv2.Tv2
import androidx.compose.ui.input.key.Key
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A tile's cell on the Mixed sizes home: column and row of its top-left corner, and its width and height in cells. */
data class MosaicCell(val col: Int, val row: Int, val w: Int, val h: Int) {
    val colEnd: Int get() = col + w
    val rowEnd: Int get() = row + h
}

/** True when [cell] covers grid row [row]. */
internal fun hasRow(cell: MosaicCell, row: Int): Boolean = row >= cell.row && row < cell.rowEnd

/** Cells between two mosaic cells, across and down (0 when they touch or overlap). */
internal fun gap(a: MosaicCell, b: MosaicCell): Int {
    val dx = maxOf(0, maxOf(a.col, b.col) - minOf(a.colEnd, b.colEnd))
    val dy = maxOf(0, maxOf(a.row, b.row) - minOf(a.rowEnd, b.rowEnd))
    return dx + dy
}

/** The launch that runs once the launching overlay has shown. */
typealias PendingAction = () -> Unit

/** A change to the home screen's tiles, applied by MainActivity.applyHomeEdit. */
sealed class HomeEdit {
    data class Add(val id: String, val label: String) : HomeEdit()
    data class Remove(val id: String) : HomeEdit()
    data class MakeBig(val id: String) : HomeEdit()
    data class Resize(val id: String, val span: TileSpan) : HomeEdit()
}

// Header button focus ids; tiles are 0 and up.
const val HEADER_PROFILE = -1
const val HEADER_UPDATE = -2
const val HEADER_APPS = -3
const val HEADER_SETTINGS = -4
const val HEADER_TRAY = -5
const val HEADER_WEATHER = -7 // the weather pill's click sets focus to -7 (DashboardLambda10)

/** When a held D-pad key last moved focus on the Showcase rows; paces the key repeats. */
internal var gtvLastMoveAt = 0L

/** True when the update lock blocks this tile (everything but the never-blocked screens). */
internal fun isLocked(id: String, updateRequired: Boolean): Boolean =
    updateRequired && id.removePrefix("folder:") !in UpdateGate.NEVER_BLOCKED

/**
 * A tap on a tile the update lock blocks: the update dialog opens (or, with no update known, a
 * toast says why). True when the tap was taken by the lock.
 */
internal fun lockedTap(
    updateInfo: UpdateInfo?,
    onUpdateClick: () -> Unit,
    context: Context,
    updateRequired: Boolean,
    id: String,
): Boolean {
    if (!isLocked(id, updateRequired)) return false
    if (updateInfo != null) onUpdateClick()
    else Toast.makeText(context, "Update MELNERIX to use this", Toast.LENGTH_SHORT).show()
    return true
}

/** The focus neighbours of entry [index]: from the channel rows when there are some, else from [nav]. */
internal fun navAt(
    channelsHome: ChannelsHome?,
    channelCols: HashMap<Int, Int>,
    nav: List<NavEntry>,
    index: Int,
): NavEntry? {
    if (channelsHome == null) return nav.getOrNull(index)
    val rows = channelsHome.rows.filterIsInstance<ChannelRow>()
    val r = rows.indexOfFirst { index >= it.from && index < it.from + it.count }
    if (r < 0) return null
    val row = rows[r]
    val col = index - row.from
    // Up and Down land on the column last focused in that row, else the same column, clamped.
    fun into(target: Int): Int? = rows.getOrNull(target)?.takeIf { it.count > 0 }?.let { t ->
        t.from + (channelCols[target] ?: col).coerceIn(0, t.count - 1)
    }
    channelCols[r] = col
    return NavEntry(
        up = into(r - 1),
        down = into(r + 1),
        left = if (col > 0) index - 1 else null,
        right = if (col < row.count - 1) index + 1 else null,
    )
}

/** Focus moves of a hero beside a grid of [columns]: the hero is [heroIndex], grid tiles start at [gridBase]. */
internal fun gridNav(count: Int, heroIndex: Int?, gridBase: Int, columns: Int): List<NavEntry> =
    List(count) { i ->
        if (i == heroIndex) {
            NavEntry(right = gridBase.takeIf { it < count })
        } else {
            val g = i - gridBase
            val col = g % columns
            NavEntry(
                up = (i - columns).takeIf { g >= columns },
                down = (i + columns).takeIf { it < count } ?: (count - 1).takeIf { g / columns < (count - 1 - gridBase) / columns },
                left = if (col > 0) i - 1 else heroIndex,
                right = (i + 1).takeIf { col < columns - 1 && it < count },
            )
        }
    }

/** Focus moves on the Mixed sizes home: the nearest cell on each side, column/row overlap first. */
internal fun mosaicNav(cells: List<MosaicCell>): List<NavEntry> = cells.mapIndexed { i, cell ->
    fun best(c: List<IndexedValue<MosaicCell>>, overlap: (MosaicCell) -> (IndexedValue<MosaicCell>) -> Int): Int? =
        c.sortedWith(compareBy(overlap(cell), gapRank(cell))).firstOrNull()?.index
    val others = cells.withIndex().filter { it.index != i }
    NavEntry(
        up = best(others.filter { it.value.rowEnd <= cell.row }, ::colOverlapRank),
        down = best(others.filter { it.value.row >= cell.rowEnd }, ::colOverlapRank),
        left = best(others.filter { it.value.colEnd <= cell.col }, ::rowRank),
        right = best(others.filter { it.value.col >= cell.colEnd }, ::rowRank),
    )
}

/** Packs tiles of the given spans into [cols] columns, each in the first free place. */
internal fun mosaicCells(spans: List<TileSpan>, cols: Int): List<MosaicCell> {
    val taken = HashSet<Pair<Int, Int>>()
    return spans.map { span ->
        val (w, h) = when (span) {
            TileSpan.NORMAL -> 1 to 1
            TileSpan.WIDE -> 2 to 1
            TileSpan.BIG -> 2 to 2
            TileSpan.FULL -> cols to 1
            TileSpan.FULL_TALL -> cols to 2
        }.let { (w, h) -> w.coerceAtMost(cols) to h }
        var row = 0
        var cell: MosaicCell? = null
        while (cell == null) {
            for (col in 0..cols - w) {
                val fits = (col until col + w).all { c -> (row until row + h).all { r -> (c to r) !in taken } }
                if (fits) { cell = MosaicCell(col, row, w, h); break }
            }
            row++
        }
        for (c in cell.col until cell.colEnd) for (r in cell.row until cell.rowEnd) taken.add(c to r)
        cell
    }
}

/** Puts the row handle down and forgets its menu. */
internal fun closeRowHandle(
    rowHandle: MutableState<String?>,
    rowMenu: MutableState<String?>,
    rowAdding: MutableState<Boolean>,
    rowMoving: MutableState<Boolean>,
) {
    rowHandle.value = null
    rowMenu.value = null
    rowAdding.value = false
    rowMoving.value = false
}

/** Opens the edit menu with [title] and its rows, focus on the first. */
internal fun showEditMenu(
    editTitle: MutableState<String?>,
    editItems: MutableState<List<EditMenuItem>>,
    editFocus: MutableIntState,
    title: String,
    items: List<EditMenuItem>,
) {
    editItems.value = items
    editFocus.intValue = 0
    editTitle.value = title
}

/** Closes the edit menu. */
internal fun closeEditMenu(editTitle: MutableState<String?>, editItems: MutableState<List<EditMenuItem>>) {
    editTitle.value = null
    editItems.value = emptyList()
}

/**
 * What "Add" offers: with [apps] the installed apps that are not on home yet, else the tiles of the
 * catalogue and the widgets that are not on home. Picking one adds it and closes the menu.
 */
internal fun addPickerItems(
    savedArranged: List<ExtraTile>,
    arranged: List<ExtraTile>,
    catalog: List<ExtraTile>,
    homePrefs: HomePrefs,
    onEditHome: (HomeEdit) -> Unit,
    editTitle: MutableState<String?>,
    editItems: MutableState<List<EditMenuItem>>,
    installedForAdd: MutableState<List<ExtraTile>>,
    installedApps: MutableState<List<ExtraTile>>,
    apps: Boolean,
): List<EditMenuItem> {
    val onHome = (arranged + savedArranged).map { it.id }.toSet()
    val offer = if (apps) {
        installedApps.value.filter { it.id !in onHome }
    } else {
        catalog.filter { it.id !in onHome || it.id in homePrefs.hidden } +
            HomeLayout.ADDABLE_WIDGETS.filter { it.id !in homePrefs.widgets }
                .map { w -> ExtraTile(w.id, w.label, {}, { _, _, _, _ -> }) }
    }
    installedForAdd.value = offer
    return offer.map { t ->
        val add = DashboardLambda82(onEditHome, HomeTileInfo(t.id, t.label), editTitle, editItems, 0)
        EditMenuItem(t.label) { add() }
    }
}

/** The tile options menu for the tile at [index]: move, remove, size and add. */
internal fun showTileOptions(
    arranged: List<ExtraTile>,
    homePrefs: HomePrefs,
    heroIndex: Int?,
    mosaic: Boolean,
    editTitle: MutableState<String?>,
    editItems: MutableState<List<EditMenuItem>>,
    heldId: MutableState<String?>,
    onEditHome: (HomeEdit) -> Unit,
    savedArranged: List<ExtraTile>,
    catalog: List<ExtraTile>,
    installedForAdd: MutableState<List<ExtraTile>>,
    installedApps: MutableState<List<ExtraTile>>,
    editFocus: MutableIntState,
    onExitRearrange: () -> Unit,
    index: Int,
) {
    val tile = arranged.getOrNull(index) ?: return
    val items = buildList {
        add(EditMenuItem("Move") { closeEditMenu(editTitle, editItems); heldId.value = tile.id })
        val remove = `DashboardKt$$ExternalSyntheticLambda67`(onEditHome, tile, editTitle, editItems, 1)
        val makeBig = `DashboardKt$$ExternalSyntheticLambda67`(onEditHome, tile, editTitle, editItems, 0)
        add(EditMenuItem("Remove") { remove() })
        if (mosaic) {
            if (HomeLayout.spanOf(homePrefs, tile.id) != TileSpan.BIG) add(EditMenuItem("Make big") { makeBig() })
            add(EditMenuItem("Resize") {
                showEditMenu(editTitle, editItems, editFocus, "Size of ${tile.label}",
                    listOf(TileSpan.NORMAL to "Normal", TileSpan.WIDE to "Wide", TileSpan.BIG to "Big", TileSpan.FULL to "Full")
                        .map { (span, label) ->
                            EditMenuItem(label) { closeEditMenu(editTitle, editItems); onEditHome(HomeEdit.Resize(tile.id, span)) }
                        })
            })
        } else if (index != heroIndex) {
            add(EditMenuItem("Make big") { makeBig() })
        }
        add(EditMenuItem("Add app") {
            showEditMenu(editTitle, editItems, editFocus, "Add to your apps",
                addPickerItems(savedArranged, arranged, catalog, homePrefs, onEditHome, editTitle, editItems,
                    installedForAdd, installedApps, true))
        })
        val addToHome = DashboardAddPickerAction(savedArranged, arranged, catalog, homePrefs, onEditHome, editTitle,
            editItems, installedForAdd, installedApps, editFocus)
        add(EditMenuItem("Add widget") { addToHome() })
        add(EditMenuItem("Done") { closeEditMenu(editTitle, editItems); onExitRearrange() })
    }
    showEditMenu(editTitle, editItems, editFocus, tile.label, items)
}

/**
 * Opens the tile at [index]: a locked tile shows why, the games folder opens the games menu, the
 * apps folder the apps drawer; anything else shows the launching overlay and runs its action.
 */
internal fun slotAction(
    idx: Int,
    rearranging: Boolean,
    arranged: List<ExtraTile>,
    focusSlot: MutableIntState,
    onSaveOrder: (List<String>) -> Unit,
    heldId: MutableState<String?>,
    updateRequired: Boolean,
    updateInfo: UpdateInfo?,
    onUpdateClick: () -> Unit,
    context: Context,
    gamesOpen: MutableState<Boolean>,
    gamesSlot: MutableIntState,
    onOpenApps: () -> Unit,
    tray: NotificationTrayState?,
    onTrayOpened: () -> Unit,
    okArmed: MutableState<Boolean>,
    backArmed: MutableState<Boolean>,
    launchLabel: MutableState<String>,
    pending: MutableState<PendingAction?>,
    launching: MutableState<Boolean>,
) {
    val tile = arranged.getOrNull(idx) ?: return
    focusSlot.intValue = idx
    if (rearranging) {
        // While rearranging a click picks the tile up, or puts the held tile down here.
        val held = heldId.value
        if (held == null) heldId.value = tile.id
        else {
            val ids = arranged.map { it.id }.toMutableList()
            val from = ids.indexOf(held)
            if (from >= 0 && from != idx) {
                ids.add(idx, ids.removeAt(from))
                onSaveOrder(ids)
            }
            heldId.value = null
        }
        return
    }
    if (lockedTap(updateInfo, onUpdateClick, context, updateRequired, tile.id)) return
    when (tile.id) {
        "folder:games" -> {
            gamesSlot.intValue = 0
            okArmed.value = false
            backArmed.value = false
            gamesOpen.value = true
        }
        "folder:apps" -> onOpenApps()
        "widget:schedule" -> if (tray != null) onTrayOpened()
        else -> {
            launchLabel.value = tile.label
            pending.value = tile.action
            launching.value = true
        }
    }
}

/** OK released on the focused entry: a header button's action, or the focused tile opens. */
internal fun openFocused(
    onProfileClick: () -> Unit,
    onUpdateClick: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenSettings: () -> Unit,
    arranged: List<ExtraTile>,
    focus: MutableIntState,
    tray: NotificationTrayState?,
    onTrayOpened: () -> Unit,
    forecastOpen: MutableState<Boolean>,
    forecastArmed: MutableState<Boolean>,
    awayWeather: MutableState<WeatherNow?>,
    weatherNow: MutableState<WeatherNow?>,
    forecastTab: MutableIntState,
    updateInfo: UpdateInfo?,
    context: Context,
    updateRequired: Boolean,
    gamesOpen: MutableState<Boolean>,
    gamesFocus: MutableIntState,
    gamesOkArmed: MutableState<Boolean>,
    gamesBackArmed: MutableState<Boolean>,
    launchLabel: MutableState<String>,
    pendingAction: MutableState<PendingAction?>,
    launching: MutableState<Boolean>,
) {
    when (focus.intValue) {
        HEADER_PROFILE -> onProfileClick()
        HEADER_UPDATE -> onUpdateClick()
        HEADER_APPS -> onOpenApps()
        HEADER_SETTINGS -> onOpenSettings()
        HEADER_TRAY -> if (tray != null) onTrayOpened()
        HEADER_WEATHER -> openForecast(forecastOpen, forecastArmed, awayWeather, weatherNow, forecastTab)
        else -> slotAction(
            focus.intValue, false, arranged, focus, {}, mutableStateOf(null), updateRequired, updateInfo,
            onUpdateClick, context, gamesOpen, gamesFocus, onOpenApps, tray, onTrayOpened, gamesOkArmed,
            gamesBackArmed, launchLabel, pendingAction, launching,
        )
    }
}

/**
 * Opens the forecast on its "now" page for home. The OK release that opened it is not read as a
 * press inside it. Nothing opens without a reading.
 */
internal fun openForecast(
    forecastOpen: MutableState<Boolean>,
    forecastArmed: MutableState<Boolean>,
    awayWeather: MutableState<WeatherNow?>,
    weatherNow: MutableState<WeatherNow?>,
    forecastTab: MutableIntState,
) {
    if (weatherNow.value == null) return
    awayWeather.value = null
    forecastArmed.value = false
    forecastTab.intValue = weatherForecastPages(weatherNow.value, false).indexOf("now").coerceAtLeast(0)
    forecastOpen.value = true
}

/**
 * OK held on a tile: on the Showcase rows an app opens its app menu; elsewhere the home goes into
 * rearranging with the tile's options open.
 */
internal fun startEditFromHold(
    channels: Boolean,
    rearranging: Boolean,
    arranged: List<ExtraTile>,
    heroIndex: Int?,
    onEnterRearrange: () -> Unit,
    holdJob: MutableState<Job?>,
    centerPressStartMs: MutableState<Long>,
    focus: MutableIntState,
    editTitle: MutableState<String?>,
    appMenuIndex: MutableState<Int?>,
    appMoving: MutableState<Boolean>,
    channelsHome: ChannelsHome?,
    swallowOkUp: MutableState<Boolean>,
    holdStartMs: MutableState<Long>,
    holdOnHero: MutableState<Boolean>,
    optionsOnEnter: MutableState<Boolean>,
    lastTileFocus: MutableIntState,
) {
    holdJob.value?.cancel()
    holdJob.value = null
    centerPressStartMs.value = 0L
    // The release of the held OK must not open the tile.
    swallowOkUp.value = true
    val tile = arranged.getOrNull(focus.intValue) ?: return
    if (channels) {
        if (tile.id.startsWith("app:") && editTitle.value == null) {
            appMoving.value = false
            appMenuIndex.value = 0
        }
        return
    }
    lastTileFocus.intValue = focus.intValue
    holdOnHero.value = focus.intValue == heroIndex
    holdStartMs.value = System.currentTimeMillis()
    if (!rearranging) {
        optionsOnEnter.value = true
        onEnterRearrange()
    }
}

/** The app menu of the focused app on the Showcase rows. */
internal fun appMenuOptions(arranged: List<ExtraTile>, focus: MutableIntState, channelsHome: ChannelsHome?): List<String> =
    if (arranged.getOrNull(focus.intValue)?.id?.startsWith("app:") == true) listOf("Add app", "Move", "Remove")
    else listOf("Add app")

/** Moves the focused app one place along its row ([dir] -1 or 1) and saves the order. */
internal fun moveApp(
    arranged: List<ExtraTile>,
    savedArranged: List<ExtraTile>,
    onSaveTileOrder: (List<String>) -> Unit,
    focus: MutableIntState,
    channelsHome: ChannelsHome?,
    dir: Int,
) {
    val i = focus.intValue
    val j = i + dir
    val a = arranged.getOrNull(i) ?: return
    val b = arranged.getOrNull(j) ?: return
    // Apps only swap with apps, inside one row.
    val row = channelsHome?.rows?.filterIsInstance<ChannelRow>()?.firstOrNull { i >= it.from && i < it.from + it.count }
    if (!b.id.startsWith("app:") || (row != null && (j < row.from || j >= row.from + row.count))) return
    val ids = (savedArranged.ifEmpty { arranged }).map { it.id }.toMutableList()
    val ia = ids.indexOf(a.id)
    val ib = ids.indexOf(b.id)
    if (ia < 0 || ib < 0) return
    ids[ia] = b.id
    ids[ib] = a.id
    onSaveTileOrder(ids)
    focus.intValue = j
}

/** True when focus is on the upcoming widget shown full width. */
internal fun onFullUpcoming(arranged: List<ExtraTile>, focus: MutableIntState, upcomingFull: MutableState<Boolean>): Boolean =
    arranged.getOrNull(focus.intValue)?.id == "widget:upcoming" && upcomingFull.value

/**
 * Left/Right on the full upcoming widget step its cursor through the titles; true when it moved.
 * Past either end the key is left to the focus moves.
 */
internal fun browseUpcoming(
    upcomingCursor: UpcomingCursor,
    arranged: List<ExtraTile>,
    focus: MutableIntState,
    upcomingFull: MutableState<Boolean>,
    upcomingNow: MutableState<List<OdItem>>,
    dir: Int,
): Boolean {
    if (!onFullUpcoming(arranged, focus, upcomingFull)) return false
    val next = upcomingCursor.at + dir
    if (next !in upcomingNow.value.indices) return false
    upcomingCursor.at = next
    upcomingCursor.movedAtMs = System.currentTimeMillis()
    upcomingCursor.paused = true
    return true
}

/**
 * Keys while a Showcase row's handle is held: Up/Down take the handle to the next row, Right, OK
 * or Back put it down on the row's first card.
 */
internal fun onRowHandleKey(
    channelsHome: ChannelsHome?,
    rowHandle: MutableState<String?>,
    rowMenu: MutableState<String?>,
    rowAdding: MutableState<Boolean>,
    rowMoving: MutableState<Boolean>,
    homePrefs: HomePrefs,
    onEditHome: (HomeEdit) -> Unit,
    focus: MutableIntState,
    swallowBackUp: MutableState<Boolean>,
    rowMenuIndex: MutableIntState,
    youtube: YtRow?,
    context: Context,
    continueEntries: MutableState<List<OdWatchEntry>>,
    native: android.view.KeyEvent,
) {
    val rows = channelsHome?.rows?.filterIsInstance<ChannelRow>().orEmpty()
    val r = rows.indexOfFirst { it.id == rowHandle.value }
    if (r < 0) {
        closeRowHandle(rowHandle, rowMenu, rowAdding, rowMoving)
        return
    }
    if (native.action != android.view.KeyEvent.ACTION_DOWN) return
    when (native.keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
            val next = rows.getOrNull(r + if (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
            if (next != null) {
                rowHandle.value = next.id
                focus.intValue = next.from
            }
        }
        android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent.KEYCODE_ESCAPE -> {
            swallowBackUp.value = true
            closeRowHandle(rowHandle, rowMenu, rowAdding, rowMoving)
        }
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER -> {
            focus.intValue = rows[r].from
            closeRowHandle(rowHandle, rowMenu, rowAdding, rowMoving)
        }
    }
}

/**
 * Keys while rearranging (or while an edit menu is open). In the menu, Up/Down choose and OK runs
 * the row. Otherwise D-pad moves focus, or the held tile with it; OK picks a tile up or puts it
 * down, a long OK or Menu opens its options; Back puts the tile down, or leaves rearranging.
 */
internal fun onRearrangeKey(
    onExitRearrange: () -> Unit,
    onUnlockTroubleshooting: () -> Unit,
    focusCount: Int,
    graceUntilMs: Long?,
    editTitle: MutableState<String?>,
    swallowOkUp: MutableState<Boolean>,
    holdStartMs: MutableState<Long>,
    holdOnHero: MutableState<Boolean>,
    editItems: MutableState<List<EditMenuItem>>,
    editFocus: MutableIntState,
    heldId: MutableState<String?>,
    swallowBackUp: MutableState<Boolean>,
    focus: MutableIntState,
    channelsHome: ChannelsHome?,
    channelCols: HashMap<Int, Int>,
    nav: List<NavEntry>,
    lastTileFocus: MutableIntState,
    centerPressStartMs: MutableState<Long>,
    savedArranged: List<ExtraTile>,
    arranged: List<ExtraTile>,
    catalog: List<ExtraTile>,
    homePrefs: HomePrefs,
    onEditHome: (HomeEdit) -> Unit,
    installedForAdd: MutableState<List<ExtraTile>>,
    installedApps: MutableState<List<ExtraTile>>,
    onSaveTileOrder: (List<String>) -> Unit,
    heroIndex: Int?,
    mosaic: Boolean,
    native: android.view.KeyEvent,
): Boolean {
    val down = native.action == android.view.KeyEvent.ACTION_DOWN
    val up = native.action == android.view.KeyEvent.ACTION_UP
    val ok = isOk(native)
    val back = native.keyCode == android.view.KeyEvent.KEYCODE_BACK ||
        native.keyCode == android.view.KeyEvent.KEYCODE_ESCAPE
    // Keys inside the grace period are eaten.
    if (graceUntilMs != null && System.currentTimeMillis() < graceUntilMs) return true
    // The OK that started editing on the hero tile, kept held 5 s, unlocks troubleshooting (the
    // PIN prompt); its release, or a fresh press, ends the hold.
    if (ok && holdStartMs.value != 0L) {
        if (up || native.repeatCount == 0) holdStartMs.value = 0L
        else if (native.repeatCount > 0 && holdOnHero.value && System.currentTimeMillis() - holdStartMs.value >= 5000) {
            holdStartMs.value = 0L
            closeEditMenu(editTitle, editItems)
            onExitRearrange()
            onUnlockTroubleshooting()
            return true
        }
    }
    if (editTitle.value != null) {
        val items = editItems.value
        when {
            down && native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ->
                editFocus.intValue = (editFocus.intValue - 1).coerceAtLeast(0)
            down && native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                editFocus.intValue = (editFocus.intValue + 1).coerceAtMost((items.size - 1).coerceAtLeast(0))
            up && ok -> if (swallowOkUp.value) swallowOkUp.value = false
                else items.getOrNull(editFocus.intValue)?.action?.invoke()
            up && back -> if (swallowBackUp.value) swallowBackUp.value = false
                else closeEditMenu(editTitle, editItems)
        }
        return true
    }
    if (back) {
        if (up) {
            if (swallowBackUp.value) swallowBackUp.value = false
            else if (heldId.value != null) heldId.value = null
            else onExitRearrange()
        }
        return true
    }
    if (down && native.keyCode == android.view.KeyEvent.KEYCODE_MENU) {
        if (native.repeatCount == 0 && focus.intValue >= 0) showTileOptions(
            arranged, homePrefs, heroIndex, mosaic, editTitle, editItems, heldId, onEditHome, savedArranged,
            catalog, installedForAdd, installedApps, editFocus, onExitRearrange, focus.intValue,
        )
        return true
    }
    if (ok) {
        if (down && native.repeatCount == 0) centerPressStartMs.value = System.currentTimeMillis()
        if (down && native.repeatCount > 0 && centerPressStartMs.value != 0L &&
            System.currentTimeMillis() - centerPressStartMs.value >= 600 && focus.intValue >= 0) {
            centerPressStartMs.value = 0L
            swallowOkUp.value = true
            showTileOptions(
                arranged, homePrefs, heroIndex, mosaic, editTitle, editItems, heldId, onEditHome, savedArranged,
                catalog, installedForAdd, installedApps, editFocus, onExitRearrange, focus.intValue,
            )
        }
        if (up) {
            centerPressStartMs.value = 0L
            if (swallowOkUp.value) swallowOkUp.value = false
            else if (focus.intValue >= 0) {
                val tile = arranged.getOrNull(focus.intValue)
                heldId.value = if (heldId.value == null) tile?.id else null
            }
        }
        return true
    }
    if (!down) return true
    val entry = navAt(channelsHome, channelCols, nav, focus.intValue)
    val target = when (native.keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_UP -> entry?.up
        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> entry?.down
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> entry?.left
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> entry?.right
        else -> return false
    } ?: return true
    if (target !in 0 until focusCount) return true
    val held = heldId.value
    if (held != null) {
        // The held tile swaps places with the one it moves onto.
        val ids = arranged.map { it.id }.toMutableList()
        val from = ids.indexOf(held)
        if (from >= 0) {
            ids[from] = ids[target]
            ids[target] = held
            onSaveTileOrder(ids)
        }
    }
    focus.intValue = target
    lastTileFocus.intValue = target
    return true
}

/**
 * The home dashboard: header, the tiles in the chosen style, the footer and the overlays of the
 * games menu and launching. Keys go through [DashboardKeyHandler].
 */
@Composable
fun DashboardScreen(
    sites: List<Site>,
    updateInfo: UpdateInfo?,
    username: String?,
    justUnlockedAt: Long?,
    tileAccess: Map<String, Boolean>,
    onOpenSite: (Site) -> Unit,
    onOpenYouTube: () -> Unit,
    onOpenLive: () -> Unit,
    onOpenRetro: () -> Unit,
    onOpenPremium: () -> Unit,
    onUnlockTroubleshooting: () -> Unit,
    onUpdateClick: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenSettings: () -> Unit,
    onProfileClick: () -> Unit,
    savedTileOrder: List<String>?,
    onSaveTileOrder: (List<String>) -> Unit,
    rearranging: Boolean,
    onExitRearrange: () -> Unit,
    updateRequired: Boolean,
    prefs: HomePrefs,
    onLaunchApp: (String) -> Unit,
    onOpenSnake: () -> Unit,
    closedCounts: Triple<Int, Int, Int>,
    homePresses: Int,
    weather: WeatherNow?,
    upcoming: List<OdItem>,
    recommended: List<OdItem>,
    coming: List<OdItem>,
    youtube: YtRow?,
    onOpenVideo: (String) -> Unit,
    onYouTubeSignIn: () -> Unit,
    onEditHome: (HomeEdit) -> Unit,
    onEnterRearrange: () -> Unit,
    tray: NotificationTrayState?,
    onTrayOpened: () -> Unit,
    tourStep: Int?,
    appsOpen: Boolean,
    apps: List<PinnedApp>,
    appsFocus: Int,
    pinnedPackages: Set<String>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Showcase rows (CHANNELS style) draw from their ChannelsHome, built below once the tiles are known.
    val channels = prefs.style == HomeStyle.CHANNELS
    val mosaic = prefs.style == HomeStyle.MOSAIC
    // A tile the account has no word on is allowed.
    val has = { id: String -> tileAccess[id] ?: true }

    val focus = remember { mutableIntStateOf(0) }
    val lastTileFocus = remember { mutableIntStateOf(0) }
    val gamesOpen = remember { mutableStateOf(false) }
    val gamesBackArmed = remember { mutableStateOf(false) }
    val gamesOkArmed = remember { mutableStateOf(false) }
    val gamesFocus = remember { mutableIntStateOf(0) }
    val forecastOpen = remember { mutableStateOf(false) }
    val awayWeather = remember { mutableStateOf<WeatherNow?>(null) }
    val weatherNow = remember { mutableStateOf(weather) }
    SideEffect { weatherNow.value = weather }
    val forecastArmed = remember { mutableStateOf(false) }
    val forecastTab = remember { mutableIntStateOf(0) }
    val awayLoading = remember { mutableStateOf(false) }
    val launching = remember { mutableStateOf(false) }
    val launchLabel = remember { mutableStateOf("") }
    val pendingAction = remember { mutableStateOf<PendingAction?>(null) }
    val editTitle = remember { mutableStateOf<String?>(null) }
    val editItems = remember { mutableStateOf<List<EditMenuItem>>(emptyList()) }
    val editFocus = remember { mutableIntStateOf(0) }
    val appMenuIndex = remember { mutableStateOf<Int?>(null) }
    val appMoving = remember { mutableStateOf(false) }
    val swallowOkUp = remember { mutableStateOf(false) }
    val swallowBackUp = remember { mutableStateOf(false) }
    val installedForAdd = remember { mutableStateOf<List<ExtraTile>>(emptyList()) }
    val rowHandle = remember { mutableStateOf<String?>(null) }
    val rowMenu = remember { mutableStateOf<String?>(null) }
    val rowAdding = remember { mutableStateOf(false) }
    val rowMoving = remember { mutableStateOf(false) }
    val rowMenuIndex = remember { mutableIntStateOf(0) }
    val continueEntries = remember { mutableStateOf<List<OdWatchEntry>>(emptyList()) }
    // Continue reloads from the watch history each time home comes to the front (a new number for the collector).
    val homeLifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(username) {
        val userId = OdFocus.loadSession(context)?.userId ?: return@LaunchedEffect
        val seen = ContinueSeenCollector(Ref.LongRef(), this, OdMutationGate(), OdGen(), context, userId, continueEntries, mutableStateOf(null))
        homeLifecycle.currentStateFlow.collect { if (it == Lifecycle.State.RESUMED) runCatching { seen.emit(SystemClock.uptimeMillis()) } }
    }
    val holdStartMs = remember { mutableStateOf(0L) }
    val holdOnHero = remember { mutableStateOf(false) }
    val heldId = remember { mutableStateOf<String?>(null) }
    val centerPressStartMs = remember { mutableStateOf(0L) }
    val holdJob = remember { mutableStateOf<Job?>(null) }
    val optionsOnEnter = remember { mutableStateOf(false) }
    val upcomingCursor = remember { UpcomingCursor() }
    val upcomingFull = remember { mutableStateOf(false) }
    val upcomingNow = remember { mutableStateOf(upcoming) }
    SideEffect { upcomingNow.value = upcoming }
    // Full width (a Full span where spans apply: Mixed sizes, the Showcase rows) the Showcase goes through one title at a
    // time, and OK opens that title; on the grid it is the poster grid.
    SideEffect { upcomingFull.value = (mosaic || channels) && HomeLayout.spanOf(prefs, "widget:upcoming").let { it == TileSpan.FULL || it == TileSpan.FULL_TALL } }
    val channelCols = remember { HashMap<Int, Int>() }
    // Where the tour's targets sit on screen (the apps and weather pills, the tiles).
    val tourTargets = remember { HashMap<String, Any?>() }
    val rootFocus = remember { FocusRequester() }
    // The bell (or the Schedule widget) opens the tray at its first row; then the activity's onTrayOpened runs.
    val openTray = {
        tray?.let { t ->
            t.focusState.intValue = 0
            t.onDismiss = false
            t.okArmed = false
            t.isOpenState.value = true
            t.clampFocus()
        }
        onTrayOpened()
    }

    // Each tile id with its label, what OK does and how it draws.
    val catalogInfo = HomeLayout.catalog(sites, has, prefs.pinnedApps, prefs.widgets)
    // The catalogue lists its site tiles first, one for each of the first two sites, in order.
    val siteOf = catalogInfo.filter { it.id.startsWith("site:") }.map { it.id }.zip(sites.take(2)).toMap()
    fun tileFor(info: HomeTileInfo): ExtraTile? {
        val id = info.id
        return when {
            id.startsWith("site:") -> {
                val site = siteOf[id] ?: return null
                ExtraTile(id, info.label, { onOpenSite(site) }, siteTile(site))
            }
            id == "youtube" -> ExtraTile(id, info.label, onOpenYouTube) { f, k, m, c -> YouTubeTile(f, k, m, c) }
            id == "iptv" -> ExtraTile(id, info.label, onOpenLive) { f, _, m, c -> IptvTile(f, m, c) }
            id == "retrotv" -> ExtraTile(id, info.label, onOpenRetro) { f, k, m, c -> LogoTile(f, k, m, c) }
            id == "ondemand" -> ExtraTile(id, info.label, onOpenPremium) { f, k, m, c -> OnDemandTile(f, k, m, c) }
            id == "folder:games" -> ExtraTile(id, info.label, {}) { f, k, m, c -> GamesFolderTile(Games.ALL, f, k, m, c) }
            id == "folder:apps" -> ExtraTile(id, info.label, onOpenApps) { f, k, m, c -> AllAppsTile(apps, f, k, m, c) }
            id.startsWith("app:") -> {
                val pkg = id.removePrefix("app:")
                ExtraTile(id, info.label, { onLaunchApp(pkg) }) { f, k, m, c ->
                    PinnedAppTile(pkg, info.label, prefs.appTiles, f, k, m, c)
                }
            }
            id == "widget:snake" -> ExtraTile(id, info.label, onOpenSnake) { f, k, m, c -> SnakeWidget(f, k, m, c) }
            id == "widget:upcoming" -> ExtraTile(id, info.label, DashboardLambda10(upcomingCursor, onOpenPremium, upcomingFull, upcomingNow, tileAccess, context, 0)) { f, k, m, c ->
                UpcomingWidget(upcomingNow.value, f, k, m, c, upcomingCursor, upcomingFull.value, false, prefs.showcasePosters)
            }
            id == "widget:schedule" -> ExtraTile(id, info.label, openTray) { f, _, m, c ->
                ScheduleWidget(tray?.entries?.filter { it.section == TraySection.UPCOMING } ?: emptyList(), tray != null, f, m, c)
            }
            id == "widget:continue" -> ExtraTile(id, info.label, onOpenPremium) { f, _, m, c ->
                ContinueWidget(continueEntries.value, f, m, c)
            }
            else -> null
        }
    }

    val catalog = catalogInfo.mapNotNull { tileFor(it) }
    val order = HomeLayout.resolve(ArrayList(catalog.map { it.id }), savedTileOrder)
    val placement = HomeLayout.place(ArrayList(order), prefs)
    val byId = catalog.associateBy { it.id }
    // Widgets go among the apps, all together at the top, or after everything on their own page.
    val grid = when (prefs.widgetPlace) {
        WidgetPlace.MIXED -> placement.grid
        WidgetPlace.TOP -> placement.grid.sortedBy { !HomeLayout.isWidget(it) }
        WidgetPlace.PAGE -> placement.grid.sortedBy { HomeLayout.isWidget(it) }
    }
    val placed = (listOfNotNull(placement.hero, placement.banner) + grid).mapNotNull { byId[it] }
    // The Showcase rows: the Showcase on top, then the chosen rows' cards in order; their tiles stand in the grid's.
    val channelsHome = if (!channels) null else ArrayList<ExtraTile>().let { tiles ->
        val rows = ArrayList<ChannelRow>()
        fun row(id: String, cards: List<ExtraTile>) {
            // The YouTube row is named by its state (the most viewed, or the signed-in account's subscriptions).
            val label = youtube?.title?.takeIf { id == "youtube" } ?: HomeLayout.CHANNEL_LABELS[id] ?: ""
            if (cards.isNotEmpty()) rows.add(ChannelRow(tiles.size, cards.size, id, label))
            tiles.addAll(cards)
        }
        val openTitle = { i: OdItem -> BuildChannelsHomeAction(i, context, { it: Intent -> context.startActivity(it) }, {}, 0) }
        row("showcase", placed.filter { it.id == "widget:upcoming" })
        // The YouTube row ends in its sign-in: the YouTube gate's link for an account without YouTube, else the
        // YouTube sign-in (or sign-out, MainActivityRedeemCode) where the row offers one.
        val main = context as? MainActivity
        val ytSignIn = when {
            !has("youtube") -> ExtraTile("youtube:signin", "Sign in to YouTube", onYouTubeSignIn, labelTile("Sign in to YouTube"))
            youtube?.canSignIn == true && main != null -> (if (youtube.signedIn) "Sign out of YouTube" else "Sign in to YouTube").let { label ->
                ExtraTile("youtube:signin", label, {
                    val userId = OdFocus.loadSession(context)?.userId
                    if (userId != null && main.youtubeSignInJob?.isActive != true) main.youtubeSignInJob = scope.launch { main.signInYoutube(userId) }
                }, labelTile(label))
            }
            else -> null
        }
        for (id in prefs.channelRows) row(id, when (id) {
            "apps" -> placed.filterNot { HomeLayout.isWidget(it.id) }
            // A Continue tile opens its title's page (Resume first), as Premium's own Continue row does.
            "continue" -> continueEntries.value.map { ExtraTile("continue:" + it.tmdbId, it.title,
                openTitle(OdItem(it.tmdbId, it.mediaType, it.title, null, it.posterPath, null, "")), watchTile(it)) }
            "recommended", "coming" -> (if (id == "coming") coming else recommended)
                .map { ExtraTile("title:" + it.tmdbId, it.title, openTitle(it), movieTile(it)) }
            "youtube" -> youtube?.videos.orEmpty().filterIsInstance<YtVideo>()
                .map { v -> ExtraTile("video:" + v.id, v.title, { onOpenVideo(v.id) }, videoTile(v)) } + listOfNotNull(ytSignIn)
            "games" -> Games.ALL.map { g -> ExtraTile("game:" + g.id, g.title, { context.startActivity(Intent(context, g.activity).also(g.extras)) }, gameTile(g)) }
            else -> emptyList()
        })
        ChannelsHome(tiles, ArrayList<Any>(), rows, HashMap<Any, Any>())
    }
    @Suppress("UNCHECKED_CAST")
    val arranged = (channelsHome?.tiles as List<ExtraTile>?) ?: placed
    val savedArranged = savedTileOrder.orEmpty().mapNotNull { byId[it] }
    val installedApps = remember { mutableStateOf<List<ExtraTile>>(emptyList()) }
    val heroIndex = if (placement.hero != null && arranged.isNotEmpty()) 0 else null
    val gridBase = if (heroIndex != null) 1 else 0
    val extraTiles = arranged.drop(gridBase)
    // Small tiles fit three rows of four, medium two rows of three, large two rows of two.
    val columns = when (prefs.tileSize) { TileSize.SMALL -> 4; TileSize.MEDIUM -> 3; TileSize.LARGE -> 2 }
    val rowsOnScreen = if (prefs.tileSize == TileSize.SMALL) 3 else 2
    val mosaicCols = 4
    val mosaicRows = 3
    val mosaicCells = if (mosaic) mosaicCells(arranged.map { HomeLayout.spanOf(prefs, it.id) }, mosaicCols) else emptyList()
    // On its own page the widgets start at the row of the first widget.
    val widgetsPageRow = if (mosaic && prefs.widgetPlace == WidgetPlace.PAGE) {
        arranged.indexOfFirst { HomeLayout.isWidget(it.id) }.takeIf { it >= 0 }?.let { mosaicCells[it].row }
    } else null
    val nav = if (mosaic) mosaicNav(mosaicCells) else gridNav(arranged.size, heroIndex, gridBase, columns)
    val tileCount = arranged.size
    // Left to right, as HeaderControls draws them.
    val headerFocusIds = listOfNotNull(
        HEADER_WEATHER.takeIf { prefs.weatherButton && weather != null },
        HEADER_UPDATE.takeIf { updateInfo != null },
        HEADER_APPS,
        HEADER_TRAY.takeIf { tray != null },
        HEADER_SETTINGS,
        HEADER_PROFILE,
    )
    // Until this time an OK hold does not start editing (null: no grace period).
    val graceUntilMs = justUnlockedAt

    // HOME pressed while home is showing: menus close and focus goes back to the first tile.
    LaunchedEffect(homePresses) {
        if (homePresses != 0) {
            appMenuIndex.value = null
            appMoving.value = false
            closeRowHandle(rowHandle, rowMenu, rowAdding, rowMoving)
            if (tileCount > 0) focus.intValue = 0
        }
    }
    // The row handle follows its row, and is put down when the row goes.
    LaunchedEffect(rowHandle.value) {
        DashboardScreenSync().syncRowHandle(channelsHome, rowHandle, rowMenu, rowAdding, rowMoving, focus)
    }
    // The held tile is dropped once no tile carries its id.
    LaunchedEffect(arranged.map { it.id }) {
        if (heldId.value != null && arranged.none { it.id == heldId.value }) heldId.value = null
    }
    // Leaving the Showcase rows closes the app menu.
    LaunchedEffect(channels) {
        if (!channels) {
            appMenuIndex.value = null
            appMoving.value = false
        }
    }
    LaunchedEffect(rearranging) {
        DashboardFocusReset(rearranging, tileCount, rootFocus, heldId, centerPressStartMs, swallowOkUp,
            holdStartMs, optionsOnEnter, focus, lastTileFocus).run()
        DashboardRearrangeExit(rearranging, optionsOnEnter, focus, arranged, prefs, heroIndex, mosaic, editTitle,
            editItems, heldId, onEditHome, savedArranged, catalog, installedForAdd, installedApps, editFocus,
            onExitRearrange).exitRearrange()
    }
    // The installed apps the "Add app" picker offers, read when editing starts.
    LaunchedEffect(rearranging, channels) {
        if (rearranging || channels) {
            installedApps.value = withContext(Dispatchers.IO) { OdFocus.load(context) }
                .mapNotNull { tileFor(HomeTileInfo("app:" + it.packageName, it.label)) }
        }
    }
    // Focus comes back to the dashboard when Settings, the apps drawer or the tour closes.
    LaunchedEffect(closedCounts) { rootFocus.requestFocus() }
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(launching.value) { DashboardPendingAction(launching, pendingAction as MutableState<Any?>).runPending() }
    // The tray follows the store, animates open and closed, and refreshes every 30 s while open.
    if (tray != null) {
        LaunchedEffect(tray) { DashboardTrayJob(tray, 0).run() }
        LaunchedEffect(tray, tray.isOpen) { DashboardTrayJob(tray, 1).run() }
        LaunchedEffect(tray, tray.isOpen) { DashboardTrayJob(tray, 2).run() }
    }
    // Idle mode: after the chosen minutes without a key, home dims to the drifting clock.
    val lastKeyAt = remember { longArrayOf(System.currentTimeMillis()) }
    val ambient = remember { mutableStateOf(false) }
    val swallowWakeKey = remember { mutableStateOf<Key?>(null) }
    // While home is paused there is no idle clock; on resume activity counts from then.
    val resumed = remember { mutableStateOf(true) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = DashboardLifecycleLoader(lastKeyAt, resumed, ambient)
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    val busy = !resumed.value || rearranging || appsOpen || tourStep != null || gamesOpen.value || forecastOpen.value ||
        launching.value || editTitle.value != null || tray?.isOpen == true
    LaunchedEffect(prefs.ambientMinutes, busy, ambient.value) { DashboardAmbientWatch(prefs, busy, lastKeyAt, ambient).watch() }
    val keyFilter = remember { DashboardKeyFilter(lastKeyAt, ambient, swallowWakeKey) }
    // Focus never points past the last tile.
    LaunchedEffect(tileCount) { if (focus.intValue >= tileCount && tileCount > 0) focus.intValue = tileCount - 1 }

    val handler = DashboardKeyHandler(
        tray, context, channels, rearranging, channelsHome, headerFocusIds, tileCount, graceUntilMs, scope,
        gamesOpen, gamesBackArmed, gamesOkArmed, gamesFocus, updateInfo, onUpdateClick, updateRequired, focus,
        forecastOpen, awayWeather, weatherNow, forecastArmed, forecastTab, awayLoading, prefs, launching,
        editTitle, appMenuIndex, appMoving, arranged, swallowOkUp, savedArranged, onSaveTileOrder, onEditHome,
        catalog, editItems, installedForAdd, installedApps, editFocus, rowHandle, rowMenu, rowAdding, rowMoving,
        swallowBackUp, rowMenuIndex, youtube, continueEntries, onExitRearrange, onUnlockTroubleshooting,
        tileCount, holdStartMs, holdOnHero, heldId, channelCols, nav, lastTileFocus, centerPressStartMs,
        heroIndex, mosaic, upcomingCursor, upcomingFull, upcomingNow, holdJob, onEnterRearrange, optionsOnEnter,
        onProfileClick, onOpenApps, onOpenSettings, openTray, launchLabel, pendingAction,
    )

    Box(
        Modifier.fillMaxSize().background(Tv2.palette.bg)
            .focusRequester(rootFocus).focusable()
            .onPreviewKeyEvent { keyFilter(it) || handler(it) }
    ) {
        Column(Modifier.fillMaxSize()) {
            val f = focus.intValue
            DashboardHeader(
                updateInfo, username,
                f == HEADER_PROFILE, f == HEADER_UPDATE, f == HEADER_APPS, f == HEADER_SETTINGS,
                onProfileClick, onUpdateClick, onOpenApps, onOpenSettings,
                rearranging, prefs.header == HeaderStyle.GREETING, prefs.greeting, weather,
                prefs.weather, prefs.weatherButton,
                tray?.unread, f == HEADER_TRAY, openTray,
                { c: Any? -> tourTargets["pill:apps"] = c },
                f == HEADER_WEATHER, weather, prefs.weatherButton && weather != null,
                remember { DashboardLambda10(focus, forecastOpen, forecastArmed, awayWeather, weatherNow, forecastTab) },
                { c: Any? -> tourTargets["pill:weather"] = c },
                { key: Any?, c: Any? -> tourTargets[key as String] = c },
            )
            BoxWithConstraints(
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = 48.dp, vertical = 12.dp)
                    .onGloballyPositioned { c: LayoutCoordinates -> tourTargets["tour:tiles"] = c }
            ) {
                if (channelsHome != null) GtvHome(channelsHome, focus.intValue, rowHandle.value)
                DashboardBoxContent(
                    channelsHome, mosaic, mosaicCols, mosaicRows, mosaicCells, widgetsPageRow, prefs.tileSize == TileSize.SMALL,
                    heroIndex, rowsOnScreen, columns, focus, arranged, rearranging, onSaveTileOrder, updateRequired,
                    updateInfo, onUpdateClick, context, gamesOpen, gamesFocus, onOpenApps, tray, openTray,
                    heldId, gamesOkArmed, gamesBackArmed, launchLabel, pendingAction, launching, extraTiles,
                    extraTiles.size > columns * rowsOnScreen, gridBase, tileCount, prefs.tileSize,
                )
            }
            DashboardFooter(!rearranging)
        }
        if (gamesOpen.value) {
            Box(Modifier.fillMaxSize().background(Tv2.palette.bgDeep.copy(alpha = 0.94f)).padding(48.dp)) {
                GamesFolderContent(Games.ALL, gamesFocus.intValue)
            }
        }
        if (appsOpen) {
            Box(Modifier.fillMaxSize().background(Tv2.palette.bgDeep.copy(alpha = 0.94f)).padding(48.dp)) {
                AppsFolderContent(apps, appsFocus, pinnedPackages)
            }
        }
        val shown = awayWeather.value ?: weatherNow.value
        if (forecastOpen.value && shown != null) {
            Box(Modifier.fillMaxSize().background(Tv2.palette.bgDeep.copy(alpha = 0.96f))) {
                WeatherForecast(shown, forecastTab.intValue, awayLoading.value, awayWeather.value != null, weatherNow.value?.place)
            }
        }
        if (tourStep != null) {
            val target = tourTargets[HomeTour.STEPS[tourStep.coerceIn(0, HomeTour.STEPS.lastIndex)].target] as LayoutCoordinates?
            OdFocus.HomeTourSpotlight(tourStep, target?.takeIf { it.isAttached }?.boundsInRoot())
        }
        val menuTitle = editTitle.value
        if (menuTitle != null) EditMenu(menuTitle, editItems.value, editFocus.intValue)
        // The tray slides in from the right while open, and out again when it closes.
        if (tray != null && (tray.isOpen || tray.motion.value > 0f)) {
            BoxWithConstraints(Modifier.fillMaxSize()) { OdTraySlot(tray) }
        }
        if (launching.value) LaunchingOverlay(launchLabel.value)
        if (ambient.value) AmbientView(weather)
    }
}

/**
 * The Showcase rows: the Showcase on top, under it each row's title and cards, the focused row
 * scrolled to the top and its focused card into view; a held row handle marks its row's title.
 */
@Composable
internal fun GtvHome(home: ChannelsHome, focus: Int, rowHandle: String?) {
    val rows = home.rows.filterIsInstance<ChannelRow>()
    val tiles = home.tiles.filterIsInstance<ExtraTile>()
    val focusedRow = rows.indexOfFirst { focus >= it.from && focus < it.from + it.count }
    val list = rememberLazyListState()
    LaunchedEffect(focusedRow) { if (focusedRow >= 0) list.scrollToItem(focusedRow) }
    LazyColumn(Modifier.fillMaxSize(), list, verticalArrangement = Arrangement.spacedBy(GTV_ROW_GAP.dp)) {
        items(rows.size) { r ->
            val row = rows[r]
            if (row.id == "showcase") {
                val tile = tiles[row.from]
                tile.content(focus == row.from, SlotKind.BANNER, Modifier.fillMaxWidth().height(GTV_PIN.dp), tile.action)
                return@items
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text((if (rowHandle == row.id) "\u2261  " else "") + row.title, color = Tv2.palette.text,
                    fontSize = (if (r == focusedRow) GTV_TITLE_FOCUSED else GTV_TITLE_REST).sp, fontWeight = FontWeight.SemiBold)
                val cards = rememberLazyListState()
                LaunchedEffect(focus) { if (r == focusedRow) cards.scrollToItem(maxOf(0, focus - row.from - 1)) }
                LazyRow(state = cards, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    items(row.count) { c ->
                        val tile = tiles[row.from + c]
                        tile.content(focus == row.from + c, SlotKind.GRID, Modifier.width(240.dp).height(135.dp), tile.action)
                    }
                }
            }
        }
    }
}

/** Sizes of the Showcase rows (dp; titles in sp): the Showcase's height, the row titles at rest and focused, the gap between rows. */
internal const val GTV_PIN = 300f
internal const val GTV_TITLE_REST = 18f
internal const val GTV_TITLE_FOCUSED = 22f
internal const val GTV_ROW_GAP = 24f

/** The idle clock: time, date and weather over black, drifting to a new place every 27 s. */
@Composable
fun AmbientView(now: WeatherNow?) {
    val context = LocalContext.current
    val step = remember { mutableIntStateOf(0) }
    val clock = remember { mutableStateOf(Date()) }
    // The clock turns over on the minute.
    LaunchedEffect(Unit) {
        while (true) {
            clock.value = Date()
            delay(60_000 - System.currentTimeMillis() % 60_000)
        }
    }
    // Each drift takes 27 s; the next step starts when it ends.
    LaunchedEffect(Unit) {
        while (true) {
            delay(27_000)
            step.intValue++
        }
    }
    val time = android.text.format.DateFormat.getTimeFormat(context).format(clock.value)
    val date = SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(clock.value)
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        AmbientBoxContent(step, time, Color.White.copy(alpha = 0.85f), date, now)
    }
}

/** The home edit menu: its title and rows (DashboardListContent), the focused row marked; a header row is a section title. */
@Composable
internal fun EditMenu(title: String, items: List<EditMenuItem>, focus: Int) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.fillMaxHeight().width(420.dp).background(Tv2.palette.bgDeep).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, color = Tv2.palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(12.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), content = DashboardListContent(focus, 0, items))
        }
    }
}
