/*
 * Draws the channel search screen and the group pickers, which share one on-screen keyboard, and
 * turns remote and hardware keys into changes on an IptvKb. Each IptvKb holds the typed query, the
 * keyboard cursor (row and unit), whether focus is in the result list, the focused result (idx)
 * and the first visible row (top). keySearch sends keys to hardwareType for typing or to kbNav for
 * moving, then picks the search focus. SearchEffects waits for typing to pause, ranks channels off
 * the main thread and writes model.searchResults. Reconcile calls then pull the cursor, scroll and
 * focus back inside whatever rows now exist.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.OdFocus.iptvFocus
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Channel search screen, the full-screen group pickers and the on-screen
// query keyboard they share, together with the key handling that drives them.

val SEARCH_ROW_H = 54f
/**
 * Height in dp of a picker row; nine rows make the 396 dp list that starts at 79 dp and is matched
 * by the picker's scroll bar.
 */
val PICK_ROW_H = 44f

// -- Shared keyboard ---------------------------------------------------------

/** On-screen query keyboard. [compact] draws the narrow 176 dp variant with
 *  smaller keys; otherwise the keyboard is 360 dp wide. */
@Composable
fun IptvKeyboard(
    kb: IptvKb,
    highlightRow: Boolean,
    modifier: Modifier,
    compact: Boolean = false,
) {
    // Sizes add up per row: a six-key full row is 6 × 55 + 5 × 6 gaps = 360 dp and a three-key row
    // is 3 × 116 + 2 × 6 = 360 dp, so both fill accentW. Compact rows have no gaps, so six keys
    // take 168 dp and three take 174 dp inside the 176 dp column.
    val keyW = if (compact) 28f else 55f
    val keyH = 32f
    val actW = if (compact) 58f else 116f
    val accentW = if (compact) 176f else 360f
    Column(
        modifier.width((if (compact) 176 else 360).dp),
        verticalArrangement = if (compact) Arrangement.Top else Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        kb.rows.forEachIndexed { ridx, row ->
            Row(
                horizontalArrangement = if (compact) Arrangement.Start else Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { i, k ->
                    val focused = highlightRow && !kb.inResults &&
                        kb.row == ridx && OdFocus.iptvKbKey(kb.unit, row) == i
                    // Width is chosen only by how many keys the row has: one key spans the full
                    // width, three keys get the action width, and any other count gets the letter
                    // width.
                    val w = when (row.size) { 1 -> accentW; 3 -> actW; else -> keyW }
                    // In compact mode keys are 32 dp tall, but a single-key row keeps the full 40
                    // dp height.
                    val h = if (compact && row.size != 1) keyH else 40f
                    // Rows hold command tokens such as "DELETE" and "SPACE", and hardwareType
                    // sends the same tokens to pressKey. Only the label shown on screen changes
                    // here.
                    val label = when (k) {
                        "DELETE" -> if (compact) "Del" else "Delete"
                        "SPACE" -> "Space"
                        "CLEAR" -> "Clear"
                        "VOICE" -> "Voice search"
                        else -> k
                    }
                    Box(
                        Modifier.size(w.dp, h.dp).iptvFocus(
                            focused,
                            RoundedCornerShape(if (compact) IptvRadius.row else IptvRadius.button),
                            IptvColors.raised,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            maxLines = 1,
                            style = if (compact) IptvType.secondary.copy(color = if (focused) IptvColors.onFocus else IptvColors.primary)
                            else IptvType.control.copy(color = if (focused) IptvColors.onFocus else IptvColors.primary),
                        )
                    }
                }
            }
        }
    }
}

// -- Grouped search ----------------------------------------------------------

/** Full-screen group picker: query field and keyboard on the left, the
 *  filtered group rows on the right. Category rows carry a shown/hidden
 *  check box; other kinds mark the current group. */
