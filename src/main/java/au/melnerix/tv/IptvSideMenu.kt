/*
 * Draws the TV side menu as one fixed 330×540 dp panel: a five-entry icon rail on the left, a
 * titled group list on the right, a scrollbar, and a bottom button legend built by IptvKeyHints.
 * The caller owns all state (rail focus, focused and selected group, scroll start, open groups)
 * and passes it in on each call, so the composable only maps that state to colours, labels and
 * offsets. The rail labels in IPTV_RAIL also serve as keys into RAIL_HINTS and as the icon
 * selector, so the three must use the same strings.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Open content-menu width. */
val IPTV_MENU_W = 330.dp
/** Width of the icon rail. */
val RAIL_W = 84.dp

/**
 * Each group row is this tall; the scrollbar height is a multiple of it, so changing it resizes
 * both.
 */
val MENU_ROW_H = 40.dp
/**
 * With up to 10 rows of 40 dp, the list ends at 88 + 400 = 488 dp, which stays clear of the legend
 * placed at 506 dp.
 */
val MENU_ROWS_Y = 88.dp            // top of the group rows, below the header

/**
 * Order matters: railIndex indexes this list, so railIndex must be 0..4 or the header lookup
 * throws.
 */
val IPTV_RAIL = listOf("Search", "Channels", "TV guide", "Sports", "Settings")
/**
 * Keys must match IPTV_RAIL exactly; a missing key makes the header fall back to the group-level
 * hint.
 */
val RAIL_HINTS = mapOf(
    "Search" to "Find any channel by name",
    "Channels" to "Your channel list",
    "TV guide" to "What's on, hour by hour",
    "Sports" to "Fixtures and game reminders",
    "Settings" to "Playlist, languages and groups",
)
val menuFocusBg = Color(0xFFE4B967)  // focused menu row fill
val menuFocusText = Color(0xFF050608) // dark text on the focus fill

/** Bottom "button legend" strip: pairs of (key, action). */
@Composable
fun IptvKeyHints(hints: List<Pair<String, String>>, modifier: Modifier) {
    // Fixed 24 dp height keeps the legend inside the 540 dp panel when placed at y = 506.
    Row(modifier.height(24.dp), verticalAlignment = Alignment.CenterVertically) {
        // The spacer goes only between pairs, so n pairs get n−1 gaps of 14 dp.
        hints.forEachIndexed { i, (key, action) ->
            if (i > 0) Spacer(Modifier.width(14.dp))
            // The key is drawn as a small raised chip so it reads as a button name, separate from
            // its action text.
            Box(modifier = Modifier
                .background(IptvColors.raised, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp)) {
                Text(key, style = IptvType.secondary.copy(
                    color = IptvColors.primary, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 16.sp),
                    softWrap = false, maxLines = 1)
            }
            // softWrap off and one line keep each action on the single legend line.
            Text(action, style = IptvType.secondary.copy(
                fontSize = 13.sp, color = IptvColors.secondary, lineHeight = 16.sp),
                softWrap = false, maxLines = 1,
                modifier = Modifier.padding(start = 5.dp))
        }
    }
}

/**
 * The content menu: the icon rail on the left, the group list on the right,
 * plus an optional "Find a group" row above the groups.
 */
