package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Rows a Categories or Languages page shows at once, and their height.
private const val PAGE_ROWS = 8
private const val PAGE_ROW_H = 46f

/**
 * Choose groups: the bulk row (Choose…, Show all, Hide all, Follow languages; [IptvModel.catBulkIdx]
 * while [IptvModel.catFocusBulk]) over every category row of the index with its tick and why
 * (hidden or shown by you, else its language), from [IptvModel.catTop], [IptvModel.catIdx] lit.
 */
@Composable
fun IptvCategories(model: IptvModel) {
    val rows = model.index?.categoryRows ?: emptyList()
    val vis = model.rule.vis
    val hide = vis.runningAsyncCalls as Set<*>
    val show = vis.readyAsyncCalls as Set<*>
    Box(Modifier.fillMaxSize().background(IptvColors.background)) {
        Text("Choose groups", Modifier.offset(32.dp, 27.dp), style = IptvType.pageTitle)
        Row(Modifier.offset(32.dp, 79.dp)) {
            listOf("Choose\u2026", "Show all", "Hide all", "Follow languages").forEachIndexed { i, label ->
                IptvPageButton(label, model.catFocusBulk && i == model.catBulkIdx)
            }
        }
        val top = model.catTop
        for (vi in 0 until PAGE_ROWS) {
            val i = top + vi
            val name = rows.getOrNull(i) ?: break
            val why = when (name) {
                in hide -> "Hidden by you"
                in show -> "Shown by you"
                else -> model.index?.groupLang?.get(name) ?: ""
            }
            IptvTickRow(
                iptvKeyLabel(name), why, model.rule.shown(name), !model.catFocusBulk && i == model.catIdx,
                Modifier.offset(32.dp, (135 + vi * PAGE_ROW_H).dp),
            )
        }
        IptvScrollBar(Modifier.offset(926.dp, 135.dp), (PAGE_ROWS * PAGE_ROW_H).dp, top, PAGE_ROWS, rows.size)
    }
}

/**
 * Languages: for groups (the shown languages, then "English only" which resets the choices), or
 * with [IptvModel.langSports] for Live Sports ("All languages", then each language), in
 * IptvLangStats order with their group and channel counts, from [IptvModel.langTop].
 */
@Composable
fun IptvLanguages(model: IptvModel) {
    val stats = model.index?.langStats
    val langs = stats?.ordered ?: emptyList()
    val sports = model.langSports
    // The rows as IptvModel's OK reads them: Live Sports puts "all" first, groups put the reset last.
    val rows: List<String?> = if (sports) listOf(null) + langs else langs + listOf(null)
    @Suppress("UNCHECKED_CAST")
    val chosen: Set<String>? = if (sports) model.sportsLangs else model.rule.vis.executorServiceOrNull as Set<String>
    Box(Modifier.fillMaxSize().background(IptvColors.background)) {
        Text(if (sports) "Live Sports languages" else "Languages", Modifier.offset(32.dp, 27.dp), style = IptvType.pageTitle)
        val top = model.langTop
        for (vi in 0 until PAGE_ROWS) {
            val i = top + vi
            if (i >= rows.size) break
            val lang = rows[i]
            val focused = i == model.langIdx
            val at = Modifier.offset(32.dp, (79 + vi * PAGE_ROW_H).dp)
            if (lang == null) {
                IptvTickRow(if (sports) "All languages" else "English only", if (sports) "" else "Clears your group choices", sports && chosen == null, focused, at)
            } else {
                val count = "${stats?.groups?.get(lang) ?: 0} groups \u00b7 ${stats?.channels?.get(lang) ?: 0} channels"
                IptvTickRow(lang, count, chosen?.contains(lang) == true, focused, at)
            }
        }
        IptvScrollBar(Modifier.offset(926.dp, 79.dp), (PAGE_ROWS * PAGE_ROW_H).dp, top, PAGE_ROWS, rows.size)
    }
}

/** A page row: tick box (none when [ticked] is null), [label], and [note] at the right. */
@Composable
fun IptvTickRow(label: String, note: String, ticked: Boolean?, focused: Boolean, modifier: Modifier) {
    val fg = if (focused) IptvColors.onAccent else IptvColors.primary
    Row(
        modifier.size(880.dp, (PAGE_ROW_H - 4f).dp)
            .background(if (focused) IptvColors.accent else Color.Transparent, RoundedCornerShape(IptvRadius.button))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (ticked != null) Text(if (ticked) "\u2611" else "\u2610", Modifier.width(32.dp), style = IptvType.control.copy(color = fg))
        Text(label, Modifier.weight(1f), style = IptvType.control.copy(color = fg), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(note, style = IptvType.secondary.copy(color = if (focused) fg else IptvColors.secondary), maxLines = 1)
    }
}

/** A button of a page's top row. */
@Composable
fun IptvPageButton(label: String, focused: Boolean) {
    Box(
        Modifier.padding(end = 12.dp).height(40.dp)
            .background(if (focused) IptvColors.accent else IptvColors.card, RoundedCornerShape(IptvRadius.button))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = IptvType.control.copy(color = if (focused) IptvColors.onAccent else IptvColors.primary), maxLines = 1)
    }
}
