package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.Tv2

// ─── tray panel content ─────────────────────────────────────────────────────

/**
 * Content of the notification tray panel: the header, the clear-all control,
 * the entry list or the empty-state hints, and the row of key hints.
 */
@Composable
fun TrayPanelContent(state: NotificationTrayState) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "NOTIFICATIONS",
                color = Tv2.palette.accent300,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.sp,
            )
            Text(
                text = when {
                    // Checked before the unread count, so an empty list always shows this text
                    // whatever unread holds.
                    state.entries.isEmpty() -> "Nothing here yet"
                    state.unread == 0 -> "You're all caught up"
                    state.unread == 1 -> "1 new"
                    else -> "${state.unread} new"
                },
                color = Tv2.palette.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Light,
                maxLines = 1,
            )
        }
        if (state.hasNotifications) {
            // A negative focus marks Clear all as selected, shown by swapping to the inverted
            // colours.
            val clearBg = if (state.focus < 0) Tv2.palette.text
                          else Tv2.palette.text.copy(alpha = 0.08f)
            val clearFg = if (state.focus < 0) Tv2.palette.bg
                          else Tv2.textAlpha(80)
            Text(
                text = "Clear all",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(clearBg, RectangleShape)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = clearFg,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }

    Spacer(Modifier.height(12.dp))

    if (state.entries.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "The bell lets you know when:",
                color = Tv2.palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            TrayHowTo(
                SportsSoccer,
                "A game you follow goes live",
                "In MELNERIX Live, open Sports, then hold OK (or press Menu) on a game.",
            )
            TrayHowTo(
                Movie,
                "Something you're waiting for is out",
                "In MELNERIX Premium, press Remind me on a film or show that's coming soon.",
            )
            Text(
                text = "Coming up and new ones show here, and on the Schedule widget.",
                color = Tv2.textAlpha(60),
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    } else {
        val listState = rememberLazyListState()

        // Flat list of rows: (section, -1) marks a section header,
        // (null, index) points at an entry in state.entries.
        val sectionItems = mutableListOf<Pair<TraySection?, Int?>>() // (section, contentIndex)
        // Entries sharing a section get one header only while they are adjacent; a section that
        // returns after another gets a second header. For sections A, A, B this yields (A,-1),
        // (null,0), (null,1), (B,-1), (null,2).
        run {
            var lastSection: TraySection? = null
            var contentIndex = 0
            for (entry in state.entries) {
                if (entry.section != lastSection) {
                    sectionItems.add(Pair(entry.section, -1))
                    lastSection = entry.section
                }
                sectionItems.add(Pair(null, contentIndex))
                contentIndex++
            }
        }

        // Keyed on entries as well as focus, so that the mapping is rebuilt and rechecked after
        // entries are added or removed.
        LaunchedEffect(state.focus, state.entries) {
            // A negative focus (Clear all selected) or one past the end leaves the scroll position
            // unchanged.
            if (state.focus in state.entries.indices) {
                // Headers shift rows down, so the focused entry's row index differs from its entry
                // index: in the example above, focus 2 is row 4. Header rows hold -1 and never
                // match.
                val flatIdx = sectionItems.indexOfFirst { it.second == state.focus }
                if (flatIdx >= 0) listState.animateScrollToItem(flatIdx)
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(sectionItems.size) { flatIdx ->
                val (section, ci) = sectionItems[flatIdx]
                // The section must be tested first: a header's second value is -1, not null, so
                // testing ci first would read entries[-1].
                if (section != null) {
                    // Section divider
                    Text(
                        text = section.label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Tv2.palette.bg)
                            .padding(top = if (flatIdx == 0) 0.dp else 10.dp, bottom = 4.dp),
                        color = Tv2.textAlpha(38),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else if (ci != null) {
                    // Focus is compared with the entry index, not with the row index.
                    TrayEntryRow(e = state.entries[ci], focused = ci == state.focus)
                }
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        listOf(
            "OK" to "Open",
            "▶" to "Dismiss",
            "BACK" to "Close",
        ).forEachIndexed { idx, (key, label) ->
            if (idx > 0) Spacer(Modifier.width(12.dp))
            Text(
                text = key,
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .border(1.dp, Tv2.textAlpha(30), RoundedCornerShape(5.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Tv2.textAlpha(72),
                fontSize = 11.sp,
            )
            Text(
                text = label,
                modifier = Modifier.padding(start = 5.dp),
                color = Tv2.textAlpha(65),
                fontSize = 12.sp,
            )
        }
    }
}
