/*
 * Draws the Multiview channel picker as a Compose overlay: a full-screen scrim, then a panel at a
 * fixed position with a title, a stream-usage line, a Search button and a body chosen by
 * picker.sub. The composables take focus, indices, scroll tops and queries from IptvMvPicker and
 * its keyboards instead of keeping their own state, so navigation elsewhere changes that state and
 * recomposition redraws the panel. Every list shows a window of at most six 56 dp rows starting
 * from a top index. MvPickRow draws channel rows for both the channel column and the search
 * results. Search results are refreshed from a LaunchedEffect.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.melnerix.tv.OdFocus.iptvFocus

val GROUP_KEYS = listOf("Live Sports", "Favourites", "Recent", "Live TV", "All channels")

/** The Multiview channel picker: a dimmed scrim and a panel holding the group and channel
 *  columns, the search sheet or the group finder. */
@Composable
fun MvPickerLayer(multiview: IptvMultiview, picker: IptvMvPicker) {
    val model = multiview.m
    val query = picker.searchKb.query
    // The effect is keyed on the query, the catalog and the guide version, so runSearch restarts
    // when any of them changes. A reloaded catalog or updated guide then refreshes the results
    // even if the query stays the same.
    LaunchedEffect(query, model.catalog, model.guideVersion) {
        picker.runSearch(query)
    }

    // Drawn before the panel so the panel sits on top while everything behind it is dimmed.
    Box(Modifier.fillMaxSize().background(IptvColors.scrim))
    // The picker panel.
    Box(
        Modifier.offset(448.dp, 27.dp)
            .size(480.dp, 486.dp)
            .background(IptvColors.panel, RoundedCornerShape(IptvRadius.panel))
            .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel)),
    ) {
        Column(Modifier.offset(16.dp, 16.dp).size(340.dp, 54.dp)) {
            // A non-null target is the slot being replaced; its index in slots picks the letter.
            // For example, index 2 gives "Replace pane C". If the target is missing from slots,
            // indexOf returns -1, which coerceAtLeast raises to 0, so the title shows "A" instead
            // of indexing the string at -1.
            Text(
                picker.target?.let { "Replace pane ${"ABCD"[picker.mv.st.slots.indexOf(it).coerceAtLeast(0)]}" }
                    ?: "Add channel",
                maxLines = 1,
                style = IptvType.guideDetail,
            )
            val openCount = multiview.openCount
            val knownMax = multiview.knownMax
            val active = multiview.conn?.active
            Text(
                "$openCount on this TV · " + when {
                    multiview.ignoringLimit -> "Plan limit ignored (test)"
                    knownMax != null && active != null ->
                        "$active of $knownMax plan streams in use"
                    knownMax != null -> "Plan allows $knownMax streams · usage unavailable"
                    else -> "Plan stream limit unknown"
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IptvType.secondary,
            )
        }
        // Focused only when no sub-sheet is open, so the button does not show focus while the
        // search or find sheet fills the body.
        val searchFocused = picker.sub == MvPickSub.None && picker.focus == MvPickFocus.Search
        Box(
            Modifier.offset(356.dp, 24.dp).size(108.dp, 40.dp)
                .iptvFocus(
                    focused = searchFocused,
                    shape = RoundedCornerShape(IptvRadius.button),
                    fill = IptvColors.raised,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Search",
                maxLines = 1,
                style = IptvType.control.copy(color = if (searchFocused) IptvColors.onFocus else IptvColors.primary),
            )
        }

        // None shows both columns. Search shows the keyboard sheet. Find and FindGroup share one
        // find sheet.
        when (picker.sub) {
            MvPickSub.None -> {
                MvGroupColumn(picker)
                MvChannelColumn(multiview, picker)
            }
            MvPickSub.Search -> MvSearchSheet(multiview, picker)
            MvPickSub.Find, MvPickSub.FindGroup -> MvFindSheet(picker)
        }

        Text(
            "OK selects · Back cancels",
            Modifier.offset(16.dp, 438.dp).size(448.dp, 32.dp),
            maxLines = 1,
            style = IptvType.control.copy(color = IptvColors.secondary),
        )
        // Digits typed so far for direct channel entry.
        if (picker.numBuf.isNotEmpty()) Box(
            Modifier.offset(96.dp, 8.dp).size(250.dp, 36.dp)
                .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button)),
            contentAlignment = Alignment.Center,
        ) { Text("Channel ${picker.numBuf}", maxLines = 1, style = IptvType.control) }
    }
}

/**
 * One 42 dp row per group. The focus ring follows groupIdx only while the Groups column has focus,
 * but the fill marks the row whose key equals groupKey, so the current group stays marked while
 * focus is in another column.
 */
