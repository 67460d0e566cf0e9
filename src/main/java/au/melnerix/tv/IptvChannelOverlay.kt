/*
 * Draws the channel browser overlay of an IPTV player. It shows a list panel of up to eight
 * channel rows for the settled group and a header with the group name and position. For the
 * focused channel it adds a schedule column and an info box. IptvChannelOverlay reads all state
 * from IptvModel (scroll top, focus index, focused pane, clock, guide and live events), places
 * each piece at fixed dp offsets, and shifts the list right by the side menu's width while that
 * menu is open. OverlayRow and IptvChannelRow share one row style whose colours switch to dark on
 * the gold focus fill, and both prefer a live event's title and times over the guide programme's.
 */
package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.OdFocus.iptvFocus
import au.melnerix.tv.OdFocus.iptvReducedMotion
import kotlin.collections.getOrNull
import kotlin.collections.listOf

/**
 * These widths become dp through .dp. The schedule column starts at LIST_W + 16 = 346 and ends at
 * 346 + 250 = 596, just left of the info box at x 600.
 */
val LIST_W = 330f
val SCHED_W = 250f
/**
 * Rows are drawn ROW_H - 4 = 52 tall, leaving a 4dp gap. The spacing between rows in
 * IptvChannelOverlay comes from its own rowH of 56, so row height and row spacing are set in two
 * places.
 */
private val ROW_H = 56f
/**
 * Y offset of the first row, below the group header placed at y 14.
 */
val ROWS_TOP = 52f

// Focused row: a solid fill with dark text and a dark secondary line on it.
private val focusedBg = Color(0xFFE4B967)
/**
 * Used for the name, the progress fill, the on-air marker and the star on a focused row, so each
 * stays readable on focusedBg.
 */
private val focusedText = Color(0xFF050608)
val focusedSub = Color(0xFF4A3615)

/**
 * Info box for [channel]: title, time span with progress and minutes left, and the
 * programme description when no live event is known.
 */
