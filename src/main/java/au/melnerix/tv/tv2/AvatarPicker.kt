/*
 * Draws a full-screen profile picture picker from an AvatarPickerState. The state is only read
 * here; input handling is elsewhere. A preview pane on the left shows the choice under the cursor,
 * or the current one. The right column stacks category tabs, an on-screen keyboard (search tab
 * only) and a sectioned lazy grid. Which control is highlighted depends on state.zone together
 * with cursor, tabIndex or keyRow/keyCol. The top-level helpers map keyboard columns between rows,
 * split titles into words, cut sections into row ranges and group a flat gallery into sections.
 */
package au.melnerix.tv.tv2

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rows are indexed by keyRow and cells by keyCol. The two letter rows have 13 cells each and the
 * last row has three word keys, which are drawn wider, so avatarKeyColumn has to remap the column
 * when moving to or from it.
 */
val AVATAR_KEYS = listOf("ABCDEFGHIJKLM".map { it.toString() }, "NOPQRSTUVWXYZ".map { it.toString() }, listOf("Space", "Delete", "Clear"))

@Composable
fun AvatarCell(choice: AvatarChoice, username: String, selected: Boolean, chosen: Boolean, compact: Boolean, inHeader: String?) {
    // The cell grows by 10% with a springy overshoot when the cursor lands on it; the scale is
    // applied only to the circle box, so the label keeps its size.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.10f else 1f,
        animationSpec = spring(dampingRatio = 0.70f, stiffness = 450f),
        label = "avatarCellScale",
    )

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(vertical = 8.dp),
    ) {
        // Compact (100 dp) cells are used in search mode, where the keyboard takes part of the
        // height.
        Box(Modifier.size(if (compact) 100.dp else 128.dp).scale(scale)) {
            // A selected cell gets a 4 dp ring (white under the Netflix style, otherwise the
            // accent); unselected cells get a faint 1 dp ring.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .border(if (selected) 4.dp else 1.dp, if (selected) (if (Tv2.isNetflix()) Color.White else Tv2.palette.accent) else Tv2.textAlpha(18), CircleShape),
            ) {
                // The trailing lambda supplies a 52 sp letter face as the alternative content for
                // AvatarChoiceFace.
                AvatarChoiceFace(choice, username, Modifier.fillMaxSize().clip(CircleShape)) { LetterFace(username, 52) }
            }

            // The badge marks the avatar that is currently saved, whatever the cursor is on; its
            // bg-coloured border separates it from the circle.
            if (chosen) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Tv2.palette.accent)
                        .border(3.dp, Tv2.palette.bg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Check, "Chosen", Modifier.size(24.dp), Color.White)
                }
            }
        }

        Text(
            choice.label,
            Modifier.padding(top = 10.dp).width(if (compact) 124.dp else 150.dp),
            color = if (selected) Tv2.palette.text else Tv2.textAlpha(62),
            fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // Set only in search mode, where results from several shows are mixed, so each cell names
        // its show under the label.
        if (inHeader != null) {
            Text(inHeader, Modifier.width(124.dp), color = Tv2.palette.accent300.copy(alpha = if (selected) 1f else 0.7f), fontSize = 13.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

@Composable
fun AvatarPicker(state: AvatarPickerState) {
    // Keyed on isOpen, so load runs each time the picker opens and nothing runs when it closes.
    LaunchedEffect(state.isOpen) { if (state.isOpen) state.load() }

    AnimatedVisibility(state.isOpen, enter = fadeIn(tween(160)), exit = fadeOut(tween(120))) {
        Row(Modifier.fillMaxSize().background(Tv2.palette.bg)) {
            PreviewPane(state)
            Column(Modifier.fillMaxHeight().padding(start = 48.dp, top = 56.dp, end = 48.dp)) {
                Tabs(state)
                Spacer(Modifier.height(24.dp))
                // The keyboard sits above the grid only on the search tab; the grid's weight lets
                // it take whatever height remains.
                if (state.isSearch) SearchKeys(state)
                Grid(state, Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun Grid(state: AvatarPickerState, modifier: Modifier) {
    // The cursor is an index into this flattened list, not into the lazy grid, because lazy grid
    // indexes also count headings.
    val sections = state.sections(state.tabIndex)
    val flat = sections.flatMap { it.items }

    if (flat.isEmpty()) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                when {
                    // Checked in order: a blank search prompts for typing, an empty search result
                    // echoes the trimmed lower-cased query, a load failure comes next, and
                    // anything else is treated as still loading.
                    state.isSearch && state.query.isBlank() -> "Every character is here - type a show or a name to find them."
                    state.isSearch -> "Nothing called \"${state.query.trim().lowercase()}\" - try fewer letters."
                    state.failed -> "The characters couldn't be loaded - try again in a moment."
                    else -> "Loading characters\u2026"
                },
                color = Tv2.textAlpha(60),
                fontSize = 22.sp,
            )
        }
        return
    }

    // Headings are only taken into account when scrolling if at least one section has a title.
    val headed = sections.isNotEmpty() && sections.any { it.title != null }

    // Lazy grid index of each section's first line and of each choice, headings included.
    val sectionIndex = IntArray(sections.size)
    // Example: sections with a heading and 3 items, then a heading and 2 items, give sectionIndex
    // [0, 4] and itemIndex [1, 2, 3, 5, 6].
    val itemIndex = IntArray(flat.size)
    var line = 0
    var k = 0
    sections.forEachIndexed { i, section ->
        sectionIndex[i] = line
        if (section.title != null) line++
        repeat(section.items.size) { itemIndex[k++] = line++ }
    }

    val grid = rememberLazyGridState()

    // A new tab or query replaces the contents, so the grid jumps back to the top.
    LaunchedEffect(state.tabIndex, state.query) { grid.scrollToItem(0) }
    LaunchedEffect(state.cursor, state.tabIndex, state.zone) {
        // Auto-scroll follows the cursor only while the grid has focus; focus on the tabs or keys
        // leaves the scroll position alone.
        if (state.zone != AvatarZone.Grid) return@LaunchedEffect
        val choice = flat.getOrNull(state.cursor) ?: return@LaunchedEffect
        val section = sections.indexOfFirst { choice in it.items }
        // With 5 columns and a heading at lazy index 4, the cursor at index 5 through 9 (the first
        // row) scrolls to 4 so that the heading stays visible; index 10 or later scrolls to the
        // item itself.
        val target = itemIndex[state.cursor]
        // Bring a section's heading into view together with its first row.
        grid.animateScrollToItem(if (headed && section >= 0 && target - sectionIndex[section] <= state.columns) sectionIndex[section] else target)
    }

    val current = state.current
    LazyVerticalGrid(
        columns = GridCells.Fixed(state.columns),
        modifier = modifier.fillMaxWidth(),
        state = grid,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Running flat offset of each section's first choice, so that each cell can be compared
        // with the flat cursor.
        var start = 0
        sections.forEach { section ->
            val title = section.title
            if (title != null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(title, Modifier.padding(top = 12.dp), color = Tv2.textAlpha(70), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Copied into a val because item content is composed lazily after this loop ends;
            // reading start there would give the final total.
            val first = start
            itemsIndexed(section.items) { i, choice ->
                AvatarCell(
                    choice,
                    state.username,
                    state.zone == AvatarZone.Grid && state.cursor == first + i,
                    choice.id == current.id,
                    state.isSearch,
                    if (state.isSearch) choice.show else null,
                )
            }
            start += section.items.size
        }
    }
}

@Composable
fun LetterFace(username: String, size: Int) {
    Box(
        Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Tv2.palette.profileAvatarTop, Tv2.palette.profileAvatarBottom))),
        contentAlignment = Alignment.Center,
    ) {
        // avatarInitial(username) is drawn on the profile gradient; size is given in sp, 52 in
        // grid cells and 140 in the preview.
        Text(avatarInitial(username), color = Tv2.palette.profileInitial, fontSize = size.sp, fontWeight = FontWeight.Light)
    }
}

@Composable
fun PreviewPane(state: AvatarPickerState) {
    val username = state.username
    // While the grid has focus, the preview follows the cursor. If the cursor is past the end, or
    // focus is elsewhere, the saved choice is shown.
    val choice = if (state.zone == AvatarZone.Grid) state.sections(state.tabIndex).flatMap { it.items }.getOrNull(state.cursor) ?: state.current else state.current

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .width(560.dp)
            .fillMaxHeight()
            .background(Tv2.palette.bgDeep.copy(alpha = 0.50f))
            .padding(start = 64.dp, top = 64.dp, end = 48.dp, bottom = 36.dp),
    ) {
        Text("Profile picture", Modifier.fillMaxWidth(), color = Tv2.palette.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Text(
            "For $username on this TV - the profile picker, the home screen and Premium.",
            Modifier.fillMaxWidth().padding(top = 8.dp),
            color = Tv2.textAlpha(55), fontSize = 18.sp, lineHeight = 24.sp,
        )

        Spacer(Modifier.height(64.dp))

        Box(Modifier.size(300.dp).clip(CircleShape).border(3.dp, Tv2.textAlpha(25), CircleShape)) {
            AvatarChoiceFace(choice, username, Modifier.fillMaxSize().clip(CircleShape)) { LetterFace(state.username, 140) }
        }

        Text(choice.label, Modifier.padding(top = 28.dp), color = Tv2.palette.text, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Cases are tried in order. The saved choice always reads "Chosen now". A choice with
        // neither path nor colour is the plain initial, and a colour choice names its colour.
        // Otherwise the caption is the show, falling back to the label of the tab whose id equals
        // the choice's category, or empty.
        val caption = when {
            choice.id == state.current.id -> "Chosen now"
            choice.path == null && choice.colour == null -> "Your initial, in the layout's colours"
            choice.colour != null -> "Your initial, on ${choice.label.lowercase()}"
            else -> choice.show ?: state.tabs.firstOrNull { it.id == choice.category }?.label.orEmpty()
        }
        Text(caption, Modifier.padding(top = 6.dp), color = Tv2.palette.accent300, fontSize = 19.sp)
    }
}

@Composable
fun SearchKeys(state: AvatarPickerState) {
    Column(Modifier.padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            state.query.ifEmpty { "Type a show, a film or a character" },
            Modifier.padding(bottom = 4.dp),
            color = if (state.query.isEmpty()) Tv2.textAlpha(45) else Tv2.palette.text,
            fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        // Row and column here are the same indexes that keyRow and keyCol hold, so a highlighted
        // key maps directly to AVATAR_KEYS[row][col].
        AVATAR_KEYS.forEachIndexed { row, cells ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                cells.forEachIndexed { col, key ->
                    val selected = state.zone == AvatarZone.Keys && state.keyRow == row && state.keyCol == col
                    val word = key.length > 1
                    // Word keys are 200 dp wide and letters 62 dp. Under the Netflix style, focus
                    // is shown by the fill alone, with no accent border.
                    Box(
                        modifier = Modifier
                            .width(if (word) 200.dp else 62.dp)
                            .height(52.dp)
                            .clip(Tv2.pillShape())
                            .background(focusFill(selected, 0.24f, Color(0x14FFFFFF)))
                            .border(if (selected && !Tv2.isNetflix()) 2.dp else 0.dp, if (selected && !Tv2.isNetflix()) Tv2.palette.accent else Color.Transparent, Tv2.pillShape()),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(key, color = if (selected) focusText(true) else Tv2.palette.text, fontSize = if (word) 20.sp else 22.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

@Composable
fun Tabs(state: AvatarPickerState) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        state.tabs.forEachIndexed { i, tab ->
            val selected = i == state.tabIndex
            // The active tab stays bold while focus is elsewhere; it takes the focus fill only
            // when the tab row itself has focus.
            val focused = selected && state.zone == AvatarZone.Tabs
            Text(
                tab.label,
                Modifier
                    .clip(Tv2.pillShape())
                    .background(focusFill(focused, 0.24f, Color(if (selected) 0x24FFFFFF else 0x0FFFFFFF)))
                    .border(if (focused && !Tv2.isNetflix()) 2.dp else 0.dp, if (focused && !Tv2.isNetflix()) Tv2.palette.accent else Color.Transparent, Tv2.pillShape())
                    .padding(horizontal = 26.dp, vertical = 12.dp),
                color = when {
                    focused -> focusText(true)
                    selected -> Tv2.palette.text
                    else -> Tv2.textAlpha(60)
                },
                fontSize = 22.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }

        // The inline loading hint appears only before any gallery has arrived, not while a later
        // load runs over existing data.
        if (state.loading && state.gallery == null) {
            Text("Loading characters\u2026", Modifier.padding(start = 12.dp), color = Tv2.textAlpha(50), fontSize = 18.sp)
        }
    }
}

/** Moving between key rows of different lengths keeps the cursor at the same relative position. */
fun avatarKeyColumn(fromRow: Int, fromCol: Int, toRow: Int): Int {
    val fromCells = AVATAR_KEYS[fromRow].size
    val toCells = AVATAR_KEYS[toRow].size
    if (fromCells == toCells) return fromCol
    // The centre of the old cell is scaled to the new row length. For example, from column 6 of a
    // letter row into the word row, 6.5 × 3 / 13 = 1.5 gives 1 ("Delete"). From column 2 of the
    // word row, 2.5 × 13 / 3 ≈ 10.8 gives 10 ("K"). The coerceIn call keeps the result inside the
    // target row.
    return ((fromCol + 0.5f) * toCells / fromCells).toInt().coerceIn(0, toCells - 1)
}

/** Lower-cased words of a title, split on anything that is not a letter or a digit. */
fun avatarMatchesWords(title: String): List<String> = title.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/**
 * Cuts each section's item count into rows of at most columns items and returns their flat index
 * ranges; headings are not counted. Example: columns 4 and sizes [6, 3] give 0..3, 4..5 and 6..8.
 * A section of size 0 adds no rows.
 */
fun avatarRows(columns: Int, sizes: List<Int>): List<IntRange> {
    val rows = mutableListOf<IntRange>()
    var before = 0
    for (size in sizes) {
        var drawn = 0
        while (drawn < size) {
            // The last row of a section may be short, so the next section always starts on a new
            // row.
            val span = minOf(columns, size - drawn)
            rows += (before + drawn) until (before + drawn + span)
            drawn += span
        }
        // before holds the flat index where the next section's items begin.
        before += size
    }
    return rows
}

/** Group a flat gallery into sections by show, sorted, with choices without a show under "More". */
fun avatarSections(items: List<AvatarChoice>) = items
    .groupBy { it.show.orEmpty() }
    .entries
    .sortedWith(compareBy({ it.key.isEmpty() }, { it.key }))
    .map { AvatarSection(it.key.ifEmpty { "More" }, it.value) }
