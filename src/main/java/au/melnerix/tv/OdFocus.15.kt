@file:JvmName("OdFocus")

package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Composables that draw the channel metadata block, the compact metadata strip
// and the multiview channel-number overlay.
@Composable
fun MvMetaBlock(m: IptvModel, s: IptvStream, mod: Modifier, now: Long, pane: Boolean) {
    // A stream without a channel draws nothing.
    val ch = s.channel ?: return
    val guide = m.guide; val live = m.liveById
    val list = guide[ch.id]
    val cur = iptvAt(now, list)
    // First programme starting at or after the end of the current one (or now).
    val nxt = list?.firstOrNull { it.start >= (cur?.end ?: now) }
    val ev = live[ch.id]
    // A live event's title wins once its schedule text is stripped; if that leaves it blank, the
    // current guide title is used, and a blank guide title shows no title line.
    val title = ev?.title?.let { iptvStripSchedule(it).ifBlank { null } }
        ?: if (cur != null) cur.title.ifBlank { null } else null
    Column(mod) {
        Text(iptvNumLabel(ch.num) + "  " + getDisplay(ch),
            style = IptvType.channel.copy(color = if (pane) IptvColors.primary else IptvColors.secondary),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The title is skipped when it normalizes to the channel's display name, so the name is
        // not shown twice.
        if (title != null && iptvNorm(title) != iptvNorm(getDisplay(ch)))
            Text(title, style = IptvType.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only an event that is not yet live gets a start label.
        if (ev != null && !ev.live) Text(iptvStartsLabel(ev.start, now), style = IptvType.secondary, maxLines = 1)
        if (nxt != null) Text("Next: ${nxt.title} · ${iptvHm(nxt.start)}", style = IptvType.secondary,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A live event's times take precedence over the guide's, even when missing.
        val ps = if (ev != null) ev.start else cur?.start
        val pe = if (ev != null) ev.end else cur?.end
        val prog = iptvProgress(ps, pe, now)
        // The bar is drawn only when a progress value can be computed.
        if (prog != null) {
            Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(2.dp)
                .background(IptvColors.divider, RectangleShape), contentAlignment = Alignment.TopStart) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(prog).background(IptvColors.accent, RectangleShape))
            }
        }
    }
}

// Compact multiview pane readout: the channel line and one status line.
@Composable
fun MvMetaStrip(m: IptvModel, s: IptvStream, mod: Modifier, now: Long) {
    val ch = s.channel ?: return
    val guide = m.guide; val live = m.liveById
    val list = guide[ch.id]
    val cur = iptvAt(now, list)
    val nxt = list?.firstOrNull { it.start >= (cur?.end ?: now) }
    val ev = live[ch.id]
    val title = ev?.title?.let { iptvStripSchedule(it).ifBlank { null } }
        ?: if (cur != null) cur.title.ifBlank { null } else null
    Column(mod) {
        val sb = StringBuilder()
        sb.append(iptvNumLabel(ch.num) + "  " + getDisplay(ch))
        if (title != null && iptvNorm(title) != iptvNorm(getDisplay(ch))) sb.append("  ·  $title")
        Text(sb.toString(), style = IptvType.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A pending event's start label takes the single status line in place of the next
        // programme.
        val prog = if (ev != null && !ev.live) iptvStartsLabel(ev.start, now)
                   else if (nxt != null) "Next: ${nxt.title} · ${iptvHm(nxt.start)}" else null
        if (prog != null) Text(prog, style = IptvType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Overlay showing the channel number being typed and the pane it applies to.
@Composable
fun MvNumber(mv: IptvMultiview) {
    // No digits typed means no overlay.
    val buf = mv.numBuf; if (buf.isEmpty()) return
    // An expanded pane takes precedence over the active one as the typing target.
    val target = mv.expanded ?: mv.st.active
    val slot = mv.st.slots.indexOf(target)
    // Letters cover slots 0 to 3; a target not found among the slots is labelled as pane A.
    val label = if (slot < 0) "A" else "ABCD"[slot].toString()
    Box(Modifier.offset(x = 336.dp, y = 27.dp).size(width = 288.dp, height = 52.dp).background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button)), contentAlignment = Alignment.Center) {
        Text("Channel " + buf + " · pane " + label, style = IptvType.control, maxLines = 1)
    }
}