@Composable
fun IptvSideMenu(
    offsetX: Dp,
    focusIndex: Int,
    railIndex: Int?,
    rows: List<IptvGroupRow>,
    rowStart: Int,
    selectedRow: Int?,
    selectedKey: String,
    isOpen: (String) -> Boolean,
    showFind: Boolean?,     // null = hidden, else whether the find row is focused
    loading: Boolean = false,      // shows a "Loading…" line above the rows
    expandable: Boolean = true,    // show ▸/▾ on groups that can be expanded
    backLabel: String = "Leave",
    showMenuHint: Boolean = true,  // the "◄ More" hint towards the rail
) {
    // Both the panel and the rail use the same square shape, so the rail's darker fill meets the
    // panel edge flush.
    val panelShape = RectangleShape
    // offsetX slides the whole panel, rail and list together, so the caller can move it in or out
    // by changing one value.
    Box(
        Modifier.offset(x = offsetX).size(IPTV_MENU_W, 540.dp).background(IptvColors.panel, panelShape)
    ) {
        // Icon rail.
        Column(
            Modifier.size(RAIL_W, 540.dp).background(Color(0xFF0F0D0A), panelShape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Rail entries are drawn in IPTV_RAIL order, so index i here is the same index
            // railIndex and focusIndex refer to.
            IPTV_RAIL.forEachIndexed { i, key ->
                val here = railIndex != null && i == railIndex
                // Any label not listed falls to the Settings icon.
                val icon = when (key) {
                    "Search" -> Icons.Default.Search
                    "Channels" -> Icons.AutoMirrored.Filled.List
                    "TV guide" -> Icons.Default.LiveTv
                    "Sports" -> Icons.Default.EmojiEvents
                    else -> Icons.Default.Settings
                }
                // An entry matching railIndex takes the dark-on-gold look and wins over
                // focusIndex; focusIndex alone only tints the icon and label with the focus
                // colour.
                val tint = if (here) menuFocusText else if (i == focusIndex) IptvColors.focus else IptvColors.secondary
                Column(
                    Modifier.padding(vertical = 4.dp).size(72.dp, 62.dp)
                        .background(if (here) menuFocusBg else Color.Transparent, RoundedCornerShape(IptvRadius.button)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Null content description: the label text below carries the name.
                    Icon(icon, null, Modifier.size(24.dp), tint = tint)
                    Text(key, style = IptvType.secondary.copy(
                        fontSize = 13.sp, color = tint, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp),
                        textAlign = TextAlign.Center, softWrap = false, maxLines = 1,
                        modifier = Modifier.padding(top = 3.dp))
                }
            }
        }
        // Right column header: level title + hint.
        Column(Modifier
            .offset(x = RAIL_W)
            .size(IPTV_MENU_W - RAIL_W, 540.dp)
            .padding(start = 10.dp, top = 18.dp, end = 14.dp)) {
            // With no rail entry active, the right column is at group level and titled "Groups".
            val level = railIndex?.let { IPTV_RAIL[it] } ?: "Groups"
            // If RAIL_HINTS lacks the label, this also falls back to the group hint.
            val hint = railIndex?.let { RAIL_HINTS[IPTV_RAIL[it]] } ?: "OK or ► shows a group"
            Text(
                level,
                style = IptvType.control.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.padding(start = 12.dp),
                maxLines = 1,
            )
            Text(
                hint,
                style = IptvType.secondary.copy(color = IptvColors.secondary, fontSize = 14.sp),
                modifier = Modifier.padding(start = 12.dp, bottom = 8.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Group rows below the header.
        Column(Modifier.offset(x = RAIL_W + 10.dp, y = MENU_ROWS_Y)
            .width(IPTV_MENU_W - RAIL_W - 24.dp)) {
            // showFind is three-valued: null hides the find row, true draws it focused in gold,
            // false draws it raised and unfocused.
            if (showFind != null) {
                Row(
                    Modifier.fillMaxWidth().height(34.dp).background(
                        if (showFind) menuFocusBg else IptvColors.raised,
                        RoundedCornerShape(IptvRadius.button)),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(Icons.Default.Search, null, Modifier.size(18.dp),
                        tint = if (showFind) menuFocusText else IptvColors.secondary)
                    Text(
                        "Find a group", style = IptvType.control.copy(
                            color = if (showFind) menuFocusText else IptvColors.secondary, fontSize = 16.sp),
                        modifier = Modifier.padding(start = 6.dp), maxLines = 1,
                    )
                }
                // 34 dp row plus this 6 dp gap is the 40 dp that the scrollbar top later adds when
                // the find row is shown.
                Spacer(Modifier.height(6.dp))
            }
            // The loading line sits above the rows and pushes them down inside this column.
            if (loading)
                Text("Loading…",
                    style = IptvType.control.copy(color = IptvColors.secondary),
                    modifier = Modifier.padding(start = 12.dp, top = 8.dp), maxLines = 1)
            // One row less fits when the find row is shown.
            val maxRows = if (showFind != null) 9 else 10
            // rowStart is the first visible row, so rows rowStart..rowStart+maxRows−1 are drawn;
            // e.g. rowStart 12 with the find row shown draws indices 12 to 20.
            for (i in 0 until maxRows) {
                val idx = rowStart + i
                // Stops early when the list runs out, so a short list or a rowStart past the end
                // draws no rows without error.
                val row = rows.getOrNull(idx) ?: break
                // isSel is the row that has focus; selectedRow uses absolute list indices, not
                // positions in the visible window.
                val isSel = selectedRow != null && idx == selectedRow
                // isSelected marks the current group by key, so it can be a different row from the
                // focused one.
                val isSelected = row.key == selectedKey
                // Only the listed special keys and groups for which iptvCountryOfGroup gives a
                // non-null value get an arrow, and only when expandable is true; isOpen picks ▾
                // for open and ▸ for closed.
                val arrow = when {
                    expandable && (row.key == "Live Sports"
                        || row.key == "All channels" || row.key == "\u0000hidden"
                        || iptvCountryOfGroup(row.key) != null) ->
                        if (isOpen(row.key)) "▾ " else "▸ "
                    else -> ""
                }
                val label = arrow + row.label
                // The focused row gets the focus fill and dark text; the selected group
                // shows a subtle tint when it is not focused.
                Row(
                    Modifier.fillMaxWidth().height(MENU_ROW_H)
                        .background(
                            when {
                                // Focus wins over selection, so a focused row that is also the
                                // selected group shows the gold fill.
                                isSel -> menuFocusBg
                                isSelected -> IptvColors.selectedGroup
                                else -> Color.Transparent
                            },
                            RoundedCornerShape(IptvRadius.button),
                        )
                        .padding(start = 12.dp + (if (row.indent) 12.dp else 0.dp)
                            + (if (row.deep) 14.dp else 0.dp),
                            end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the label take the remaining width and ellipsize, keeping the
                    // count on the right.
                    Text(
                        label,
                        style = IptvType.control.copy(
                            color = when {
                                // Text colour follows the same order as the fill: focused, then
                                // selected, then indented, then normal.
                                isSel -> menuFocusText
                                isSelected -> IptvColors.focus
                                row.indent -> IptvColors.secondary
                                else -> IptvColors.primary
                            },
                            fontWeight = if (row.indent) FontWeight.Medium else FontWeight.SemiBold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // A count of −1 is shown as "…" instead of a number; any other value is
                    // printed as it is.
                    Text(
                        if (row.count == -1) "…" else row.count.toString(),
                        style = IptvType.secondary.copy(
                            color = if (isSel) Color(0xFF4A3615) else IptvColors.disabled, fontSize = 14.sp),
                        modifier = Modifier.padding(start = 8.dp), maxLines = 1,
                    )
                }
            }
        }
        // Scrollbar at the panel's right edge, spanning the visible rows.
        val menuContentTop = MENU_ROWS_Y + (if (showFind != null) 40.dp else 0.dp)
        // Must equal maxRows above so the scrollbar matches the rows drawn: 10 rows give a 400 dp
        // bar from y 88, 9 rows give 360 dp from y 128.
        val visible = if (showFind != null) 9 else 10
        // Placed 8 dp in from the panel's right edge, sized from the visible window and the full
        // row count.
        IptvScrollBar(
            Modifier.offset(x = IPTV_MENU_W - 8.dp, y = menuContentTop),
            MENU_ROW_H * visible, rowStart, visible, rows.size,
        )
        // Button legend: what OK / ► (or ◄) / BACK do here.
        IptvKeyHints(
            if (railIndex != null)
                listOf("OK" to "Open", "►" to "Groups", "BACK" to backLabel)
            else
                listOfNotNull("OK" to "Open", ("◄" to "More").takeIf { showMenuHint }, "BACK" to backLabel),
            modifier = Modifier.offset(x = RAIL_W + 14.dp, y = 506.dp),
        )
    }
}