@Composable
fun InfoBox(model: IptvModel, channel: IptvChannel, l: Long, modifier: Modifier) {
    // A live event for the channel, if any, takes precedence over the guide programme airing at l
    // for the title and times.
    val live = model.liveById[channel.id]
    val now = iptvAt(l, model.guide[channel.id])
    // The live title passes through iptvStripSchedule. Unlike in OverlayRow, a blank programme
    // title is not replaced by "No information" here.
    val nowT = live?.let { iptvStripSchedule(it.title) } ?: now?.title ?: "No information"
    // Start and end fall back independently, so a live event lacking one of them takes it from the
    // programme. The programme side uses realStart here.
    val start = live?.start ?: now?.realStart
    val end = live?.end ?: now?.end
    // The description comes only from the programme and is dropped whenever a live event exists,
    // even one with no times.
    val nowDesc = if (live != null) null else now?.desc
    Column(
        modifier
            .clip(RoundedCornerShape(IptvRadius.panel))
            .background(Color(0xCC0A0908))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            nowT,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = IptvType.guideDetail.copy(fontWeight = FontWeight.Bold),
        )
        // The time row needs both ends. Without them, a live event flagged live gets a LIVE badge
        // instead; otherwise no second line is shown.
        if (start != null && end != null) {
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${iptvHm(start)} – ${iptvHm(end)}", maxLines = 1, style = IptvType.control)
                // When iptvProgress gives null, the bar and the minutes-left text are left out,
                // but the time span stays.
                val p = iptvProgress(start, end, l)
                if (p != null) {
                    Box(
                        Modifier
                            .padding(horizontal = 10.dp)
                            .size(60.dp, 4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(IptvColors.divider),
                    ) {
                        // p is the filled fraction of the 60dp track; for example, 0.25 fills
                        // 15dp.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(p).background(IptvColors.primary))
                    }
                    Text(
                        "${iptvMinutesLeft(end, l)} min",
                        maxLines = 1,
                        style = IptvType.control.copy(color = IptvColors.secondary),
                    )
                }
            }
        } else if (live != null && live.live) {
            Text("LIVE", Modifier.padding(start = 0.dp, top = 6.dp), style = IptvType.badge.copy(color = IptvColors.live))
        }
        // The programme description only shows when no live event is known.
        if (nowDesc != null) {
            Text(
                nowDesc,
                Modifier.padding(top = 8.dp),
                style = IptvType.secondary.copy(fontSize = 15.sp, lineHeight = 19.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
}

@Composable
fun IptvChannelOverlay(model: IptvModel) {
    // bChanTop is the list index of the first visible row and bChanIdx the focused one; both index
    // into chanList.
    val top = model.bChanTop
    val idx = model.bChanIdx
    val reducedMotion = iptvReducedMotion()
    // Until the catalog is ready the list counts as empty, which shows the empty card and hides
    // the n/total counter.
    val list = if (model.catalogReady) model.chanList else emptyList()
    val now = model.clock
    // While the side menu is open, the list and its header shift right by the menu's width.
    val sideMenuShown = model.bPane == IptvPane.Groups || model.bPane == IptvPane.Toolbar ||
        model.bPane == IptvPane.FindGroup
    // Horizontal shift for the list panel, header, rows and scroll bar. It is 0 unless one of the
    // three side menu panes has focus.
    val open = if (sideMenuShown) IPTV_MENU_W.value else 0f
    // Focus detail (schedule and info box) exists only while the Channels pane has focus; an idx
    // past the list's end gives null.
    val sel = if (model.bPane == IptvPane.Channels) list.getOrNull(idx) else null
    // The header names the settled group by its row label, falling back to iptvKeyLabel of the key
    // when no row matches.
    val groupName = model.groupRows.firstOrNull { it.key == model.settledGroup }?.label
        ?: iptvKeyLabel(model.settledGroup)
    Box(Modifier.fillMaxSize()) {
        // Backplate only until playback starts — over live TV the video shows.
        if (model.current == null) {
            // Box children draw in order, so this gradient lies under every later layer.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(IptvColors.navyTop, IptvColors.navyBottom))))
            if (sel == null) {
                // Placed 40dp right of the list panel, e.g. at x 370 with the menu closed.
                Text(
                    "Choose a channel to watch",
                    Modifier.offset((open + LIST_W + 40).dp, 250.dp),
                    style = IptvType.control.copy(color = IptvColors.secondary),
                )
            }
        }
        // Flat panel behind the channel list.
        Box(
            Modifier
                .offset(open.dp, 0.dp)
                .width(LIST_W.dp).fillMaxHeight()
                .background(Color(0xF20A0908)),
        )
        // Shade behind the schedule, fading out to the right; hidden while the menu is open.
        if (!sideMenuShown) {
            // Starts at LIST_W without adding open, which holds because it is drawn only when open
            // is 0. Alpha drops from 0xD9 to 0x99 over three quarters of its 330dp width, then
            // fades to clear.
            Box(
                Modifier
                    .offset(LIST_W.dp, 0.dp).width((SCHED_W + 80f).dp).fillMaxHeight()
                    .background(
                        Brush.horizontalGradient(
                            0f to Color(0xD90A0908),
                            0.75f to Color(0x990A0908),
                            1f to Color.Transparent,
                        ),
                    ),
            )
        }

        // Group header: the group's name and the n/total position.
        Row(
            Modifier.offset((open + 20).dp, 14.dp).width((LIST_W - 36).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left blank until the catalog is ready.
            Text(
                if (model.catalogReady) groupName else "",
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IptvType.control.copy(fontWeight = FontWeight.SemiBold),
            )
            if (list.isNotEmpty()) {
                // One-based position of the focus: idx 4 in a list of 20 reads "5/20". It stays
                // visible while another pane has focus.
                Text(
                    "${idx + 1}/${list.size}",
                    Modifier.padding(start = 8.dp),
                    maxLines = 1,
                    style = IptvType.secondary.copy(fontSize = 14.sp),
                )
            }
        }

        // Eight rows at 56dp spacing span 448dp from ROWS_TOP, which is also the height handed to
        // the scroll bar.
        val visible = 8
        val rowH = 56f
        if (list.isNotEmpty()) {
            for (i in 0 until visible) {
                val n = top + i
                // break ends the loop at the list's end; e.g. top 15 in a 20-channel list draws
                // only rows 15 to 19.
                val it = list.getOrNull(n) ?: break
                // Keying by channel id ties each row's state, such as a running marquee, to its
                // channel rather than its slot as the window scrolls.
                key(it.id) {
                    // Row i sits at y 52 + i * 56, so the eighth is at 444. It is focused only
                    // when the Channels pane has focus and n equals idx.
                    OverlayRow(model, it, model.bPane == IptvPane.Channels && n == idx, now, reducedMotion, Modifier.offset((open + 10).dp, (ROWS_TOP + i * rowH).dp))
                }
            }
            // Placed 6dp inside the list panel's right edge; it receives top, the visible count
            // and the list size.
            IptvScrollBar(Modifier.offset((open + LIST_W - 6).dp, ROWS_TOP.dp), (rowH * visible).dp, top, visible, list.size)
        } else {
            // Also shown before the catalog is ready, since list is empty then.
            IptvEmptyCard(model, Modifier.offset((open + 10).dp, ROWS_TOP.dp).size((LIST_W - 20).dp, 400.dp))
        }

        if (!sideMenuShown) {
            // Placed at a fixed x, not shifted by open, and hidden while the side menu is open.
            IptvKeyHints(listOf("OK" to "Watch", "◄" to "Menu", "►" to "Guide", "HOLD OK" to "Favourite & more"), Modifier.offset(20.dp, 508.dp))
        }

        if (sel != null) {
            // sel is non-null only in the Channels pane, where open is 0, so these fixed offsets
            // need not add it.
            Schedule(model, sel, now, Modifier.offset((LIST_W + 16).dp, 14.dp).width(SCHED_W.dp))
            InfoBox(model, sel, now, Modifier.offset(600.dp, 20.dp).width(340.dp))
        }
        if (sideMenuShown) {
            val rows = if (model.catalogReady) model.groupRows else emptyList()
            // Each focus index is passed only when its own pane has focus, and null otherwise.
            val tIdx = if (model.bPane == IptvPane.Toolbar) model.bToolIdx else null
            val gIdx = if (model.bPane == IptvPane.Groups) model.bGroupIdx else null
            val playing = model.settledGroup
            // The last argument stays true until the catalog is ready, and rows is empty
            // meanwhile.
            IptvSideMenu(0.dp, 1, tIdx, rows, model.bGroupTop, gIdx, playing, { IptvModelLambda1(model, 3)(it) as Boolean }, model.bPane == IptvPane.FindGroup, !model.catalogReady)
        }

        // Drawn last in the Box, so it lies over every other layer.
        IptvPlayCaption(model)
    }
}

/** Scrolls a line too long for its row sideways while [on] (a focused row), unless motion is reduced. */
fun Modifier.iptvMarquee(on: Boolean, reduced: Boolean): Modifier =
    if (on && !reduced) basicMarquee(iterations = Int.MAX_VALUE) else this

/**
 * The list of a group with no channels: its empty state's message and recovery buttons, the
 * focused one lit in the Recovery pane (laid out as the multiview picker's empty state).
 */
@Composable
fun IptvEmptyCard(model: IptvModel, modifier: Modifier) {
    // Built for the settled group, the same group the header names.
    val empty = emptyStateFor(model, model.settledGroup)
    Column(modifier.padding(8.dp), verticalArrangement = Arrangement.Top) {
        Text(empty.header, overflow = TextOverflow.Ellipsis, maxLines = 4, style = IptvType.control)
        empty.buttons.forEachIndexed { j, label ->
            val focused = model.bPane == IptvPane.Recovery && model.bRecoveryIdx == j
            // A button lights only when the Recovery pane has focus and bRecoveryIdx equals its
            // index; an index out of range lights none.
            Box(
                Modifier.padding(top = 12.dp).width(240.dp).height(44.dp)
                    .iptvFocus(focused, RoundedCornerShape(IptvRadius.button), IptvColors.raised),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    maxLines = 1,
                    style = IptvType.control.copy(color = if (focused) IptvColors.onFocus else IptvColors.primary),
                )
            }
        }
    }
}

@Composable
fun OverlayRow(model: IptvModel, c: IptvChannel, sel: Boolean, now: Long, reducedMotion: Boolean, modifier: Modifier) {
    // Same live-over-guide precedence as InfoBox, evaluated at the now passed in.
    val live = model.liveById[c.id]
    val prog = iptvAt(now, model.guide[c.id])
    // A live event's stripped title comes first, then the programme title, else "No information".
    val descLive = live?.let { iptvStripSchedule(it.title) }
    // A blank programme title counts as missing; the stripped live title is used as given.
    val desc = descLive ?: prog?.title?.takeIf { it.isNotBlank() } ?: "No information"
    // Uses the programme's start, where InfoBox uses realStart; each end falls back on its own.
    val s = live?.start ?: prog?.start
    val e = live?.end ?: prog?.end
    val p = iptvProgress(s, e, now)
    // selected means this channel is the one playing (it matches model.current), while sel means
    // the row has focus.
    val selected = c.id == model.current?.id
    // A 304dp row leaves 16dp of the 330dp panel after its 10dp left offset.
    val rowW = LIST_W - 26f
    Box(
        modifier
            .size(rowW.dp, (ROW_H - 4f).dp)
            .background(if (sel) focusedBg else Color.Transparent, RoundedCornerShape(IptvRadius.button)),
    ) {
        IptvLogo(c.logo, Modifier.offset(10.dp, 11.dp).size(48.dp, 32.dp), live != null)
        // Here 304 - 68 for the logo column - 26 kept clear for the marker and star at x 284 gives
        // 210dp.
        val dw = rowW - 68f - 26f // text width beside the logo
        Column(
            Modifier.offset(68.dp, 6.dp).width(dw.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The focused row scrolls its name unless motion is reduced, so it is clipped rather than ellipsized.
            Text(
                iptvNumLabel(c.num) + "  " + c.display,
                Modifier.iptvMarquee(sel, reducedMotion),
                overflow = if (sel && !reducedMotion) TextOverflow.Clip else TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = IptvType.control.copy(
                    color = if (sel) focusedText else if (selected) IptvColors.focus else IptvColors.primary,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // The description line is always one line, ellipsized.
            Text(
                desc,
                style = IptvType.secondary.copy(color = if (sel) focusedSub else IptvColors.secondary, fontSize = 15.sp, lineHeight = 18.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Progress track under the text.
            Box(
                Modifier.padding(top = 3.dp).fillMaxWidth().height(2.dp).background(if (sel) Color(0x33000000) else IptvColors.divider.copy(alpha = 0.6f)),
            ) {
                if (p != null) Box(Modifier.fillMaxHeight().fillMaxWidth(p).background(if (sel) focusedText else IptvColors.secondary))
            }
        }
        // The channel that is playing gets a small marker at the row's right edge.
        if (selected) {
            // A right-pointing triangle built from the canvas size, so it fills the 10 by 12 box.
            // The content description lets accessibility services announce it.
            Canvas(Modifier.offset((rowW - 20f).dp, 22.dp).size(10.dp, 12.dp).semantics { contentDescription = "On air" }) {
                val tri = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, size.height / 2)
                    lineTo(0f, size.height)
                    close()
                }
                drawPath(tri, if (sel) focusedText else IptvColors.focus)
            }
        }
        // The star shares the marker's x but sits at y 4, above the marker at y 22, so both can
        // show on one row.
        if (model.favourites.contains(c.id)) Text("★", Modifier.offset((rowW - 20f).dp, 4.dp), style = IptvType.secondary.copy(color = if (sel) focusedText else IptvColors.focus, fontSize = 13.sp, lineHeight = 14.sp))
    }
}

/**
 * One channel in a list without the browser's model (search results): logo, number and name,
 * then [group] and what it shows now ([live] event, else [prog]) over its progress at [now].
 * [sel] is focus, [playing] the channel on air, [favourite] adds the star.
 */
@Composable
fun IptvChannelRow(
    c: IptvChannel,
    modifier: Modifier,
    sel: Boolean,
    playing: Boolean,
    favourite: Boolean,
    prog: IptvProgram?,
    live: IptvLiveEvent?,
    now: Long,
    reducedMotion: Boolean,
    group: String,
    width: Dp,
) {
    // A blank programme title counts as missing. A null desc leaves the group name alone on the
    // second line rather than "No information".
    val desc = live?.let { iptvStripSchedule(it.title) } ?: prog?.title?.takeIf { it.isNotBlank() }
    // Start and end fall back independently from the live event to the programme, as in
    // OverlayRow.
    val p = iptvProgress(live?.start ?: prog?.start, live?.end ?: prog?.end, now)
    Box(
        modifier
            .size(width, (SEARCH_ROW_H - 4f).dp)
            .background(if (sel) focusedBg else Color.Transparent, RoundedCornerShape(IptvRadius.button)),
    ) {
        IptvLogo(c.logo, Modifier.offset(10.dp, 9.dp).size(48.dp, 32.dp), live != null)
        // width - 94dp matches OverlayRow: a 68dp offset for the logo plus 26dp kept clear at the
        // right for the ▶ and ★ glyphs.
        Column(Modifier.offset(68.dp, 5.dp).width(width - 94.dp)) {
            Text(
                iptvNumLabel(c.num) + "  " + c.display,
                Modifier.iptvMarquee(sel, reducedMotion),
                overflow = if (sel && !reducedMotion) TextOverflow.Clip else TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = IptvType.control.copy(
                    color = if (sel) focusedText else if (playing) IptvColors.focus else IptvColors.primary,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // For example, group News with a programme titled Late Report reads "News · Late
            // Report".
            Text(
                if (desc != null) "$group \u00b7 $desc" else group,
                style = IptvType.secondary.copy(color = if (sel) focusedSub else IptvColors.secondary, fontSize = 15.sp, lineHeight = 18.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Box(
                Modifier.padding(top = 3.dp).fillMaxWidth().height(2.dp).background(if (sel) Color(0x33000000) else IptvColors.divider.copy(alpha = 0.6f)),
            ) {
                if (p != null) Box(Modifier.fillMaxHeight().fillMaxWidth(p).background(if (sel) focusedText else IptvColors.secondary))
            }
        }
        // The play marker here is a text glyph, not OverlayRow's drawn triangle, and it carries no
        // content description.
        if (playing) Text("▶", Modifier.offset(width - 20.dp, 20.dp), style = IptvType.secondary.copy(color = if (sel) focusedText else IptvColors.focus, fontSize = 11.sp, lineHeight = 12.sp))
        if (favourite) Text("★", Modifier.offset(width - 20.dp, 4.dp), style = IptvType.secondary.copy(color = if (sel) focusedText else IptvColors.focus, fontSize = 13.sp, lineHeight = 14.sp))
    }
}

/**
 * Schedule for [c]: its number, name and group, then up to 12 programmes starting
 * one before the current one.
 */
@Composable
fun Schedule(model: IptvModel, c: IptvChannel, now: Long, modifier: Modifier) {
    // Programmes come from guideProgrammes for the channel, passed through iptvGuideResolve before
    // windowing.
    val progs = iptvGuideResolve(guideProgrammes(model, c.id))
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            iptvNumLabel(c.num) + "  " + c.display,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = IptvType.control.copy(fontWeight = FontWeight.SemiBold),
        )
        // Shows the settled group's row label when such a row exists, else the channel's own group
        // field.
        Text(
            model.groupRows.firstOrNull { it.key == model.settledGroup }?.label ?: c.group,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = IptvType.secondary.copy(fontSize = 14.sp),
        )
        Column(
            Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (progs.isNotEmpty()) {
                // nowIdx is the first programme not yet ended. When all have ended it becomes the
                // last index, so the final two still show.
                val nowIdx = progs.indexOfFirst { it.end > now }.let { if (it < 0) progs.lastIndex else it }
                // The window opens one programme early and is capped at 12. For example, nowIdx 5
                // shows indices 4 to 15, and nowIdx 0 starts at 0. It brackets the current
                // programme only if progs are in time order.
                for (p in progs.drop((nowIdx - 1).coerceAtLeast(0)).take(12)) {
                    // isNow tests realStart, so a programme that has not ended but whose realStart
                    // is after now is neither now nor done, and keeps the primary colour.
                    val isNow = p.realStart <= now && p.end > now
                    val done = p.end <= now
                    val fg = if (isNow) IptvColors.focus else if (done) IptvColors.disabled else IptvColors.primary
                    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                        // The fixed 56dp time column keeps every title starting at the same x.
                        Text(iptvHm(p.realStart), Modifier.width(56.dp), maxLines = 1, style = IptvType.control.copy(color = fg, fontSize = 16.sp))
                        Text(
                            p.title,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = IptvType.control.copy(color = fg, fontSize = 16.sp, fontWeight = if (isNow) FontWeight.SemiBold else FontWeight.Normal),
                        )
                    }
                }
            } else {
                // Shown when no programmes remain after resolving.
                Text("No information", style = IptvType.control.copy(color = IptvColors.disabled))
            }
        }
    }
}
