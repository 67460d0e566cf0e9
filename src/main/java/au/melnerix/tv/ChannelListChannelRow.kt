/*
 * Draws one channel row: the channel's number or a play mark, its logo, then its title and a
 * second line taken from a live event if one exists, or else from the current guide programme with
 * a progress bar. The class is built once with the shared list, focus, guide, event and favourite
 * data, and invoke is then called per index from a lazy list item. Whether a row is selected
 * decides its colours, its highlight and whether its one-line texts clip instead of ellipsising.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of the channel list, drawn for the channel at `index`.
 */
class ChannelListChannelRow(
    private val items: List<IptvChannel>,
    private val inChannels: Boolean,
    private val chanIdx: Int,
    private val guide: Map<String, List<IptvProgram>>,
    private val now: Long,
    private val events: Map<String, IptvLiveEvent>,
    private val playingId: String?,
    private val favourites: Set<String>,
) {
    /**
     * Reads everything from the constructor fields; only index varies per call, and it must be a
     * valid position in items or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A row counts as selected only while the channel list itself has focus and this index is
        // chanIdx, so focus elsewhere leaves every row unhighlighted.
        val ch = items[index]; val sel = inChannels && index == chanIdx
                            // u is null when the guide has no entry for this channel id; cur is
                            // whatever iptvAt yields for now and u, and a null cur leaves the row
                            // with no programme line.
                            val u = guide[ch.id]; val cur = iptvAt(now, u)
                            val ev = events[ch.id]; val isPlay = ch.id == playingId
                            // Selected rows invert colours: text takes the background colour so it
                            // reads on the accent400 highlight, and the secondary colour is that
                            // same colour at 75% alpha.
                            val fg = if (sel) Relay.bg else Relay.text
                            val sub = if (sel) Relay.bg.copy(0.75f) else Relay.textAlpha(60)
                            // The first padding acts as an outer margin outside the rounded
                            // highlight, and the second is inner padding inside it, so the order
                            // of these modifiers matters.
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
                                .background(if (sel) Relay.accent400 else Color.Transparent, RoundedCornerShape(6.dp))
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // A fixed 52 dp column keeps logos aligned; the playing channel
                                // shows a play mark in accent300, except when selected, where it
                                // would blend into the accent400 background.
                                Text(if (isPlay) "▶" else "${ch.num}",
                                    color = if (isPlay && !sel) Relay.accent300 else sub,
                                    fontFamily = RelayHeading, fontSize = 17.sp, modifier = Modifier.width(52.dp))
                                LogoChip(ch, 60.dp, 40.dp); Spacer(Modifier.width(12.dp))
                                // weight 1f ⇒ bounded width: title, programme and group are one-line
                                // labels (ellipsised, or clipped and scrolling when selected).
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                                        // A live or upcoming event's title replaces the channel's
                                        // display name; weight with fill false lets the title
                                        // shrink but not grow, so the star after it stays visible.
                                        Text(ev?.title ?: ch.display, color = fg, fontFamily = RelayBody,
                                            fontWeight = FontWeight.Medium, fontSize = 17.sp, maxLines = 1,
                                            overflow = if (sel) TextOverflow.Clip else TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f, fill = false).scrollIf(sel))
                                        if (ch.id in favourites) Text("  ★",
                                            color = if (sel) Relay.bg else Relay.accent400, fontSize = 14.sp) }
                                    // An event takes precedence over the guide, so the programme
                                    // title and progress bar appear only for channels with no
                                    // event.
                                    if (ev != null) {
                                        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                                            if (ev.live) {
                                                Text("LIVE", color = Color.White, fontFamily = RelayHeading,
                                                    fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 1.sp,
                                                    modifier = Modifier.background(LiveRed, RoundedCornerShape(3.dp))
                                                        .padding(horizontal = 5.dp, vertical = 1.dp))
                                            } else {
                                                // Events that are not live show their start time,
                                                // formatted by hmA, in place of the LIVE badge.
                                                Text("Starts ${hmA(ev.start)}", color = Relay.accent300,
                                                    fontFamily = RelayBody, fontWeight = FontWeight.Medium, fontSize = 13.sp)
                                            }
                                            Spacer(Modifier.width(8.dp))
                                            // If the normalised channel name already contains the
                                            // first 8 normalised characters of the event title,
                                            // the group is shown instead to avoid repeating it; an
                                            // empty title gives an empty prefix, which every
                                            // string contains, so the group is shown then too.
                                            Text(if (iptvNorm(ch.display).contains(iptvNorm(ev.title).take(8))) ch.group else ch.display,
                                                color = sub, fontFamily = RelayBody, fontSize = 14.sp, maxLines = 1,
                                                overflow = if (sel) TextOverflow.Clip else TextOverflow.Ellipsis,
                                                modifier = Modifier.scrollIf(sel))
                                        }
                                    } else if (cur != null) {
                                        Text(cur.title, color = sub, fontFamily = RelayBody, fontSize = 14.sp,
                                            maxLines = 1, overflow = if (sel) TextOverflow.Clip else TextOverflow.Ellipsis,
                                            modifier = Modifier.scrollIf(sel))
                                        ProgressLine(cur, now, Modifier.padding(top = 4.dp).fillMaxWidth())
                                    }
                                }
                            }
    }
}
