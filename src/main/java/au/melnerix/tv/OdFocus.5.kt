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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun IptvMultiviewLayers(model: IptvModel, multiview: IptvMultiview) {
    val mv = multiview.st
    // An expanded slot counts only while it is still in the slot list; otherwise the grid is
    // shown.
    val full = multiview.expanded?.takeIf { it in mv.slots }
    // Rects are in dp and every tile is 16:9, for example 864x486 or 272x153. The four-slot grid
    // tiles the full 960x540 area.
    val rects = when (mv.slots.size) {
        1 -> listOf(MvRect(48, 27, 864, 486))
        2 -> listOf(MvRect(32, 120, 432, 243), MvRect(496, 120, 432, 243))
        3 -> listOf(
            MvRect(32, 81, 608, 342),
            MvRect(656, 81, 272, 153),
            MvRect(656, 270, 272, 153)
        )
        4 -> listOf(
            MvRect(0, 0, 480, 270),
            MvRect(480, 0, 480, 270),
            MvRect(0, 270, 480, 270),
            MvRect(480, 270, 480, 270)
        )
        else -> emptyList()
    }
    Box(Modifier.fillMaxSize().background(if (full != null) IptvColors.player else IptvColors.background)) {
        // All videos are placed first so every pane, header and overlay composes above them.
        // key(s) keeps each slot's video when slots are added, removed or reordered.
        mv.slots.forEach { s ->
            key(s) { if (full == null || s == full) MvVideo(s, if (full != null) GtvPace.MV_FULL else rects[mv.slots.indexOf(s)], full != null) }
        }
        // Panes take the same rect as their video, looked up by the slot's index.
        mv.slots.forEach { s ->
            key(s) { if (full == null || s == full) MvPane(multiview, s, mv.slots.indexOf(s), if (full != null) GtvPace.MV_FULL else rects[mv.slots.indexOf(s)], full != null) }
        }
        if (full == null) MvHeaderAndMeta(model, multiview) else MvFullBanner(model, multiview, full)
        MvStatusPills(multiview)
        // usage panel shows when switched on, when a slot has ended, or while a start or the picker is pending
        if (multiview.usageOn || multiview.st.slots.any { multiview.isTerminal(it) } ||
                multiview.pendingStart != null || multiview.ov == MvOverlay.Picker) {
            // When the expanded slot has ended, the usage panel stays hidden over it.
            if (full == null || !multiview.isTerminal(full)) MvUsage(multiview)
        }
        MvHint(multiview)
        MvNumber(multiview)
        // Overlays come last so they sit above everything else.
        MvOverlayLayer(model, multiview)
    }
}


/* ═══════════════════════ Sports ═══════════════════════ */

@Composable
fun IptvSports(model: IptvModel) {
    val league = model.getSportLeague()
    val events = model.getSportEvents()
    val selected = events.getOrNull(model.spEvent)
    val maxRows = 7
    Box(Modifier.fillMaxSize().background(IptvColors.background)) {
        // page head
        Row(Modifier.offset(32.dp, 20.dp), verticalAlignment = Alignment.Bottom) {
            Text("Sports", style = IptvType.pageTitle)
            Text("   Schedules from ESPN and the TAB  ·  your local times", modifier = Modifier.padding(bottom = 6.dp), style = IptvType.secondary)
        }
        // league rail
        Column(Modifier.offset(32.dp, 76.dp).width(196.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SPORT_LEAGUES.forEachIndexed { i, lg ->
                val f = model.spFocus == IptvSportFocus.Leagues && i == model.spLeague
                val sel = i == model.spLeague
                Box(Modifier.size(196.dp, 33.dp).iptvFocus(f, null, if (sel) IptvColors.selectedGroup else Color.Transparent).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                    Text(lg.label, color = if (f) IptvColors.onFocus else IptvColors.primary, style = IptvType.control, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
                }
            }
        }
        // event list
        Box(Modifier.offset(244.dp, 76.dp).size(392.dp, 448.dp)) {
            when {
                // Loading is checked before the error, and only for the league on screen.
                events.isEmpty() && model.spLoading == league.id ->
                    Text("Getting the ${league.label} schedule…", color = IptvColors.secondary, style = IptvType.control)
                events.isEmpty() && model.spError != null ->
                    Text(model.spError ?: "", color = IptvColors.errorText, style = IptvType.control)
                events.isEmpty() ->
                    Text("Nothing on the ${league.label} schedule in the next while.", color = IptvColors.secondary, style = IptvType.control)
                else -> {
                    for (wi in 0 until maxRows) {
                        // This shows a window of at most seven rows starting at spEventTop. The
                        // 62dp pitch gives 7 × 62 = 434dp, the scroll bar height.
                        val idx = model.spEventTop + wi
                        val ev = events.getOrNull(idx) ?: break
                        key(ev.id) {
                            // Followed events are keyed as "league:id".
                            SportEventRow(ev, model.spFocus == IptvSportFocus.Events && idx == model.spEvent, idx == model.spEvent, model.spFollowed.contains("${ev.league}:${ev.id}"), Modifier.offset(0.dp, (wi * 62).dp))
                        }
                    }
                    IptvScrollBar(Modifier.offset(388.dp, 0.dp), 434.dp, model.spEventTop, maxRows, events.size)
                }
            }
        }
        // event detail panel
        if (selected != null) SportDetail(model, selected, Modifier.offset(652.dp, 76.dp).width(284.dp))
    }
}
