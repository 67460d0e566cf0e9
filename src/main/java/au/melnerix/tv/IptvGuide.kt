/*
 * Draws the programme guide screen and handles its remote keys, with one IptvModel holding all
 * shared state. IptvGuide paints an opaque frame around the inset preview, then the detail pane, a
 * time ruler, up to seven channel rows and, while it is open or sliding, the side menu. Each row
 * resolves its channel's programmes and cuts them to a two-hour window starting at gStart.
 * keyGuide sends keys either to the side menu or to the grid, where guideMoveH, guideShift and
 * setGuideRow change gCursor, gStart, gRow and gTop, which the composables read on the next
 * recomposition. GuideEffects loads programme windows for the visible rows and keeps side-menu and
 * focus state in step. All times are epoch seconds.
 */
package au.melnerix.tv

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.OdFocus.iptvFocus
import au.melnerix.tv.OdFocus.iptvNow
import au.melnerix.tv.OdFocus.iptvReducedMotion
import au.melnerix.tv.OdFocus.menuStep
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * EPG guide — side menu + preview hero + two-hour timeline grid (seven
 * rows). Entry points: `IptvGuide`, `keyGuide`.
 */

val IPTV_PREVIEW_X = 24.dp
/**
 * Together with X, W and H this defines the inset preview rectangle; IptvGuide paints the
 * background around it and leaves the rectangle itself uncovered.
 */
val IPTV_PREVIEW_Y = 20.dp
val IPTV_PREVIEW_W = 288.dp
val IPTV_PREVIEW_H = 162.dp
/**
 * The guide slides right by exactly this width when the side menu opens, so the menu and the guide
 * move as one.
 */
private val SIDE_W = IPTV_MENU_W

/**
 * Rows sit at x=32 with their cells 224dp in, so a ruler starting here lines up with the programme
 * cells.
 */
private val timeLeft = 256.dp                // 32 + 224 label column
private val detailLeft = 336.dp              // 32 + 224 + 80
/**
 * The ruler ends at 220, so rows start just below it; seven 39dp rows end at 495, which is above
 * the key hints at 508.
 */
private val rowsTop = 222.dp                 // under preview + time ruler

/** Timeline width for a span in seconds: 5.6dp per minute. */
fun iptvGuideDp(seconds: Long): Float = seconds / 60f * 5.6f

/** Half-hour slot at or before ten minutes ago. */
fun iptvGuideFloor(now: Long): Long {
    // Example: now=9000 gives v=8400, and 8400 mod 1800 is 1200, so the window starts at 7200,
    // which is at least ten minutes before now.
    val v = now - 600
    // mod, unlike %, gives a non-negative remainder for negative v, so the result always rounds
    // down.
    return v - v.mod(1800L)
}

/**
 * Background for every cell in the active row; the selected cell or focused label uses focusedBg
 * with focusedText on top.
 */
private val rowFocusRest = Color(0xFF2E2618)
private val focusedBg = Color(0xFFE4B967)
private val focusedText = Color(0xFF050608)

/**
 * Both formatters are fixed to the default locale when the file's values are first initialised,
 * and only composable code here uses them.
 */
private val dayFmt = SimpleDateFormat("EEE d MMM", Locale.getDefault())
private val dateFmt = SimpleDateFormat("EEE, d MMM", Locale.getDefault())

/**
 * Single-line, centred, ellipsised label inside a box styled by iptvFocus; accent chooses the
 * accent or raised background.
 */
