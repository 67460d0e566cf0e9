package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle

object OdFocus {

    @Composable
    fun PauseWhenHidden(pause: () -> Unit) {
        // Pause playback once the screen is stopped (e.g. the app goes to the background).
        OnLifecycleEvent(Lifecycle.Event.ON_STOP, pause)
    }

    @Composable
    fun SportChannelRow(match: SportMatch, selected: Boolean, modifier: Modifier) {
        val ch = match.channel
        // The fixed 44dp height keeps every row the same size, so rows can be placed at fixed 48dp
        // offsets.
        Column(
            modifier
                .size(284.dp, 44.dp)
                .iptvFocus(selected, bg = IptvColors.card)
                .padding(horizontal = 10.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                "${iptvNumLabel(ch.num)}  ${ch.display}",
                style = IptvType.control.copy(
                    color = if (selected) IptvColors.onFocus else IptvColors.primary,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                match.why,
                style = IptvType.secondary.copy(
                    color = if (selected) IptvColors.onFocus else IptvColors.secondary,
                    fontSize = 12.sp, lineHeight = 14.sp,
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }

    @Composable
    fun SportDetail(model: IptvModel, event: SportEvent, modifier: Modifier) {
        val live = event.state == "in"
        // Focus on the channel list hides the follow toggle, the card and the "see them all" hint.
        val chanFocused = model.spFocus == IptvSportFocus.Channels
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                event.name, style = IptvType.channel.copy(fontSize = 19.sp, lineHeight = 23.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // Start time (or live state) and venue on one line.
            Text(
                buildList {
                    add(if (live) "Live now" else sportTime(event.startS))
                    event.venue?.let { add(it) }
                }.filterNotNull().joinToString("  ·  "),
                style = IptvType.secondary.copy(fontSize = 14.sp, lineHeight = 17.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            if (event.broadcasts.isNotEmpty()) {
                Text(
                    "On " + event.broadcasts.take(3).joinToString(", "),
                    style = IptvType.secondary.copy(fontSize = 14.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // Follow toggle; finished events cannot be followed.
            if (event.state != "post" && !chanFocused) {
                // Follow state is looked up by a "league:id" key, so the same id in two leagues is
                // tracked separately.
                val followed = model.spFollowed.contains("${event.league}:${event.id}")
                Row(
                    Modifier.padding(top = 2.dp).background(
                        if (followed) IptvColors.focus else IptvColors.card, RoundedCornerShape(IptvRadius.badge)
                    ).padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (followed) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsNone,
                        null, modifier = Modifier.size(15.dp),
                        tint = if (followed) IptvColors.onAccent else IptvColors.primary,
                    )
                    Text(
                        if (followed) "  Following  ·  Menu or hold OK to stop" else "  Follow  ·  Menu or hold OK",
                        style = IptvType.secondary.copy(
                            color = if (followed) IptvColors.onAccent else IptvColors.primary,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        ),
                        maxLines = 1,
                    )
                }
            }
            if (event.card.isNotEmpty() && !chanFocused) {
                // UFC cards are shown in reverse order.
                val shown = if (event.league == "ufc") event.card.reversed() else event.card
                Column(Modifier.padding(top = 2.dp)) {
                    shown.take(4).forEach { bout ->
                        Text(
                            bout, style = IptvType.secondary.copy(color = IptvColors.primary, fontSize = 14.sp, lineHeight = 18.sp),
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Only the first 4 bouts are listed. A 6-bout card shows 4 and "+ 2 more".
                    if (shown.size > 4) {
                        Text("+ ${shown.size - 4} more", style = IptvType.secondary.copy(fontSize = 13.sp))
                    }
                }
            }
            Text(
                "Watch on",
                Modifier.padding(top = 6.dp), style = IptvType.control.copy(fontWeight = FontWeight.SemiBold),
            )
            when {
                // While matching is still running and nothing has been found, this shows progress.
                // An empty list after matching ends falls through to the no-channel message.
                model.spMatches.isEmpty() && model.spMatching ->
                    Text("Looking through your channels…", style = IptvType.secondary.copy(fontSize = 14.sp))
                model.spMatches.isNotEmpty() -> {
                    // While the fight card is on screen the channel list shrinks to 3 rows to
                    // leave room for it. Once the channels take focus, the follow toggle and card
                    // are hidden and 6 rows fit.
                    val vis = if (event.card.isNotEmpty() && !chanFocused) 3 else 6
                    // Clamps the first visible row so the window never runs past the end of the
                    // list. With 10 matches and 6 visible rows, top stays in 0..4; with fewer
                    // matches than rows, top is 0.
                    val top = model.spChanTop.coerceIn(0, (model.spMatches.size - vis).coerceAtLeast(0))
                    // Each row takes a 48dp slot (a 44dp row plus a 4dp gap), and the box only
                    // grows to the rows that exist. Two matches give 96dp.
                    Box(Modifier.size(284.dp, 48.dp * minOf(vis, model.spMatches.size))) {
                        repeat(vis) { j ->
                            val mi = top + j
                            // Skips empty slots when there are fewer matches than visible rows.
                            val m = model.spMatches.getOrNull(mi) ?: return@repeat
                            // Keyed by channel id so each row's composition follows its channel as
                            // the window scrolls, instead of staying with its slot position.
                            key(m.channel.id) {
                                SportChannelRow(
                                    m,
                                    chanFocused && mi == model.spChan,
                                    Modifier.offset(y = 48.dp * j),
                                )
                            }
                        }
                        // The scroll bar appears only when some matches are out of view. At x
                        // 286dp it sits just right of the 284dp rows.
                        if (model.spMatches.size > vis) {
                            IptvScrollBar(
                                Modifier.offset(x = 286.dp),
                                listHeight = 48.dp * vis,
                                top = top, visibleRows = vis, total = model.spMatches.size,
                            )
                        }
                    }
                    // This hint is shown only while focus is outside the list, when not every
                    // match fits.
                    if (model.spMatches.size > vis && !chanFocused) {
                        Text(
                            "${model.spMatches.size} channels - Right to see them all",
                            style = IptvType.secondary.copy(fontSize = 13.sp),
                        )
                    }
                }
                else ->
                    Text(
                        "No channel in your playlist lists this yet - closer to the start, Live Sports and the guide usually do.",
                        style = IptvType.secondary.copy(fontSize = 14.sp, lineHeight = 18.sp),
                        maxLines = 3
                    )
            }
        }
    }

}