@Composable
fun IptvPickerPage(model: IptvModel, kind: IptvPickKind) {
    val list = model.pickerItems(kind)
    val kb = model.pickerKb(kind)
    val isCat = kind == IptvPickKind.Category
    // The effect runs again when the filtered row count, the query or the results flag changes, so
    // the cursor is pulled back inside a list that typing has shrunk. If the rows change but their
    // count stays the same, the effect does not run again.
    LaunchedEffect(list.size, kb.query, kb.inResults) { model.reconcilePicker(kind) }
    Box(Modifier.fillMaxSize().background(IptvColors.background)) {
        Text(if (kind == IptvPickKind.HiddenGroup) "Hidden groups" else "Find group",
            Modifier.offset(32.dp, 27.dp).size(896.dp, 44.dp),
            style = IptvType.pageTitle)
        QueryField(kb, "Group name",
            Modifier.offset(32.dp, 79.dp).size(360.dp, 40.dp))
        IptvKeyboard(kb, highlightRow = true, modifier = Modifier.offset(32.dp, 135.dp))

        if (list.isEmpty()) Text("No matching groups.",
            Modifier.offset(416.dp, 90.dp), style = IptvType.channel)
        val reduced = OdFocus.iptvReducedMotion()
        // The guide picker marks model.gGroup as current, and the other pickers mark settledGroup.
        val gGroup = if (kind == IptvPickKind.GuideGroup)
            model.gGroup else model.settledGroup
        // Only a nine-row window starting at kb.top is drawn. For example, with top 4 and 10 rows,
        // indices 4 to 9 are drawn and the loop stops at vi 6.
        for (vi in 0 until 9) {
            val idx = kb.top + vi
            val r = list.getOrNull(idx) ?: break
            val focused = kb.inResults && idx == kb.idx
            // Only category rows get the check box from the visibility rule, and only non-category
            // rows can be marked as the current group.
            val shown = isCat && model.rule.shown(r.key)
            val current = !isCat && r.key == gGroup
            Row(
                Modifier
                    .offset(416.dp, (vi * PICK_ROW_H + 79f).dp)
                    .size(512.dp, PICK_ROW_H.dp).iptvFocus(
                    focused,
                    fill = if (current) IptvColors.selectedGroup else Color.Transparent,
                ).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isCat) {
                    Text(
                        if (shown) "\u2611" else "\u2610",
                        Modifier.width(32.dp),
                        style = IptvType.channel.copy(color = if (focused) IptvColors.onFocus else IptvColors.secondary),
                    )
                }
                // The focused label stays on one unwrapped line and scrolls as a marquee unless
                // reduced motion is on. Unfocused labels may wrap to two lines and end in an
                // ellipsis.
                Text(
                    r.label,
                    Modifier.weight(1f).iptvMarquee(focused, reduced),
                    style = IptvType.control.copy(
                        color = if (focused) IptvColors.onFocus else IptvColors.primary),
                    overflow = if (focused && !reduced) TextOverflow.Clip else TextOverflow.Ellipsis,
                    softWrap = !focused,
                    maxLines = if (focused) 1 else 2,
                )
                // Tags are capped at 120 dp in the hidden-group picker and 200 dp in the others,
                // so long language tags cannot crowd out the label.
                if (r.tag.isNotEmpty())
                    Text(r.tag, Modifier.padding(start = 8.dp)
                        .widthIn(max = (if (kind == IptvPickKind.HiddenGroup) 120 else 200).dp),
                        style = IptvType.secondary.copy(
                            color = if (focused) IptvColors.onFocus else IptvColors.secondary),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1)
                // A count of -1 is shown as an ellipsis. The category "Live TV" gets -1 when the
                // index is still null.
                Text(if (r.count == -1) "\u2026" else "${r.count}",
                    Modifier.width(60.dp),
                    style = IptvType.secondary.copy(
                        color = if (focused) IptvColors.onFocus else IptvColors.secondary),
                    textAlign = TextAlign.End,
                    maxLines = 1)
            }
        }
        // The scroll bar shares the rows' top offset and nine-row height, so its thumb lines up
        // with the window drawn above.
        IptvScrollBar(Modifier.offset(926.dp, 79.dp), (PICK_ROW_H * 9).dp,
            kb.top, 9, list.size)
    }
}