@Composable
fun MvGroupColumn(picker: IptvMvPicker) {
    Column(Modifier.offset(16.dp, 88.dp).width(144.dp)) {
        picker.groups.forEachIndexed { i, (key, label) ->
            val selected = picker.focus == MvPickFocus.Groups && picker.groupIdx == i
            Box(
                Modifier.width(144.dp).height(42.dp)
                    .iptvFocus(
                        focused = selected,
                        fill = if (picker.groupKey == key) IptvColors.selectedGroup else Color.Transparent,
                    )
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = IptvType.control.copy(color = if (selected) IptvColors.onFocus else IptvColors.primary),
                )
            }
        }
    }
}

@Composable
fun MvChannelColumn(multiview: IptvMultiview, picker: IptvMvPicker) {
    val model = multiview.m
    val chans = picker.chans
    val empty = picker.empty()
    Box(Modifier.offset(172.dp, 88.dp).size(292.dp, 336.dp)) {
        // Drawn at the top-left of the same box as the rows.
        picker.foundLabel?.let {
            Text(it, overflow = TextOverflow.Ellipsis, maxLines = 1, style = IptvType.secondary)
        }
        // When picker.empty() returns null, a scrolled window of channels is shown; otherwise its
        // header and action rows replace the list.
        if (empty == null) {
            // Rows run from chanTop, and getOrNull stops the loop at the end of the list. For
            // example, chanTop 10 with 14 channels draws indices 10 to 13. Six rows of 56 dp fill
            // the 336 dp box.
            for (n in 0 until 6) {
                val idx = picker.chanTop + n
                val c = chans.getOrNull(idx) ?: break
                // Keying by channel id ties each row's composition to its channel, so scrolling
                // moves row state with the channel rather than the screen position.
                key(c.id) {
                    MvPickRow(
                        model,
                        picker,
                        c,
                        selected = picker.focus == MvPickFocus.Channels && idx == picker.chanIdx,
                        modifier = Modifier.offset(0.dp, (n * 56).dp),
                    )
                }
            }
        } else {
            // Empty or gated state: a header and its action rows.
            Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.Top) {
                Text(empty.header, overflow = TextOverflow.Ellipsis, maxLines = 4, style = IptvType.control)
                // An action row is focused when the Channels column has focus and emptyIdx equals
                // its index; the same test sets the text colour.
                empty.lines.forEachIndexed { j, line ->
                    Box(
                        Modifier.padding(top = 12.dp).width(240.dp).height(44.dp)
                            .iptvFocus(
                                focused = picker.focus == MvPickFocus.Channels && picker.emptyIdx == j,
                                shape = RoundedCornerShape(IptvRadius.button),
                                fill = IptvColors.raised,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            line.label,
                            maxLines = 1,
                            style = IptvType.control.copy(
                                color = if (picker.focus == MvPickFocus.Channels && picker.emptyIdx == j) IptvColors.onFocus
                                else IptvColors.primary,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/** One channel row: number, logo, title and a caption with the pane badge, the live event
 *  or the current programme. */
@Composable
fun MvPickRow(
    model: IptvModel,
    picker: IptvMvPicker,
    channel: IptvChannel,
    selected: Boolean,
    modifier: Modifier,
    rowWidth: Int = 292,
) {
    val now = model.clock
    val event = model.liveById[channel.id]
    val programme = iptvAt(now, model.guide[channel.id])
    // A sports event's title, with its schedule text removed, is preferred; a blank result or no
    // event falls back to the channel's display name.
    val title = event?.let { iptvStripSchedule(it.title).ifBlank { channel.display } } ?: channel.display
    // An event takes priority over the guide. A live one shows "LIVE · sport", an upcoming one its
    // start label and sport. Otherwise the caption is the title of the programme iptvAt returns
    // for the clock time, and a blank title becomes null.
    val caption = when {
        event != null -> if (event.live) "LIVE · ${event.sport}" else iptvStartsLabel(event.start, now) + " · ${event.sport}"
        programme != null -> programme.title.ifBlank { null }
        else -> null
    }
    // The pane, if any, that already shows this channel.
    val mv = picker.mv
    // indexOfFirst gives -1 when no pane shows this channel, which leaves badge null.
    val inPane = mv.st.slots.indexOfFirst { mv.channelIdOf(it) == channel.id }
    val badge = if (inPane >= 0) "ABCD"[inPane] else null
    // Badge and caption are joined, and the result is null when both are absent. For example, pane
    // index 1 and a live Football event give "Pane B · LIVE · Football".
    val meta = listOfNotNull(badge?.let { "Pane $it" }, caption).joinToString(" · ").ifBlank { null }
    Box(modifier.size(rowWidth.dp, 56.dp).iptvFocus(selected)) {
        Text(
            iptvNumLabel(channel.num),
            Modifier.offset(8.dp, 18.dp).width(48.dp),
            textAlign = TextAlign.End,
            softWrap = false,
            maxLines = 1,
            style = IptvType.secondary.copy(color = if (selected) IptvColors.onFocus else IptvColors.secondary),
        )
        // The logo is flagged whenever the channel has an event, upcoming ones included.
        IptvLogo(channel.logo, live = event != null, modifier = Modifier.offset(60.dp, 16.dp).size(24.dp))
        val textColor = if (selected) IptvColors.onFocus else IptvColors.primary
        // With meta, the title and meta are stacked at 4 dp and 30 dp; without it, the title alone
        // sits at 16 dp. Text width is the row width minus 100 dp, which leaves room for the
        // number and logo to the left of x=92.
        if (meta != null) {
            Text(
                title,
                Modifier.offset(92.dp, 4.dp).width(rowWidth.dp - 100.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IptvType.control.copy(color = textColor),
            )
            Text(
                meta,
                Modifier.offset(92.dp, 30.dp).width(rowWidth.dp - 100.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IptvType.secondary.copy(
                    color = when {
                        // Selection colour wins over the pane highlight, which wins over the plain
                        // secondary colour.
                        selected -> IptvColors.onFocus
                        badge != null -> IptvColors.focus // a pane holds it
                        else -> IptvColors.secondary
                    },
                ),
            )
        } else {
            Text(
                title,
                Modifier.offset(92.dp, 16.dp).width(rowWidth.dp - 100.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IptvType.control.copy(color = textColor),
            )
        }
    }
}

@Composable
fun MvSearchSheet(multiview: IptvMultiview, picker: IptvMvPicker) {
    val searchKb = picker.searchKb
    Box(Modifier.offset(16.dp, 78.dp).size(448.dp, 40.dp)
        .background(IptvColors.card, RoundedCornerShape(IptvRadius.button)).padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // An empty query shows a placeholder; otherwise a bar glyph is appended to the query.
        if (searchKb.query.isEmpty()) Text("Channel, event or what's on", maxLines = 1, style = IptvType.control.copy(color = IptvColors.disabled))
        else Text(searchKb.query + "▏", overflow = TextOverflow.Clip, maxLines = 1, style = IptvType.control)
    }
    IptvKeyboard(searchKb, true, Modifier.offset(16.dp, 126.dp))
    // "No matches." appears only for a non-blank query, so an empty query shows a blank list. Rows
    // are 260 dp wide to fit the list box beside the keyboard. A row is selected only when the
    // keyboard is in results mode and its idx matches.
    MvResultList(
        showEmpty = searchKb.query.isNotBlank(),
        count = picker.results.size,
        kb = searchKb,
        modifier = Modifier.offset(204.dp, 126.dp),
    ) { idx ->
        MvPickRow(
            multiview.m,
            picker,
            picker.results[idx],
            selected = searchKb.inResults && searchKb.idx == idx,
            modifier = Modifier,
            rowWidth = 260,
        )
    }
}

@Composable
fun MvFindSheet(picker: IptvMvPicker) {
    val findKb = picker.findKb
    // The group entries that the find sheet lists, each destructured below into a key and a label.
    val items = picker.foundItems()
    Box(Modifier.offset(16.dp, 78.dp).size(448.dp, 40.dp)
        .background(IptvColors.card, RoundedCornerShape(IptvRadius.button)).padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (findKb.query.isEmpty()) Text("Find a group", maxLines = 1, style = IptvType.control.copy(color = IptvColors.disabled))
        else Text(findKb.query + "▏", overflow = TextOverflow.Clip, maxLines = 1, style = IptvType.control)
    }
    IptvKeyboard(findKb, true, Modifier.offset(16.dp, 126.dp))
    // Unlike the search sheet, "No matches." shows even for an empty query whenever there are no
    // items.
    MvResultList(showEmpty = true, count = items.size, kb = findKb, modifier = Modifier.offset(204.dp, 126.dp)) { idx ->
        val (_, label) = items[idx]
        Text(
            label,
            Modifier.padding(8.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = IptvType.control.copy(color = if (findKb.inResults && findKb.idx == idx) IptvColors.onFocus else IptvColors.primary),
        )
    }
}

@Composable
fun MvResultList(showEmpty: Boolean, count: Int, kb: IptvKb, modifier: Modifier, content: @Composable (Int) -> Unit) {
    // A count of 0 with showEmpty false leaves an empty box.
    Box(modifier.size(260.dp, 336.dp)) {
        if (count == 0) {
            if (showEmpty) Text(
                "No matches.",
                Modifier.padding(8.dp),
                style = IptvType.control.copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal),
            )
        } else {
            // The window starts at kb.top and stops at count. For example, top 3 with count 5
            // draws indices 3 and 4 at 0 and 56 dp.
            for (n in 0 until 6) {
                val idx = kb.top + n
                if (idx >= count) break
                // Rows are keyed by result index, not by item identity, so a changed result list
                // reuses compositions by position.
                key(idx) {
                    Box(Modifier.offset(0.dp, (n * 56).dp)) { content(idx) }
                }
            }
        }
    }
}