@Composable
fun GuideButton(text: String, focused: Boolean, modifier: Modifier, accent: Boolean) {
    val m = modifier.iptvFocus(
        focused, RoundedCornerShape(IptvRadius.button),
        if (accent) IptvColors.accent else IptvColors.raised,
    )
    Box(m, contentAlignment = Alignment.Center) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp),
            style = IptvType.control.copy(color =
                when {
                    // Focus is checked first, so a focused accent button uses onFocus rather than
                    // onAccent.
                    focused -> IptvColors.onFocus
                    accent -> IptvColors.onAccent
                    else -> IptvColors.primary
                }
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Text pane to the right of the preview: channel number and name, group, favourite star, programme
 * title, times with progress or day and length, and up to three lines of description.
 */
@Composable
fun GuideDetail(
    model: IptvModel, channel: IptvChannel?, now: Long,
) {
    Column(
        modifier = Modifier
            .offset(x = detailLeft, y = IPTV_PREVIEW_Y)
            .size(width = 960.dp - detailLeft - 24.dp, height = IPTV_PREVIEW_H),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Without a channel the column stays empty.
        channel ?: return@Column
        // With Cells focus the pane follows the cursor through the same lookup the grid uses; in
        // every other focus it shows what iptvAt returns for now from the channel's raw guide
        // list.
        val program = if (model.gFocus == IptvGuideFocus.Cells) {
            guideSelected(model)
        } else {
            iptvAt(now, model.guide[channel.id])
        }
        val live = model.liveById[channel.id]
        // If no group row has the current key, the label comes from iptvKeyLabel instead.
        val groupLabel = model.groupRows.firstOrNull { it.key == model.gGroup }?.label
            ?: iptvKeyLabel(model.gGroup)
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${iptvNumLabel(channel.num)}  ${channel.display}",
                Modifier.weight(1f),
                style = IptvType.control.copy(color = IptvColors.secondary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                groupLabel,
                Modifier.padding(start = 16.dp).widthIn(max = 260.dp),
                style = IptvType.control.copy(
                    color = IptvColors.primary, fontWeight = FontWeight.SemiBold,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (channel.id in model.favourites) {
                Icon(Icons.Filled.Star, "Favourite",
                    Modifier.padding(start = 8.dp).size(20.dp),
                    tint = IptvColors.focus)
            }
        }
        val loading = model.gLoading
        val window = model.gWindows[model.gStart]
        // True while a load runs and the window cached for gStart doesn't list this channel yet;
        // once the channel is in the window, a missing programme reads as no data instead of
        // loading.
        val windowLoading = loading && window?.ids?.contains(channel.id) != true
        // Title fallback order: the chosen programme, then the live title through
        // iptvStripSchedule, then a loading message or "No information".
        Text(
            program?.title
                ?: if (live != null) iptvStripSchedule(live.title)
                else if (windowLoading) "Loading programme times…" else "No information",
            Modifier.padding(top = 6.dp),
            style = IptvType.guideDetail.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (program != null) {
            // Times use realStart rather than start, which iptvGuideResolve may have moved forward
            // to trim an overlap.
            val s = program.realStart
            val e = program.end
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${iptvHm(s)} – ${iptvHm(e)}",
                    style = IptvType.control.copy(color = IptvColors.primary),
                    maxLines = 1,
                )
                // Half-open test: a programme ending exactly at now is not on now.
                val onNow = s <= now && e > now
                val prog = if (onNow) iptvProgress(s, e, now) else null
                if (prog != null) {
                    Box(
                        Modifier.padding(horizontal = 12.dp).size(width = 80.dp, height = 4.dp)
                            .clip(RoundedCornerShape(2.dp)).background(IptvColors.divider),
                    ) {
                        // The inner bar's width is prog times the 80dp track.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(prog)
                            .background(IptvColors.primary))
                    }
                    Text(
                        "${iptvMinutesLeft(e, now)} min left",
                        style = IptvType.control.copy(color = IptvColors.secondary),
                        maxLines = 1,
                    )
                } else {
                    // Date takes milliseconds, hence the ×1000 on the seconds value.
                    val day = dayFmt.format(Date(s * 1000))
                    // Example: s=3600, e=9000 gives 90 min; the maxOf keeps a reversed pair from
                    // showing a negative length.
                    val dur = maxOf(0L, (e - s) / 60)
                    Text("  ·  $day  ·  $dur min",
                        style = IptvType.control.copy(color = IptvColors.secondary),
                        maxLines = 1)
                }
            }
            program.desc?.let {
                Text(it, Modifier.padding(top = 8.dp),
                    style = IptvType.secondary.copy(fontSize = 17.sp, lineHeight = 22.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3)
            }
        } else if (!windowLoading) {
            // Label focus means OK tunes the channel itself, so the shorter prompt is used there.
            Text(
                if (model.gFocus == IptvGuideFocus.Label)
                    "Press OK to watch live."
                else "Programme times aren't listed for this channel. You can still watch live.",
                Modifier.padding(top = 4.dp),
                style = IptvType.control.copy(color = IptvColors.secondary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * Returns the guide's horizontal offset, animated between 0 and SIDE_W over 220ms, or jumping
 * straight to the target when reduced motion is on.
 */
@Composable
fun iptvGuideShift(shown: Boolean): Dp {
    val reduced = iptvReducedMotion()
    val p by animateDpAsState(
        targetValue = if (shown) SIDE_W else 0.dp,
        animationSpec = if (reduced) SnapSpec() else tween(220),
        label = "iptvGuideShift",
    )
    return p
}

/**
 * Whole guide screen: a stage shifted by the side-menu offset, holding the preview frame, detail,
 * clock, ruler, rows or the empty-group message, and key hints, with the sidebar drawn on top.
 */
@Composable
fun IptvGuide(model: IptvModel) {
    // All parts read one clock value, so the ruler dot, row now-line and cell colours agree in a
    // given composition.
    val now = model.clock
    val channels = model.guideChannels
    val current = channels.getOrNull(model.gRow)
    val shift = iptvGuideShift(model.gSide)
    Box(Modifier.fillMaxSize().clipToBounds()) {
        // Opaque stage around the inset video hole, shifted with the
        // rest of the guide when the side menu opens.
        Box(
            Modifier.fillMaxSize().offset(x = shift, y = 0.dp),
        ) {
            // Four strips cover the 960×540 stage except the preview: above it, left of it, right
            // of it (x=312, 648dp wide) and below it, so video behind the guide shows only through
            // the hole.
            Box(Modifier.size(width = 960.dp, height = IPTV_PREVIEW_Y)
                .background(IptvColors.background))
            Box(Modifier.offset(x = 0.dp, y = IPTV_PREVIEW_Y)
                .size(width = IPTV_PREVIEW_X, height = IPTV_PREVIEW_H)
                .background(IptvColors.background))
            Box(Modifier.offset(x = IPTV_PREVIEW_X + IPTV_PREVIEW_W, y = IPTV_PREVIEW_Y)
                .size(width = 960.dp - IPTV_PREVIEW_X - IPTV_PREVIEW_W, height = IPTV_PREVIEW_H)
                .background(IptvColors.background))
            Box(Modifier.offset(x = 0.dp, y = IPTV_PREVIEW_Y + IPTV_PREVIEW_H)
                .size(width = 960.dp, height = 540.dp - IPTV_PREVIEW_Y - IPTV_PREVIEW_H)
                .background(IptvColors.background))
            // Later children draw on top, so the caption and detail sit over the stage strips.
            PreviewCaption(model, current)
            GuideDetail(model, current, now)
            val day = dateFmt.format(Date(now * 1000))
            Text("$day, ${iptvHm(now)}",
                Modifier.offset(x = 32.dp, y = 192.dp).width(220.dp),
                style = IptvType.control.copy(color = IptvColors.focus, fontWeight = FontWeight.SemiBold),
                maxLines = 1)
            GuideRuler(model, now)
            if (channels.isNotEmpty()) {
                // At most seven rows from gTop; the loop stops early when the list runs out.
                for (i in 0 until 7) {
                    val idx = model.gTop + i
                    val ch = channels.getOrNull(idx) ?: break
                    // Keying by channel id keeps each row's state tied to its channel when
                    // scrolling changes which index it sits at.
                    key(ch.id) {
                        GuideRow(
                            model, ch,
                            idx,
                            Modifier.offset(x = 32.dp, y = rowsTop + (i * 39).dp),
                            now,
                        )
                    }
                }
                // Track height 273dp equals seven rows of 39dp.
                IptvScrollBar(Modifier.offset(x = 932.dp, y = rowsTop),
                    273.dp, model.gTop, 7, channels.size)
            } else {
                Column(Modifier.offset(x = 32.dp, y = 250.dp).size(width = 896.dp, height = 120.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        when {
                            // While Live TV is still being built a progress message shows and no
                            // button is offered.
                            model.gGroup == "Live TV" && model.liveTvPending ->
                                "Finding popular channels…"
                            model.allCategoriesHidden -> "No groups are shown."
                            else -> "No channels in this group."
                        },
                        style = IptvType.channel)
                    if (!(model.gGroup == "Live TV" && model.liveTvPending)) {
                        GuideButton(
                            if (model.allCategoriesHidden) "Choose groups" else "All channels",
                            model.gFocus == IptvGuideFocus.Retry && !model.gSide,
                            Modifier.padding(top = 16.dp).size(width = 240.dp, height = 44.dp),
                            true)
                    }
                }
            }
            // Key hints are hidden while the side menu is open.
            if (!model.gSide) {
                IptvKeyHints(
                    listOf("OK" to "Watch", "◄ ►" to "Earlier / later",
                        "◄ on a name" to "Menu", "HOLD OK" to "Favourite & more",
                        "BACK" to "Close"),
                    modifier = Modifier.offset(x = 32.dp, y = 508.dp),
                )
            }
        }
        // The sidebar stays composed while shift is above zero, so it can slide out after gSide
        // turns false.
        if (model.gSide || shift > 0.dp) GuideSidebar(model, shift)
    }
}

/**
 * Overlay on the preview: a placeholder card when nothing is playing, otherwise a status or hint
 * band at the preview's bottom edge.
 */
@Composable
fun PreviewCaption(model: IptvModel, channel: IptvChannel?) {
    // The card fills the whole preview rectangle, then the function returns before any status
    // logic.
    if (model.current == null) {
        Box(Modifier.offset(x = IPTV_PREVIEW_X, y = IPTV_PREVIEW_Y)
                .size(width = IPTV_PREVIEW_W, height = IPTV_PREVIEW_H)
                .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel)),
            contentAlignment = Alignment.Center) {
            Text("Choose a channel to watch",
                Modifier.padding(12.dp),
                style = IptvType.control.copy(color = IptvColors.secondary, textAlign = TextAlign.Center))
        }
        return
    }
    val tuning = model.guideTunePendingState
    // Priority: play error, then a reconnect attempt, then a pending guide tune, then a player not
    // yet ready; null when playback is running.
    val error: String? = when {
        model.playError != null ->
            "Can't play: ${model.current?.display ?: ""}"
        model.main.attempt > 0 ->
            "Reconnecting…"
        tuning != null -> "Opening… ${tuning.display}"
        !model.main.playerReady ->
            "Opening… ${model.current?.display ?: ""}"
        else -> null
    }
    // Hint when OK on the focused row would go full screen.
    val showHint = tuning == null &&
        model.playError == null && channel?.id == model.current?.id &&
        (model.gFocus == IptvGuideFocus.Cells || model.gFocus == IptvGuideFocus.Label) &&
        !model.gSide
    // Nothing drawn when there is neither a status nor the full-screen hint.
    if (error == null && !showHint) return
    val bottom = IPTV_PREVIEW_Y + IPTV_PREVIEW_H
    // A 56dp gradient band, clipped to the panel's bottom corners, darkens the video under the
    // text.
    Box(Modifier.offset(x = IPTV_PREVIEW_X, y = bottom - 56.dp)
        .size(width = IPTV_PREVIEW_W, height = 56.dp)
        .clip(RoundedCornerShape(bottomStart = IptvRadius.panel, bottomEnd = IptvRadius.panel))
        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))))
    // Text starts 10dp inside the preview and 10dp below the band's top, with 10dp side margins.
    Column(
        Modifier.offset(x = IPTV_PREVIEW_X + 10.dp, y = bottom - 46.dp)
            .width(IPTV_PREVIEW_W - 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        if (showHint) {
            Text("OK again: full screen",
                style = IptvType.secondary.copy(
                    color = IptvColors.primary, fontSize = 14.sp, lineHeight = 16.sp),
                maxLines = 1)
        }
        if (error != null) {
            Text(error, style = IptvType.control.copy(
                color = if (model.playError != null) IptvColors.errorText else IptvColors.primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1)
        }
    }
}

/**
 * Time ruler above the rows, 672dp wide, which is iptvGuideDp(7200): 120 minutes at 5.6dp each.
 */
@Composable
fun GuideRuler(model: IptvModel, now: Long) {
    val start = model.gStart
    // On a load error the ruler is replaced by a message and a Retry button, and neither labels
    // nor the now dot are drawn.
    if (model.gError) {
        Row(Modifier.offset(x = timeLeft, y = 188.dp).size(width = 672.dp, height = 32.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Couldn't update programme times.", Modifier.weight(1f),
                style = IptvType.control.copy(color = IptvColors.errorText),
                maxLines = 1)
            GuideButton("Retry", model.gFocus == IptvGuideFocus.Retry,
                Modifier.size(width = 96.dp, height = 32.dp), true)
        }
        return
    }
    Box(Modifier.offset(x = timeLeft, y = 190.dp).size(width = 672.dp, height = 30.dp)
        .clipToBounds(), contentAlignment = Alignment.TopStart) {
        Box(Modifier.offset(x = 0.dp, y = 29.dp).size(width = 672.dp, height = 1.dp)
            .background(IptvColors.divider))
        // First half-hour mark at or after the window start.
        var t = start + (-start).mod(1800L)
        // Example: start=7500 gives (−7500) mod 1800 = 1500, so labels fall at 9000, 10800, 12600
        // and 14400, the last one just inside start+7200=14700.
        while (t < start + 7200L) {
            val x = iptvGuideDp(t - start)
            Text(iptvHm(t), Modifier.offset(x = (x + 4f).dp, y = 2.dp),
                style = IptvType.control.copy(color = IptvColors.secondary),
                softWrap = false,
                maxLines = 1)
            t += 1800L
        }
        // The dot shows only when now lies in the window; x−4 centres the 8dp dot on the time.
        if (now >= start && now < start + 7200L) {
            val x = iptvGuideDp(now - start)
            Box(Modifier.offset(x = (x - 4f).dp, y = 25.dp).size(8.dp).clip(RoundedCornerShape(4.dp))
                .background(IptvColors.focus))
        }
    }
}

/**
 * One channel row: a 224dp label with number, name and playing marker, then the clipped programme
 * cells, any placeholder and a now line.
 */
@Composable
fun GuideRow(model: IptvModel, channel: IptvChannel, rowIdx: Int, modifier: Modifier, now: Long) {
    val start = model.gStart
    val cur = model.gCursor
    // Nothing in the grid shows focus while the side menu is open.
    val rowActive = rowIdx == model.gRow && !model.gSide
    val labelFocused = rowActive && model.gFocus == IptvGuideFocus.Label
    val cellsFocused = rowActive && model.gFocus == IptvGuideFocus.Cells
    // True for the channel that is currently tuned, not for a programme airing now.
    val onNow = channel.id == model.current?.id
    Box(modifier.size(width = 896.dp, height = 39.dp), contentAlignment = Alignment.TopStart) {
        val labelBg = if (labelFocused) focusedBg else Color.Transparent
        Row(
            Modifier.size(width = 224.dp, height = 37.dp)
                .background(labelBg, RoundedCornerShape(IptvRadius.badge)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val nameColour = when {
                labelFocused -> focusedText
                onNow -> IptvColors.focus
                else -> IptvColors.primary
            }
            Text(iptvNumLabel(channel.num),
                Modifier.width(44.dp),
                style = IptvType.control.copy(
                    color = if (labelFocused) focusedText else if (onNow) IptvColors.focus else IptvColors.secondary,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum"),
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1)
            Text(channel.display, Modifier.padding(start = 12.dp).weight(1f),
                style = IptvType.control.copy(
                    color = nameColour, fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (onNow) {
                // Marker for the channel that is playing.
                Canvas(Modifier.padding(start = 4.dp, end = 8.dp).size(width = 10.dp, height = 12.dp)
                    .semantics { contentDescription = "Now playing" }) {
                    val colour = if (labelFocused) focusedText else IptvColors.focus
                    // Three bars, each a fifth of the width, at x 0, 2·bar and 4·bar with heights
                    // of one third, two thirds and the full height; on 10dp that is 2dp bars at 0,
                    // 4 and 8.
                    val bar = size.width / 5f
                    for (n in 0 until 3) {
                        val h = size.height * (n + 1) / 3f
                        drawRect(colour, Offset(n * 2 * bar, size.height - h), Size(bar, h))
                    }
                }
            }
        }
        // Programmes cut to the two-hour window, flagged where they run past it.
        val list = guideProgrammes(model, channel.id)
        // Cells and selection both index this resolved list, not the raw guide data.
        val resolved = iptvGuideResolve(list)
        val winEnd = start + 7200L
        // Example: start=7200 (winEnd 14400) and a programme 6000–9000 gives a cell 7200–9000 with
        // clipLeft set, shown with a ‹ mark.
        val window = resolved
            .filter { it.end > start && it.start < winEnd }
            .map { IptvGuideCell(it, maxOf(it.start, start), minOf(it.end, winEnd),
                (it.start < start), (it.end > winEnd)) }
        // −1 when cells aren't focused or the cursor falls in a gap between programmes.
        val sel = if (cellsFocused) iptvGuideSelect(cur, resolved) else -1
        Box(Modifier.offset(x = 224.dp, y = 0.dp).size(width = 672.dp, height = 39.dp)
            .clipToBounds(), contentAlignment = Alignment.TopStart) {
            // For a row with no programmes the dim "No information" bar shows, except when the
            // cells are focused, where the focused placeholder below replaces it, since sel stays
            // −1 on an empty list.
            val unknown = resolved.isEmpty() && (!cellsFocused || sel >= 0)
            if (unknown) {
                Box(Modifier.offset(x = 1.dp, y = 0.dp).size(width = 670.dp, height = 37.dp)
                    .background(if (rowActive) rowFocusRest else IptvColors.guideFuture,
                        RoundedCornerShape(IptvRadius.badge))
                    .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart) {
                    Text("No information",
                        style = IptvType.control.copy(color = IptvColors.disabled),
                        maxLines = 1)
                }
            }
            for (rp in window) {
                val x = iptvGuideDp(rp.start - start)
                // Subtracting 2 with the +1 offset leaves a 1dp gap each side; example: a 5-minute
                // cell is 28−2=26dp, drawn but too narrow for text.
                val w = iptvGuideDp(rp.end - rp.start) - 2f
                if (w <= 0f) continue
                val selected = cellsFocused && resolved.indexOf(rp.prog) == sel
                // In the active row every cell shares rowFocusRest; elsewhere the colour marks
                // past, airing or future programmes.
                val cellBg = when {
                    rowActive -> rowFocusRest
                    rp.prog.end <= now -> IptvColors.guidePast
                    rp.prog.start <= now -> IptvColors.guideNow
                    else -> IptvColors.guideFuture
                }
                val textColour = when {
                    selected -> focusedText
                    rp.prog.end <= now -> IptvColors.secondary
                    else -> IptvColors.primary
                }
                val outerBg = if (selected) focusedBg else cellBg
                Row(
                    Modifier.offset(x = (x + 1f).dp, y = 0.dp).size(width = w.dp, height = 37.dp)
                        .background(outerBg, RoundedCornerShape(IptvRadius.badge))
                        .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cells under 32dp show colour only, with no arrows or title.
                    if (w >= 32f) {
                        if (rp.clipLeft) Text("‹", Modifier.padding(end = 4.dp),
                            style = IptvType.control.copy(color = textColour))
                        Text(rp.prog.title, Modifier.weight(1f, fill = false),
                            style = IptvType.control.copy(color = textColour, fontWeight = FontWeight.SemiBold),
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1)
                        if (rp.clipRight) Text("›", Modifier.padding(start = 4.dp),
                            style = IptvType.control.copy(color = textColour))
                    }
                }
            }
            if (cellsFocused && sel < 0) {
                // With programmes but the cursor in a gap, a 160dp placeholder sits at the cursor,
                // capped at x=512 so it ends at 672; an empty row gets a full-width one.
                val base = if (resolved.isEmpty()) 0f else iptvGuideDp(cur - start).coerceIn(0f, 512f)
                val w = if (resolved.isEmpty()) 670f else 160f
                Box(Modifier.offset(x = (base + 1f).dp, y = 0.dp).size(width = w.dp, height = 37.dp)
                    .background(focusedBg, RoundedCornerShape(IptvRadius.badge))
                    .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart) {
                    Text("No information", style = IptvType.control.copy(color = focusedText),
                        maxLines = 1)
                }
            }
            // Thin line at now, matching the ruler dot's position.
            if (now >= start && now < start + 7200L) {
                Box(Modifier.offset(x = iptvGuideDp(now - start).dp, y = 0.dp)
                    .size(width = 1.dp, height = 39.dp)
                    .background(IptvColors.focus.copy(alpha = 0.7f)))
            }
        }
    }
}

/**
 * Offset shift − SIDE_W moves the menu from fully off-screen (−SIDE_W) to 0 in step with the
 * guide's slide.
 */
@Composable
fun GuideSidebar(model: IptvModel, shift: Dp) {
    IptvSideMenu(
        shift - SIDE_W,
        2,
        if (model.gRail) model.gRailIdx else null,
        guideSideRows(model),
        model.gSideTop,
        if (!model.gRail) model.gSideIdx else null,
        model.gGroup,
        { false },
        null,
        showMenuHint = false,
        backLabel = "Close",
    )
}

/**
 * Switches the guide to group key and keeps focus on the same channel where the new group has it.
 */
fun applyGuideGroup(model: IptvModel, key: String) {
    val targetRow = model.gRow
    val rekey = key != model.gGroup
    if (rekey) {
        // Changing group drops any queued or shown preview tune.
        model.guideTunes.pending = null
        model.guideTunePendingState = null
    }
    // The pinned id is read before gGroup changes, since guideChannels is read again afterwards
    // and may then differ.
    val pinned = model.gFocusId
        ?: model.guideChannels.getOrNull(targetRow)?.id
    val targetIdx = targetRow
    model.gGroup = key
    val channels = model.guideChannels
    val anchor = if (pinned != null) {
        channels.indexOfFirst { it.id == pinned }.takeIf { it >= 0 }
    } else null
    // Stay on the same channel if the new group has it, else keep the row.
    val anchorReid = channels.map { it.id }.indexOf(pinned).takeIf { it >= 0 }
    model.focusGuideRow(anchorReid ?: targetIdx.coerceIn(0, maxOf(0, channels.size - 1)))
    // gTop is kept only when the channel was found; otherwise scrolling starts from the top before
    // iptvScrollTop fits gRow.
    model.gTop = iptvScrollTop(
        if (anchor != null) model.gTop else 0, model.gRow, 7, channels.size,
    )
    // An empty group focuses the Retry button so the "All channels" or "Choose groups" action is
    // reachable.
    model.gFocus = if (channels.isEmpty()) IptvGuideFocus.Retry else IptvGuideFocus.Cells
    model.gError = false
}

fun closeGuideSide(model: IptvModel) {
    model.gSide = false
    model.gRail = false
    // Focus returns to the channel name, or to Retry when the group is empty.
    model.gFocus = if (model.guideChannels.isEmpty()) IptvGuideFocus.Retry else IptvGuideFocus.Label
}

@Composable
fun GuideEffects(model: IptvModel) {
    val top = model.gTop
    // Effects below do work only when the guide is the visible surface and the model is ready.
    val guideSurface = model.surfaceState == IptvSurface.Guide && model.phase is IptvPhase.Ready
    val channels = model.guideChannels
    // Ids of the seven visible rows plus one above and one below.
    val visibleIds = if (guideSurface && channels.isNotEmpty()) {
        // Example: top=10 with 40 channels gives ids for indices 9 to 17; top=0 gives 0 to 7;
        // lastIndex caps e on short lists.
        val s = (top - 1).coerceAtLeast(0)
        val e = (top + 7).coerceAtMost(channels.lastIndex)
        (s..e).map { channels[it].id }
    } else emptyList()
    // Each key change cancels the running load and starts a new one, including a new window start,
    // a changed id list, a lineup change or a retry.
    LaunchedEffect(guideSurface, model.gStart, visibleIds, model.lineupGen, model.gRetry) {
        loadGuideWindow(model, visibleIds, guideSurface)
    }
    LaunchedEffect(guideSurface, model.gSide, model.gRail, model.gSideIdx) {
        syncSideGroup(model, guideSurface)
    }
    LaunchedEffect(
        guideSurface, model.gGroup, model.catalog, model.favourites,
        model.index, model.recentSnapshot,
        channels, model.gGroup == "Live TV" && model.liveTvPending,
    ) {
        // Refocuses when the group, catalogue, favourites, index, recents or channel list change,
        // or when the Live TV pending state flips.
        if (guideSurface) updateGuideFocus(model, channels, guideSurface)
    }
}

/**
 * Uses the same resolve and select steps as GuideRow, so the detail pane and highlighted cell
 * always name the same programme.
 */
fun guideSelected(model: IptvModel): IptvProgram? {
    val ch = model.guideChannels.getOrNull(model.gRow) ?: return null
    val resolved = iptvGuideResolve(guideProgrammes(model, ch.id))
    return resolved.getOrNull(iptvGuideSelect(model.gCursor, resolved))
}

fun setGuideRow(model: IptvModel, row: Int) {
    val channels = model.guideChannels
    // Ignored on an empty list; otherwise the row is focused and gTop scrolled to keep it in the
    // seven visible rows.
    if (channels.isEmpty()) return
    model.focusGuideRow(row)
    model.gTop = iptvScrollTop(
        model.gTop, model.gRow, 7, channels.size)
}

/**
 * An empty list is treated like a missing one, so callers only test for null.
 */
fun guideProgrammes(model: IptvModel, id: String): List<IptvProgram>? =
    model.guide[id]?.takeIf { it.isNotEmpty() }

/** Sorted programmes with empty ones dropped and overlaps trimmed from the front. */
fun iptvGuideResolve(list: List<IptvProgram>?): List<IptvProgram> {
    // Example: A 100–200, B 150–300, C 180–190 sorts to A, B, C; B becomes 200–300 and C, ending
    // before 300, is dropped.
    if (list.isNullOrEmpty()) return emptyList()
    val out = ArrayList<IptvProgram>(list.size)
    // End of the last kept programme; every kept start is moved up to at least this.
    var last = Long.MIN_VALUE
    for (p in list.filter { it.end > it.start }
        .sortedWith(compareBy<IptvProgram> { it.start }.thenBy { it.end })) {
        val from = maxOf(p.start, last)
        if (p.end > from) {
            // Only start is changed in the copy; blank titles get a placeholder.
            out.add(p.copy(start = from, title = p.title.ifBlank { "Untitled programme" }))
            last = p.end
        }
    }
    return out
}

/**
 * Half-open match; resolved programmes don't overlap, so at most one matches, and −1 means a gap
 * or an empty list.
 */
fun iptvGuideSelect(cursor: Long, programs: List<IptvProgram>): Int =
    programs.indexOfFirst { it.start <= cursor && it.end > cursor }

/**
 * Moves the cell cursor one programme left or right; left never moves the window and ends on the
 * channel name, while right may slide the window forward in half-hour steps.
 */
fun guideMoveH(model: IptvModel, dir: Int) {
    val top = model.gStart
    val cur = model.gCursor
    val channels = model.guideChannels
    val row = model.gRow
    val channel = channels.getOrNull(row) ?: return
    val list = guideProgrammes(model, channel.id)
    val resolved = iptvGuideResolve(list)
    val now = iptvNow()
    val sel = iptvGuideSelect(cur, resolved)
    val move = if (dir < 0) {
        // In a gap, the previous programme is the last one ending at or before the cursor.
        val prev = if (sel < 0) resolved.lastOrNull { it.end <= cur } else resolved.getOrNull(sel - 1)
        // Nothing earlier inside the window: focus goes to the channel name.
        val atEdge = if (sel >= 0) prev == null || prev.end <= top else cur <= top
        if (atEdge) {
            IptvGuideMove(cur, top, true)
        } else {
            // Example: window start 7200, previous 6000–9000 puts the cursor at 7200; with no
            // previous programme in a gap it steps back 1800 but not below the window start.
            val c = if (prev != null && prev.end > top) maxOf(prev.start, top)
            else maxOf(cur - 1800L, top)
            IptvGuideMove(c, top, false)
        }
    } else {
        // Right goes to the next programme's start, or 30 minutes on in a gap, kept between two
        // hours ago and about 26 hours ahead.
        val next = if (sel < 0) resolved.firstOrNull { it.start > cur } else resolved.getOrNull(sel + 1)
        val guideEarliest = now - 7200L
        val target = (next?.start ?: (cur + 1800L)).coerceIn(guideEarliest, now + 93599L)
        var s = top
        // Example: top=7200, target=14700: 14700 ≥ 14400 moves s to 9000, where the target fits;
        // the second loop steps back when the target is before s.
        while (target >= s + 7200L && s < now + 86400L) s += 1800L
        while (target < s && s > guideEarliest) s -= 1800L
        s = s.coerceIn(guideEarliest, now + 86400L)
        // The cursor is finally kept within the chosen window.
        IptvGuideMove(target.coerceIn(s, s + 7199L), s, false)
    }
    // At the left edge only focus changes; cursor and window stay put.
    if (move.toLabel) {
        model.gFocus = IptvGuideFocus.Label
        return
    }
    model.gCursor = move.cursor
    model.gStart = move.winStart
}

/**
 * Pages the window two hours, limited to two hours before now through 24 hours ahead; a clamp that
 * still moves the window is allowed, and only no movement gives a toast.
 */
fun guideShift(model: IptvModel, dir: Int) {
    val cursor = model.gCursor
    val ref = iptvNow()
    val start = model.gStart
    val guideEarliest = ref - 7200L
    val newStart = (dir * 7200L + start).coerceIn(
        guideEarliest, ref + 86400L).takeIf { it != start }
    if (newStart == null) {
        model.showToast(if (dir < 0) "Start of guide range" else "End of guide range")
        return
    }
    val delta = newStart - model.gStart
    model.gStart = newStart
    // Example: start 7200→14400, cursor 8000 becomes 15200, then is clamped into the new window.
    model.gCursor = (cursor + delta).coerceIn(
        guideEarliest, ref + 93599L).coerceIn(
        newStart, newStart + 7199L)
}

/**
 * OK on a row: the playing channel goes full screen, the pending channel is confirmed, any other
 * channel starts a preview.
 */
fun guideOk(model: IptvModel, channel: IptvChannel) {
    val guideTunes = model.guideTunes
    val action = when {
        channel.id == model.current?.id -> IptvGuideOkAction.Fullscreen
        channel.id == model.guideTunePendingState?.id -> IptvGuideOkAction.ConfirmPending
        else -> IptvGuideOkAction.Preview
    }
    when (action) {
        IptvGuideOkAction.Fullscreen -> watchFromGuide(model, channel)
        IptvGuideOkAction.ConfirmPending -> {
            // A queued request is tuned now before leaving the guide.
            val pending = guideTunes.pending
            if (pending != null) {
                guideTunes.pending = null
                guideTunes.tune(pending)
            }
            model.toWatching()
            model.showBanner()
        }
        IptvGuideOkAction.Preview -> {
            val request = IptvModel.GuideTuneRequest(channel, model.gGroup)
            // While tuning is cooling down the request is only queued; the shown pending channel
            // is copied from guideTunes.pending after either branch.
            if (guideTunes.cooling) {
                guideTunes.pending = request
            } else {
                guideTunes.start(request)
            }
            model.guideTunePendingState = guideTunes.pending?.channel
        }
    }
}

/**
 * Clears any pending preview, then either keeps the playing channel and commits the guide's group,
 * or switches to watching before tuning the new one.
 */
fun watchFromGuide(model: IptvModel, ch: IptvChannel) {
    model.guideTunes.pending = null
    model.guideTunePendingState = null
    if (ch.id == model.current?.id) {
        model.commitGroup(model.gGroup)
        model.toWatching()
        model.showBanner()
        return
    }
    model.toWatching()
    model.tune(ch, group = model.gGroup)
    model.showBanner()
}

fun okGuideSide(model: IptvModel) {
    // Rail entries are matched by their text; any other entry just returns to the group list.
    if (model.gRail) {
        when (IPTV_RAIL[model.gRailIdx]) {
            "Channels" -> {
                model.gSide = false; model.gRail = false
                model.openBrowserOnCurrent()
            }
            "Sports" -> { model.gSide = false; model.gRail = false; model.openSports() }
            "Search" -> { model.gSide = false; model.gRail = false; model.openSearch() }
            "Settings" -> { model.gSide = false; model.gRail = false; model.openSettings() }
            else -> model.gRail = false
        }
        return
    }
    val rows = guideSideRows(model)
    val pick = rows.getOrNull(model.gSideIdx)
    // A group is applied only when it differs from the current one.
    if (pick != null && pick.key != model.gGroup) applyGuideGroup(model, pick.key)
    closeGuideSide(model)
    // Overrides the Label focus set by closeGuideSide so a chosen group lands on the cells.
    if (model.guideChannels.isNotEmpty()) model.gFocus = IptvGuideFocus.Cells
}

/**
 * Remote key handling for the guide; values are read once up front and compared or updated against
 * those snapshots.
 */
fun keyGuide(model: IptvModel, e: KeyEvent, key: Key) {
    val start = model.gStart
    val cursor = model.gCursor
    val row = model.gRow
    val sideIdx = model.gSideIdx
    val top = model.gSideTop
    // While the side menu is open every key is handled here and the grid gets none.
    if (model.gSide) {
        if (model.gRail) when {
            key == Key.DirectionUp || key == Key.DirectionDown ->
                model.gRailIdx = menuStep(model.gRailIdx, IPTV_RAIL.size, key == Key.DirectionUp, false)
            key == Key.DirectionRight -> model.gRail = false
        } else {
            val rows = guideSideRows(model)
            when {
                key == Key.DirectionUp || key == Key.DirectionDown -> {
                    // A step of 0 skips this event.
                    val step = model.heldStep(e)
                    if (step > 0 && rows.isNotEmpty()) {
                        model.gSideIdx = (sideIdx + if (key == Key.DirectionUp) -step else step)
                            .coerceIn(0, rows.lastIndex)
                        // The side list shows ten rows at a time.
                        model.gSideTop =
                            iptvScrollTop(top, model.gSideIdx, 10, rows.size)
                    }
                }
                key == Key.ChannelUp || key == Key.PageUp ||
                key == Key.ChannelDown || key == Key.PageDown -> {
                    if (rows.isNotEmpty()) {
                        val step = model.heldStep(e)
                        if (step > 0) {
                            val (i, t) = iptvPageMove(sideIdx, top,
                                if (key == Key.ChannelDown || key == Key.PageDown) 1 else -1,
                                10, rows.size)
                            model.gSideIdx = i; model.gSideTop = t
                        }
                    }
                }
                key == Key.DirectionLeft -> model.gRail = true
                // Right works as OK on the highlighted group.
                key == Key.DirectionRight -> okGuideSide(model)
            }
        }
        return
    }
    val channels = model.guideChannels
    when {
        key == Key.Guide -> {
            // Guide key returns the window to now, with the cursor on now.
            model.gStart = iptvGuideFloor(iptvNow())
            model.gCursor = iptvNow()
        }
        key == Key.MediaFastForward || key == Key.MediaRewind -> {
            // Same two-hour paging as guideShift, taken only with Cells or Label focus.
            if (model.gFocus != IptvGuideFocus.Cells && model.gFocus != IptvGuideFocus.Label) return
            val delta = if (key == Key.MediaFastForward) 7200L else -7200L
            val c = cursor
            val ref = iptvNow()
            val guideEarliest = ref - 7200L
            val s = (start + delta).coerceIn(guideEarliest, ref + 86400L)
            val c2 = (s - start + c).coerceIn(guideEarliest, ref + 93599L).coerceIn(
                s, s + 7199L)
            if (s == model.gStart) {
                model.showToast(if (delta < 0) "Start of guide range" else "End of guide range")
                return
            }
            model.gCursor = c2; model.gStart = s
        }
        key == Key.ChannelUp || key == Key.PageUp || key == Key.ChannelDown || key == Key.PageDown -> {
            if ((model.gFocus == IptvGuideFocus.Cells || model.gFocus == IptvGuideFocus.Label) &&
                channels.isNotEmpty()) {
                val step = model.heldStep(e)
                if (step > 0) {
                    val (i, t) = iptvPageMove(row, model.gTop,
                        if (key == Key.ChannelDown || key == Key.PageDown) 1 else -1,
                        7, channels.size)
                    // Pages by seven rows, the number shown.
                    model.focusGuideRow(i); model.gTop = t
                }
            }
        }
        key == Key.LastChannel || key == Key.MediaPlay || key == Key.MediaPause ||
        key == Key.MediaPlayPause || key == Key.MediaStop -> { /* consumed without action */ }
        key == Key.Info -> {
            if ((model.gFocus == IptvGuideFocus.Cells || model.gFocus == IptvGuideFocus.Label)) {
                val ch = channels.getOrNull(row)
                if (ch != null) {
                    // Info shows the highlighted programme in Cells focus, or what airs now for
                    // the channel name.
                    val np = if (model.gFocus == IptvGuideFocus.Cells)
                        guideSelected(model) else
                        iptvAt(model.clock, model.guide[ch.id])
                    openDetails(model, ch, np, false)
                }
            }
        }
        else -> when (model.gFocus) {
            IptvGuideFocus.Cells, IptvGuideFocus.Label -> when {
                key == Key.DirectionUp -> {
                    val step = model.heldStep(e)
                    if (row == 0) {
                        // The top row wraps to the last only on the first press, so holding Up
                        // stops at the top.
                        if (e.nativeKeyEvent.repeatCount == 0) setGuideRow(model, channels.lastIndex)
                    } else if (step > 0) setGuideRow(model, row - step)
                }
                key == Key.DirectionDown -> {
                    val step = model.heldStep(e)
                    if (row == channels.lastIndex) {
                        // Same wrap from the last row to the first, again only on the first press.
                        if (e.nativeKeyEvent.repeatCount == 0) setGuideRow(model, 0)
                    } else if (step > 0) setGuideRow(model, row + step)
                }
                key == Key.DirectionLeft -> {
                    if (model.gFocus == IptvGuideFocus.Label) {
                        openGuideSide(model)
                    } else {
                        guideMoveH(model, -1)
                    }
                }
                key == Key.DirectionRight -> {
                    if (model.gFocus == IptvGuideFocus.Label) {
                        model.gFocus = IptvGuideFocus.Cells
                    } else {
                        guideMoveH(model, 1)
                    }
                }
            }
            IptvGuideFocus.Tools -> when {
                // Tool index is kept between 0 and 3.
                key == Key.DirectionLeft -> model.gTool =
                    maxOf(0, model.gTool - 1)
                key == Key.DirectionRight -> model.gTool =
                    minOf(3, model.gTool + 1)
                key == Key.DirectionDown ->
                    model.gFocus = if (!model.gError && channels.isNotEmpty())
                        IptvGuideFocus.Cells else IptvGuideFocus.Retry
            }
            IptvGuideFocus.Retry -> when {
                key == Key.DirectionLeft ->
                    openGuideSide(model)
                // Down leaves Retry only when there are channels to land on.
                key == Key.DirectionDown && channels.isNotEmpty() ->
                    model.gFocus = IptvGuideFocus.Cells
            }
        }
    }
}

fun openGuideSide(model: IptvModel) {
    val rows = guideSideRows(model)
    val at = rows.indexOfFirst { it.key == model.gGroup }
    // If the current group has no row, its country folder row is chosen, or row 0 when none
    // matches.
    val io = if (at < 0) maxOf(0, rows.indexOfFirst {
        it.key == "\u0000country:" + iptvGroupCountryCached(model.gGroup)
    }) else at
    model.gSideIdx = io
    val newSt = iptvScrollTop(0, model.gSideIdx, 10, rows.size)
    model.gSideTop = newSt
    // The rail always reopens at entry 2 and the group list gets focus.
    model.gRail = false; model.gRailIdx = 2
    model.gSide = true
}

/**
 * Top-level groups, with countries collapsed to one row each.
 */
fun guideSideRows(model: IptvModel): List<IptvGroupRow> {
    val top = model.groupRows
    // Keeps top-level rows, dropping indented ones and the hidden-groups row.
    val meta = top.filter { !it.indent && it.key != "\u0000hidden" }
    val folded = model.countryFolders.map { (country, gs) ->
        val total = gs.sumOf { model.catalog?.byGroup?.get(it)?.size ?: 0 }
        // A folder with one group shows that group directly; larger folders become one country row
        // with a prefixed key, which openGuideSide also matches.
        if (gs.size == 1) IptvGroupRow(key = gs[0], label = gs[0], count = total) else
            IptvGroupRow(key = "\u0000country:" + country, label = country, count = total)
    }
    return meta + folded
}
