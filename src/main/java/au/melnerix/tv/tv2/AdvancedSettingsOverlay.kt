/*
 * Draws a full-screen settings overlay with a left column of sections and a search entry, and a
 * right pane that shows either the current section's rows or a search screen with an on-screen
 * keyboard and results. Apart from calling state.show when the open flag changes, every composable
 * here only reads AdvancedSettingsState (inRows, searching, inResults, sectionIndex, rowIndex,
 * picker, keyPos, resultIndex) to decide what is focused and draws it. Focus styling goes through
 * the four focus helpers: when isNetflix() is true they give a white fill and black text with no
 * ring, otherwise an accent fill with a 2dp accent border. AdvRowView draws both section rows and
 * search results, and hands value display to ValueCluster and option lists to PickerGrid.
 */
package au.melnerix.tv.tv2

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SpaceBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.GridPos
import au.melnerix.tv.PremiumKeyboard
import au.melnerix.tv.tv2.Tv2.isNetflix
import au.melnerix.tv.tv2.Tv2.palette
import au.melnerix.tv.tv2.Tv2.pillShape
import au.melnerix.tv.tv2.Tv2.shape
import au.melnerix.tv.tv2.Tv2.textAlpha
import kotlin.math.max
import kotlin.math.min

/**
 * The first and last colours are the same, so a sweep gradient built from this list has no seam
 * where it wraps around; PickerGrid uses it to fill the custom-choice circle when no custom colour
 * exists.
 */
val RAINBOW = listOf(
    Color(0xFFFF3D3D), Color(0xFFFFD23D), Color(0xFF3DFF6E),
    Color(0xFF3DC8FF), Color(0xFF8C3DFF), Color(0xFFFF3DB4), Color(0xFFFF3D3D),
)

/**
 * Black only for a focused item in Netflix style, because focusFill paints that item white; in
 * every other case the text keeps the palette colour whether focused or not.
 */
internal fun focusText(f: Boolean): Color = if (f && isNetflix()) Color.Black else palette.text
/**
 * Secondary text follows the same rule: dark grey on the white Netflix fill, otherwise palette
 * text at alpha 62.
 */
internal fun focusSub(f: Boolean): Color = if (f && isNetflix()) Color(0xFF444444) else textAlpha(62)
/**
 * dim is the alpha of the accent fill and is ignored in Netflix style, which always uses opaque
 * white; unfocused items get the caller's idle colour.
 */
internal fun focusFill(f: Boolean, dim: Float, idle: Color): Color = if (f) (if (isNetflix()) Color.White else palette.accent.copy(alpha = dim)) else idle
/**
 * The border is 0dp and transparent unless the item is focused and not in Netflix style, so the
 * ring only shows in the accent style; r should match the radius the caller clips to.
 */
fun Modifier.focusRing(r: Dp, f: Boolean): Modifier = this.border(if (f && !isNetflix()) 2.dp else 0.dp, if (f && !isNetflix()) palette.accent else Color.Transparent, shape(r))

/** One expanded-panel row; reused for settings rows and search results. */
@Composable
internal fun AdvRowView(row: Tv2AdvRow, f: Boolean, picking: Int?) {
    // These are vars because an open picker overrides them below.
    var text = focusText(f); var sub = focusSub(f)
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape(6.dp))
            .background(focusFill(f && picking == null, .16f, if (picking != null) Color(0x1FFFFFFF) else Color(0x12FFFFFF)))
            .focusRing(6.dp, f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 88.dp).padding(horizontal = 28.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // With a picker open under this row, the header keeps its unfocused colours even
            // though f is true, because focus is shown inside the grid instead; the background
            // above uses f && picking == null for the same reason.
            if (picking != null) text = palette.text
            if (picking != null) sub = textAlpha(62)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(row.title, color = text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Plain rows have room for a longer help text
                val plain = row.choices == null && row.onActivate == null
                // Plain rows show up to 6 help lines, focused interactive rows 4, and other rows
                // 2.
                Text(row.help, color = sub, fontSize = 19.sp, lineHeight = 25.sp, overflow = TextOverflow.Ellipsis, maxLines = if (plain) 6 else if (f) 4 else 2)
            }
            // Gets f only when no picker is open, so the value's focused colours and stepper
            // chevrons are hidden while picking.
            ValueCluster(row, f && picking == null, text, sub)
        }
        // The grid sits in the same Column as the header, so the row's clip, background and ring
        // cover both.
        if (picking != null) PickerGrid(row, picking)
    }
}