// -- The screen --------------------------------------------------------------

@Composable
fun IptvSearch(model: IptvModel) {
    val reduced = OdFocus.iptvReducedMotion()
    val rows = model.searchRows()
    val kb = model.searchKb

    Box(Modifier.fillMaxSize().background(IptvColors.background)) {
        Text("Search channels", Modifier.offset(32.dp, 27.dp)
            .size(896.dp, 44.dp), style = IptvType.pageTitle)
        QueryField(kb, "Channel, event or what's on",
            Modifier.offset(32.dp, 79.dp).size(896.dp, 40.dp))
        // The keyboard cursor is highlighted only while search focus is on the keys.
        IptvKeyboard(kb, model.sFocus == IptvSearchFocus.Keys, Modifier.offset(32.dp, 135.dp))

        val grid = 416f
        // The branches are checked in order, so "Searching…" wins over everything else. A blank
        // query shows "Recent channels" only when there are rows. With a typed query, 300 rows
        // give the "add more words" hint and 299 rows give "299 results".
        val status = when {
            model.searching -> "Searching\u2026"
            kb.query.isBlank() -> if (rows.isNotEmpty()) "Recent channels" else ""
            rows.size >= 300 -> "First 300 matches \u2014 add more words"
            else -> "${rows.size} results"
        }
        Text(status,
            Modifier.offset(grid.dp, 135.dp).size(512.dp, 32.dp),
            style = IptvType.control.copy(color = IptvColors.secondary),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        val top = 167f
        val resultHeight = 6
        val rowH = SEARCH_ROW_H
        // Six result rows of 54 dp are drawn from 167 dp down, which matches the page size of 6
        // that keySearch passes to kbNav.
        if (rows.isNotEmpty()) {
            for (vi in 0 until resultHeight) {
                val idx = kb.top + vi
                val ch = rows.getOrNull(idx) ?: break
                // Keying each row by channel id ties its composition state to the channel rather
                // than to its slot, so scrolling does not hand one row's state to another channel.
                key(ch.id) {
                    val catalog = model.catalog
                    var group = ch.group
                    // Channels of hidden groups stay findable by a typed query.
                    if (catalog != null && ch.id !in catalog.visibleIds &&
                        kb.query.isNotBlank()
                    ) group = "Hidden group \u00b7 $group"
                    val live = model.liveById[ch.id]
                    // The row is focused only when search focus is on the results and this index
                    // is the cursor. The current-channel and favourite flags come from the model
                    // on every recomposition.
                    IptvChannelRow(
                        ch,
                        Modifier.offset(grid.dp, (top + vi * rowH).dp),
                        model.sFocus == IptvSearchFocus.Results && idx == kb.idx,
                        ch.id == model.current?.id,
                        ch.id in model.favourites,
                        iptvAt(model.clock, model.guide[ch.id]),
                        live,
                        model.clock,
                        reduced,
                        group,
                        512.dp,
                    )
                }
            }
            IptvScrollBar(Modifier.offset(926.dp, top.dp), (resultHeight * rowH).dp,
                kb.top, resultHeight, rows.size)
        } else if (!model.searching) {
            val slotW = 512f
            val recovery = searchRecovery(model)
            androidx.compose.foundation.layout.Column(
                Modifier.offset(grid.dp, 180.dp).size(slotW.dp, 200.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // searchRecovery returns "Choose groups" only for a blank query with no recent
                // channels, no favourites and all categories hidden.
                if (recovery == "Choose groups") {
                    Text("No groups are shown.",
                        style = IptvType.channel)
                } else if (kb.query.isNotBlank()) {
                    Text("No matches for '${kb.query}'.",
                        style = IptvType.channel,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis, maxLines = 2)
                    Text("Try fewer words.",
                        Modifier.padding(top = 8.dp), style = IptvType.secondary)
                } else Text(
                    "Search by channel name or what's on.",
                    style = IptvType.channel,
                    textAlign = TextAlign.Center)
                // The button takes focus only through sFocus == Recovery, which keySearch sets
                // when Right at the keyboard edge finds no results.
                if (recovery != null) {
                    val focused = model.sFocus == IptvSearchFocus.Recovery
                    Box(
                        Modifier.padding(top = 16.dp).size(240.dp, 44.dp).iptvFocus(
                            focused,
                            RoundedCornerShape(IptvRadius.button),
                            IptvColors.accent,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            recovery,
                            maxLines = 1,
                            style = IptvType.control.copy(
                                color = if (focused) IptvColors.onFocus
                                else IptvColors.onAccent,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/** The query line: the typed text followed by a `▏` caret, or the
 *  placeholder in the disabled colour while nothing is typed. */
@Composable
fun QueryField(kb: IptvKb, placeholder: String, modifier: Modifier) {
    Box(modifier.background(IptvColors.card, RoundedCornerShape(IptvRadius.button))
        .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart) {
        // isEmpty is tested rather than isBlank, so a query made only of spaces shows those spaces
        // and the caret instead of the placeholder.
        if (kb.query.isEmpty()) Text(placeholder, maxLines = 1,
            style = IptvType.guideDetail.copy(color = IptvColors.disabled, fontSize = 24.sp))
        else Text("${kb.query}▏", style = IptvType.guideDetail.copy(fontSize = 24.sp),
            overflow = TextOverflow.Clip, maxLines = 1)
    }
}

// -- Search effects ----------------------------------------------------------

/** Search-screen effects: re-runs the search when the query, the catalogue or
 *  the guide changes, and keeps focus and cursor in range whenever the focus,
 *  the results, the query or the recent list change. */
@Composable
fun SearchEffects(model: IptvModel) {
    val query = model.searchKb.query
    val catalog = model.catalog
    val generation = model.guideVersion
    // A catalogue or guide replacement re-ranks even when the typed text did
    // not change.
    LaunchedEffect(query, catalog, generation) {
        // LaunchedEffect cancels the running block whenever a key changes, so this delay means
        // only the last query in a burst of typing faster than 280 ms gets ranked.
        delay(280)
        // The live events, guide and clock are read on the calling thread before ranking moves
        // off it to Dispatchers.Default.
        val live = model.liveById
        val guide = model.guide
        val now = model.clock
        // A null catalogue gives an empty result list rather than keeping the old results.
        model.searchResults = if (catalog != null)
            // Both concatenations use the same order, visible channels first and unlisted ones
            // after, for the channel list and for the name list.
            withContext(Dispatchers.Default) {
                // The limit of 300 (inside iptvSearch) must match the "First 300 matches" status
                // check in IptvSearch. Channels of hidden groups (unlisted) are searched too.
                iptvSearch(
                    query,
                    ArrayList(catalog.visible + catalog.unlisted),
                    ArrayList(catalog.normNames + catalog.unlistedNames),
                ) { iptvNowTitle(it, live, guide, now) }
            }
        else emptyList()
    }
    val sFocus = model.sFocus
    val searchRows = model.searchResults
    // The focus check runs again after new results arrive or the query, focus or recent list
    // changes, so a cursor left past the end of a shorter list is clamped.
    LaunchedEffect(sFocus, searchRows, query, model.recentList) {
        model.reconcileSearchFocus()
    }
}

// -- Keys ----------------------------------------------------------------------

/** The key under the keyboard cursor. */
fun IptvKb.focusedKey(): String {
    // The row is clamped before indexing, so a stale row number cannot go out of range, and the
    // shared unit is mapped to a key index for that row.
    val keys = rows[row.coerceIn(0, rows.lastIndex)]
    return keys[OdFocus.iptvKbKey(unit, keys)]
}

/** Types from a hardware keyboard into [kb]: Backspace/Delete, Space and
 *  letters. Returns true when the key was consumed. */
fun IptvModel.hardwareType(kb: IptvKb, e: KeyEvent, key: Key): Boolean {
    // Keys pressed with Ctrl, Alt or Meta are never consumed here, so shortcuts pass through.
    if (!e.isCtrlPressed && !e.isAltPressed && !e.isMetaPressed) {
        if (key == Key.Backspace || key == Key.Delete) {
            pressKey(kb, "DELETE")
            return true
        }
        if (key == Key.Spacebar) {
            pressKey(kb, "SPACE")
            return true
        }
        // Only letters are typed. Keys with no character (code 0), digits and punctuation return
        // false and fall through to navigation.
        val code = e.utf16CodePoint
        if (code > 0 && Character.isLetter(code)) {
            // toChars keeps characters outside the basic plane whole, and Locale.ROOT makes
            // upper-casing give the same result in every device locale.
            typeInto(kb, String(Character.toChars(code)).uppercase(Locale.ROOT))
            return true
        }
    }
    return false
}

/** D-pad navigation over the keyboard and the result list of [count] rows,
 *  [page] rows per screen. Returns true only when Right at the keyboard's edge
 *  found no results to move into. */
fun IptvModel.kbNav(kb: IptvKb, e: KeyEvent, key: Key, count: Int, page: Int): Boolean {
    // On the keyboard, Up and Down change the row and Left and Right change the key, while in the
    // results the keys move the cursor and page.
    if (!kb.inResults) {
        val keys = kb.rows[kb.row.coerceIn(0, kb.rows.lastIndex)]
        val at = OdFocus.iptvKbKey(kb.unit, keys)
        // The cursor unit is written as key index × span, so a six-key row has span 1, a three-key
        // row span 2 and a one-key row span 6. For example, Right from key 0 of a three-key row
        // sets unit to 2.
        val span = 6 / keys.size
        when (key) {
            Key.DirectionUp -> kb.row = (kb.row - 1).coerceAtLeast(0)
            Key.DirectionDown -> kb.row = (kb.row + 1).coerceAtMost(kb.rows.lastIndex)
            Key.DirectionLeft -> if (at > 0) kb.unit = (at - 1) * span
            Key.DirectionRight -> if (at < keys.lastIndex) {
                kb.unit = (at + 1) * span
            } else if (count <= 0) {
                kb.top = iptvScrollTop(kb.top, kb.idx, page, count)
                return true
            } else {
                kb.inResults = true
                // Entering the results keeps the earlier cursor, clamped to the current count. For
                // example, idx 12 with 5 rows becomes 4.
                kb.idx = kb.idx.coerceIn(0, count - 1)
            }
        }
    } else when (key) {
        Key.DirectionUp -> {
            val step = heldStep(e)
            // heldStep decides the move size, and a step of 0 leaves the cursor where it is.
            if (step > 0) kb.idx = (kb.idx - step).coerceAtLeast(0)
        }
        Key.DirectionDown -> {
            val step = heldStep(e)
            // The upper bound is floored at 0, so with no rows count - 1 = -1 still gives a valid
            // range.
            if (step > 0) kb.idx = (kb.idx + step).coerceAtMost((count - 1).coerceAtLeast(0))
        }
        // Left always returns to the keyboard, whichever result is focused.
        Key.DirectionLeft -> kb.inResults = false
        Key.ChannelUp, Key.PageUp, Key.MediaRewind,
        Key.ChannelDown, Key.PageDown, Key.MediaFastForward -> {
            val dir = if (key == Key.ChannelDown || key == Key.PageDown ||
                key == Key.MediaFastForward) 1 else -1
            val (idx, top) = iptvPageMove(kb.idx, kb.top, dir, page, count)
            kb.idx = idx
            kb.top = top
        }
    }
    // Every path except the early return recomputes top, so the cursor stays inside the visible
    // page.
    kb.top = iptvScrollTop(kb.top, kb.idx, page, count)
    return false
}

/** Key handling of the search screen. */
fun IptvModel.keySearch(e: KeyEvent, key: Key) {
    val kb = searchKb
    val rows = searchRows()
    // Info and Guide act only when focus is in the results and the cursor points at an existing
    // row.
    if (key == Key.Info) {
        if (kb.inResults) {
            val ch = rows.getOrNull(kb.idx)
            if (ch != null) openDetails(ch)
        }
    } else if (key == Key.Guide) {
        if (kb.inResults) {
            val ch = rows.getOrNull(kb.idx)
            if (ch != null) openGuide(ch.id, null)
        }
    } else if (key != Key.LastChannel && key != Key.MediaPlay && key != Key.MediaPause &&
        key != Key.MediaPlayPause && key != Key.MediaStop
    ) {
        // Typing always moves focus back to the keyboard, and the focus check runs at once instead
        // of waiting for new results.
        if (hardwareType(kb, e, key)) {
            kb.inResults = false
            reconcileSearchFocus()
            return
        }
        // From the recovery button only Left does anything, returning to the keys, and every other
        // key is ignored.
        if (sFocus == IptvSearchFocus.Recovery) {
            if (key == Key.DirectionLeft) {
                sFocus = IptvSearchFocus.Keys
                kb.inResults = false
            }
        } else {
            // Recovery focus is taken only when kbNav reports the empty edge and a button exists.
            // Otherwise the focus follows kb.inResults.
            sFocus = if (kbNav(searchKb, e, key, rows.size, 6) && searchRecovery(this) != null)
                IptvSearchFocus.Recovery
            else if (kb.inResults) IptvSearchFocus.Results
            else IptvSearchFocus.Keys
        }
    }
}

// -- Picker data ---------------------------------------------------------------

/** Rows of the picker [kind], filtered by every word of its query. */
fun IptvModel.pickerItems(kind: IptvPickKind): List<IptvGroupRow> {
    val index = index
    val catalog = catalog
    val base = groupRows.filter { !it.indent && it.key != "\u0000hidden" }
    // A visible provider group's count is its catalogue size, and it is 0 when there is no
    // catalogue or the group is missing.
    val provider = visibleProviderGroups.map { g ->
        IptvGroupRow(key = g, label = g, count = catalog?.byGroup?.get(g)?.size ?: 0)
    }
    val items = when (kind) {
        // The general picker also lists hidden provider groups, tagged "hidden" and counted from
        // the index.
        IptvPickKind.Group -> base + provider + hiddenProviderGroups.map { g ->
            IptvGroupRow(key = g, label = g, count = index?.providerCounts?.get(g) ?: 0, tag = "hidden")
        }
        IptvPickKind.GuideGroup -> base + provider
        IptvPickKind.Category -> {
            // Live Sports counts channels with at least one live event, so one channel with
            // several events counts once.
            val liveCount = liveEvents.distinctBy { it.channelId }.size
            (index?.categoryRows ?: emptyList()).map { c ->
                val count = when (c) {
                    "Live Sports" -> liveCount
                    "Live TV" -> index?.liveTv?.size ?: -1
                    else -> index?.providerCounts?.get(c) ?: 0
                }
                IptvGroupRow(key = c, label = c, count = count, tag = rule.vis.reason(c).tag)
            }
        }
        IptvPickKind.HiddenGroup -> hiddenProviderGroups.map { g ->
            val count = index?.providerCounts?.get(g) ?: 0
            // Each hiding reason becomes a short tag. Language reasons show the language, with
            // blank or "Other / unknown" shortened to "Other".
            val tag = when (val reason = rule.vis.reason(g)) {
                is IptvReason.ByYou -> "Hidden by you"
                is IptvReason.Language -> {
                    val language = reason.language
                    when {
                        language.isBlank() || language == "Other / unknown" -> "Other"
                        language == "Afghan (Pashto/Dari)" -> "Afghan"
                        else -> language
                    }
                }
                IptvReason.Special -> "Hidden by you"
            }
            IptvGroupRow(key = g, label = g, count = count, tag = tag)
        }
    }
    // The query is split on single spaces, and each word is normalised, with empty words dropped.
    // For example, "  news  uk" gives two words, and every word must appear in the normalised
    // label.
    val words = pickerKb(kind).query.split(' ')
        .map { iptvNorm(it) }
        .filter { it.isNotEmpty() }
    if (words.isEmpty()) return items
    return items.filter { row ->
        val label = iptvNorm(row.label)
        words.all { label.contains(it) }
    }
}

/** The query keyboard belonging to the picker [kind]. */
fun IptvModel.pickerKb(kind: IptvPickKind): IptvKb = when (kind) {
    // Each picker kind has its own keyboard, so its query, cursor and scroll position are kept
    // apart from the other pickers.
    IptvPickKind.Group -> groupKb
    IptvPickKind.GuideGroup -> guideGroupKb
    IptvPickKind.Category -> categoryKb
    IptvPickKind.HiddenGroup -> hiddenKb
}

/** Keeps the picker's cursor and scroll position inside its current rows. */
fun IptvModel.reconcilePicker(kind: IptvPickKind) {
    val kb = pickerKb(kind)
    val items = pickerItems(kind)
    // With no rows, the cursor, scroll and results flag go back to zero and the keyboard.
    if (items.isEmpty()) {
        kb.inResults = false
        kb.idx = 0
        kb.top = 0
        return
    }
    // The cursor is clamped only while focus is in the results, and the scroll uses the same
    // nine-row page that IptvPickerPage draws.
    if (kb.inResults) kb.idx = kb.idx.coerceIn(0, items.lastIndex)
    kb.top = iptvScrollTop(kb.top, kb.idx, 9, items.size)
}

/** Keeps search focus, cursor and scroll position consistent with the results. */
fun IptvModel.reconcileSearchFocus() {
    val kb = searchKb
    val rows = searchRows()
    // Results focus is kept only while rows exist. Otherwise focus drops to the keyboard, and
    // Results becomes Keys.
    if (rows.isNotEmpty() && kb.inResults) {
        kb.idx = kb.idx.coerceIn(0, rows.lastIndex)
    } else {
        kb.inResults = false
        if (sFocus == IptvSearchFocus.Results) sFocus = IptvSearchFocus.Keys
    }
    // Recovery focus is dropped once the button would no longer be drawn or results have appeared.
    if (sFocus == IptvSearchFocus.Recovery && (searchRecovery(this) == null || rows.isNotEmpty())) {
        sFocus = IptvSearchFocus.Keys
    }
    if (sFocus == IptvSearchFocus.Results && !kb.inResults) sFocus = IptvSearchFocus.Keys
    // The scroll window uses the six-row page that IptvSearch draws.
    kb.top = iptvScrollTop(kb.top, kb.idx, 6, rows.size)
}

/** Label of the recovery button under an empty search, or null for none. */
fun searchRecovery(model: IptvModel): String? {
    val query = model.searchKb.query
    // No button is offered while a search is running.
    if (!model.searching) {
        if (query.isBlank() && model.recentList.isEmpty() &&
            model.allCategoriesHidden && model.favList.isEmpty()
        ) return "Choose groups"
        // This checks model.searchResults, so "Groups" appears when a typed query ranked nothing.
        if (query.isNotBlank() && model.searchResults.isEmpty()) return "Groups"
    }
    return null
}