@Composable
fun AdvancedSettingsOverlay(state: AdvancedSettingsState, reduceMotion: Boolean = false) {
    val open = state.isOpen
    // Keyed on the open flag, so show runs on first composition and again each time isOpen flips.
    LaunchedEffect(open) { state.show(open) }
    AnimatedVisibility(
        visible = state.isOpen,
        enter = fadeIn(tween(160)),
        exit = fadeOut(tween(120)),
    ) {
        // Fetched once and passed to both panes, so sectionIndex and the section/row indexes in
        // search results all refer to the same list.
        val sections = state.allSections()
        Row(Modifier.fillMaxSize()) {
            SectionsPane(state, sections)
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 48.dp, top = 0.dp, end = 64.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // getOrNull turns an out-of-range sectionIndex into a null section, which RowsPane
                // draws as an empty title with no rows.
                if (state.searching) SearchPane(state, sections) else RowsPane(state, sections.getOrNull(state.sectionIndex))
            }
        }
    }
}

@Composable
internal fun SectionsPane(state: AdvancedSettingsState, sections: List<Tv2AdvSection>) {
    // The left column only shows focus when the user is neither in the rows nor in search.
    val f = !state.inRows && !state.searching
    Column(
        Modifier.width(480.dp).fillMaxHeight().background(palette.bgDeep.copy(alpha = .50f)).padding(start = 64.dp, top = 56.dp, end = 32.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(if (state.premium) "Settings" else "Advanced", color = palette.text, fontSize = 40.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, bottom = 20.dp))
        // Search entry
        val se = f && state.onSearchEntry
        Row(
            modifier = Modifier.fillMaxWidth().clip(pillShape()).background(focusFill(se, .22f, Color(0x1AFFFFFF))).border(if (se && !isNetflix()) 2.dp else 1.dp, if (se && !isNetflix()) palette.accent else textAlpha(18), pillShape()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(28.dp), if (se) focusText(true) else textAlpha(70))
            // Once something is typed the query replaces the placeholder, even after leaving the
            // search screen.
            Text(state.query.ifEmpty { "Search settings" }, color = if (se) focusText(true) else if (state.query.isEmpty()) textAlpha(60) else palette.text, fontSize = 21.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(start = 12.dp))
        }
        Spacer(Modifier.height(16.dp))
        val listState = rememberLazyListState()
        // Scrolls so the current section is the first visible item whenever sectionIndex changes.
        LaunchedEffect(state.sectionIndex) { listState.animateScrollToItem(state.sectionIndex) }
        LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            itemsIndexed(sections) { idx, s ->
                val cur = f && idx == state.sectionIndex
                Row(
                    modifier = Modifier.fillMaxWidth().clip(shape(6.dp)).background(focusFill(cur, .22f, Color(0x0DFFFFFF))).focusRing(6.dp, cur).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(s.name, color = focusText(cur), fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Text("${state.username}'s profile only · Back to go back", color = textAlpha(45), fontSize = 17.sp, modifier = Modifier.padding(start = 4.dp, top = 16.dp))
    }
}

@Composable
internal fun ColumnScope.RowsPane(state: AdvancedSettingsState, section: Tv2AdvSection?) {
    Text(section?.name ?: "", color = palette.text, fontSize = 34.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 20.dp))
    val rows = section?.rows ?: emptyList()
    // A picker only counts if it belongs to the section on screen; a picker recorded for another
    // section is ignored here.
    val picker = state.picker?.takeIf { it.section == state.sectionIndex }
    val listState = rememberLazyListState()
    // Also keyed on whether a picker is open, so opening or closing the grid, which changes the
    // row's height, scrolls the focused row back to the top.
    LaunchedEffect(state.sectionIndex, state.rowIndex, picker != null) {
        listState.animateScrollToItem(state.rowIndex)
    }
    LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        itemsIndexed(rows) { idx, row ->
            val f = state.inRows && idx == state.rowIndex
            // Only the focused row gets the picker index; all others draw without a grid.
            AdvRowView(row, f, if (f) picker?.index else null)
        }
    }
    // Null whenever focus is in the left column, which selects the first hint.
    val selectedRow = rows.getOrNull(state.rowIndex)?.takeIf { state.inRows }
    // Order matters: an open picker wins over the row's own kind, and a picker row is checked
    // before a stepper.
    val hint = when {
        selectedRow == null -> "Right or OK to go in"
        picker != null -> "Arrows to pick · OK to choose · Back to cancel"
        selectedRow.isPicker -> "OK to see every option · Back for sections"
        selectedRow.isStepper -> "Left / Right to change · Back for sections"
        selectedRow.onActivate != null -> "OK to open · Back for sections"
        else -> "Back for sections"
    }
    Text(hint, color = textAlpha(50), fontSize = 17.sp, modifier = Modifier.padding(top = 14.dp))
}

@Composable
private fun ValueCluster(row: Tv2AdvRow, f: Boolean, text: Color, sub: Color) {
    Row(Modifier.padding(start = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The colour circle comes before the value text; its border follows focus like the text
        // does.
        row.swatch?.let { Box(Modifier.padding(end = 10.dp).size(28.dp).clip(CircleShape).background(it).border(2.dp, if (f) text else textAlpha(40), CircleShape)) }
        // The value uses accent300 when unfocused and the row's text colour when focused.
        val cur = if (f) text else palette.accent300
        val sh = row.shownValue
        // The first matching kind wins: stepper, picker, activatable, then a bare value. Stepper
        // chevrons turn transparent rather than being removed, so the value does not shift
        // sideways when focus arrives.
        when {
            row.isStepper -> { Icon(Icons.Filled.ChevronLeft, null, Modifier.size(30.dp), if (f) text else Color.Transparent); ValueText(sh, cur); Icon(Icons.Filled.ChevronRight, null, Modifier.size(30.dp), if (f) text else Color.Transparent) }
            row.isPicker -> Row(Modifier.clip(shape(6.dp)).border(1.dp, if (f) text.copy(alpha = .5f) else textAlpha(22), shape(6.dp)).padding(start = 10.dp, top = 4.dp, end = 6.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) { ValueText(sh, cur); Icon(Icons.Filled.ExpandMore, "Opens a list", Modifier.size(30.dp), if (f) text else sub) }
            row.onActivate != null -> { if (sh != null) ValueText(sh, cur); Icon(Icons.Filled.ChevronRight, null, Modifier.size(30.dp), if (f) text else sub) }
            sh != null -> ValueText(sh, if (f) text else textAlpha(75))
        }
    }
}
/**
 * A null value draws nothing; width is capped at 320dp, and longer values end in an ellipsis.
 */
@Composable internal fun ValueText(v: String?, col: Color) { if (v == null) return; Text(v, color = col, fontSize = 23.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(horizontal = 6.dp).widthIn(max = 320.dp)) }

@Composable
private fun PickerGrid(row: Tv2AdvRow, i: Int) {
    // cur is the index of the current choice; a negative value means the current setting is not
    // one of the listed options.
    val opts = row.choices ?: emptyList(); val sw = row.choiceSwatches; val cur = row.choiceIndex
    // Adds a custom entry after the options only when the row has onCustom, so the custom item's
    // index is always opts.size.
    val items = opts + listOfNotNull(if (row.onCustom != null) "Your own…" else null)
    val cols = row.pickerCount; val swc = sw != null
    // pickerCount is clamped to 1..4 for swatch grids and 1..3 otherwise. Example: pickerCount 5
    // with swatches gives 4 per row, so 7 items chunk into rows of 4 and 3.
    val perRow = max(1, min(if (swc) 4 else 3, cols))
    val rows = items.chunked(perRow)
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for (r in 0 until rows.size) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            for (c in rows[r].indices) {
                // chunked uses the same perRow, so r * perRow + c is the item's position in items;
                // that is the value compared against the picker index i.
                val idx = r * perRow + c; val f = idx == i
                // The custom entry is marked current when cur is negative; the index check also
                // requires that entry to exist.
                val isCur = idx == cur || (idx == opts.size && cur < 0)
                val text = focusText(f)
                Row(
                    Modifier.weight(1f).heightIn(min = if (swc) 64.dp else 56.dp).clip(shape(6.dp)).background(focusFill(f, .28f, Color(0x14FFFFFF))).focusRing(6.dp, f).padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (swc) {
                        // swc guarantees sw is non-null. Options take their colour from
                        // choiceSwatches by index, and the custom entry uses customSwatch.
                        val sc = if (idx < opts.size) sw!!.getOrNull(idx) else row.customSwatch
                        Box(Modifier.size(36.dp).clip(CircleShape)
                            .then(if (sc != null) Modifier.background(sc) else if (idx >= opts.size) Modifier.background(Brush.sweepGradient(RAINBOW)) else Modifier)
                            .border(2.dp, if (f) text else textAlpha(35), CircleShape),
                            contentAlignment = Alignment.Center) {
                            if (sc == null && idx < opts.size) Text("–", color = text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(12.dp))
                    }
                    Text(rows[r][c], Modifier.weight(1f), color = text, fontSize = (if (swc) 18.sp else 20.sp), fontWeight = if (f || isCur) FontWeight.Bold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    if (isCur) Icon(Icons.Filled.Check, "Current", Modifier.size(24.dp), if (f) text else palette.accent300)
                }
            }
            // Pads a short last row with weighted spacers so its cells keep the same width as full
            // rows. Example: 7 items at 4 per row leave 3 cells plus 1 spacer.
            for (c in rows[r].size until perRow) Spacer(Modifier.weight(1f))
        } }
    }
}

@Composable
private fun SearchKeyboard(state: AdvancedSettingsState) {
    // Key positions and widths come in keyboard units scaled by 74dp, with 6dp taken off each key
    // as the gap. Example: a key 2 units wide at x = 1 is 142dp wide and starts 74dp in.
    val unit = 74f; val gap = 6f; val keyH = 58f
    Column(Modifier.width((PremiumKeyboard.width * unit).dp), verticalArrangement = Arrangement.spacedBy(gap.dp), horizontalAlignment = Alignment.Start) {
        PremiumKeyboard.rows.forEachIndexed { r, row ->
            // The first keyboard row is not drawn here
            if (r != 0) {
                // Each row is a Box with keys placed by absolute offset, so mixed key widths line
                // up by their x positions rather than by flow.
                Box(Modifier.width((PremiumKeyboard.width * unit).dp).height(keyH.dp), contentAlignment = Alignment.TopStart) {
                    row.forEachIndexed { c, key ->
                        val f = state.searching && !state.inResults && state.keyPos == GridPos(r, c)
                        val fg = focusText(f)
                        Box(
                            Modifier.offset(x = (key.x * unit).dp).width((key.units * unit - gap).dp).height(keyH.dp).clip(shape(gap.dp))
                                .background(if (f) { if (isNetflix()) Color.White else palette.accent } else palette.keyIdleBg)
                                .border(1.dp, if (f) Color.Transparent else palette.keyIdleBorder, shape(gap.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Three labels draw as icons or small text; in the accent style a
                            // focused key's content is white on the accent fill, while Netflix
                            // style uses black on white.
                            when (key.label) {
                                "DELETE" -> Icon(Icons.Filled.Backspace, "Delete", Modifier.size(26.dp), if (f && !isNetflix()) Color.White else fg)
                                "SPACE" -> Icon(Icons.Filled.SpaceBar, "Space", Modifier.size(28.dp), if (f && !isNetflix()) Color.White else fg)
                                "CLEAR" -> Text("CLEAR", color = if (f && !isNetflix()) Color.White else fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                else -> Text(key.label, color = if (f && !isNetflix()) Color.White else fg, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ColumnScope.SearchPane(state: AdvancedSettingsState, sections: ArrayList<Tv2AdvSection>) {
    val q = state.query
    Text("Search settings", color = palette.text, fontSize = 34.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 20.dp))
    Row(Modifier.fillMaxWidth().clip(shape(6.dp)).background(Color(0x1AFFFFFF)).border(1.dp, textAlpha(18), shape(6.dp)).padding(horizontal = 22.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Search, null, Modifier.size(30.dp), textAlpha(70))
        // A "|" caret is appended only while the keyboard has focus and the query is not empty.
        Text(q.ifEmpty { "Type a setting's name - colour, subtitles, weather…" } + if (state.searching && !state.inResults && state.query.isNotEmpty()) "|" else "", color = if (state.query.isEmpty()) textAlpha(45) else palette.text, fontSize = 26.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(start = 14.dp))
    }
    Spacer(Modifier.height(24.dp))
    // Each result holds a section index and a row index into the same sections list.
    val rlist = state.results(sections)
    Row(Modifier.weight(1f)) {
        SearchKeyboard(state); Spacer(Modifier.width(40.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val hint = when {
                state.query.isBlank() -> "Results show here as you type"
                // Leading and trailing spaces are trimmed from the query shown in the no-match
                // message.
                rlist.isEmpty() -> "No settings match \"${state.query.trim()}\""
                rlist.size == 1 -> "1 setting · Right, then OK to go to it"
                else -> "${rlist.size} settings · Right, then OK to go to one"
            }
            Text(hint, color = textAlpha(55), fontSize = 18.sp, modifier = Modifier.padding(bottom = 12.dp))
            val listState = rememberLazyListState()
            // Also keyed on the query, so the list scrolls back to the selected result each time
            // the results change.
            LaunchedEffect(state.resultIndex, state.query) { listState.animateScrollToItem(state.resultIndex) }
            LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(rlist) { idx, e ->
                    AdvRowView(sections[e.section].rows[e.row], state.inResults && idx == state.resultIndex, null)
                }
            }
        }
    }
}
