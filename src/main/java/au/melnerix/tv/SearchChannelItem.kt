/*
 * Adds one lazy-list item per search-result channel, keyed by channel id, so ids must be unique
 * within items. Each item finds the programme airing at now with iptvAt from that channel's guide
 * entry and derives focus, playing and favourite state. The first overload hands these to
 * AurumChannelTile; the second draws its own row. The overloads differ only in parameter order,
 * and a positional call picks one by whether a Boolean or a Map comes second.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Search results ─────────────────────────────────────────────────

internal fun LazyListScope.SearchChannelItem(
    items: List<IptvChannel>,
    guide: Map<String, List<IptvProgram>>,
    now: Long,
    inResults: Boolean,
    resIdx: Int,
    playingId: String?,
    favourites: Set<String>,
) = itemsIndexed(items, key = { _, c -> c.id }) { idx, ch ->
    val prog = iptvAt(now, guide[ch.id])
    // A row is focused only while focus is in the results, so with resIdx = 2 and inResults false
    // no row highlights.
    val isFocused = inResults && idx == resIdx
    val isPlaying = ch.id == playingId
    val isFav = ch.id in favourites
    AurumChannelTile(ch, prog, now, isFocused, isPlaying, isFav)
}

/**
 * Builds the row inline: number, logo, name with an optional star, then a subtitle line.
 */
internal fun LazyListScope.SearchChannelItem(
    items: List<IptvChannel>,
    inResults: Boolean,
    resIdx: Int,
    guide: Map<String, List<IptvProgram>>,
    now: Long,
    playingId: String?,
    favourites: Set<String>,
) = itemsIndexed(items, key = { _, c -> c.id }) { idx, ch ->
    val isFocused = inResults && idx == resIdx
    // prog is nullable, and the subtitle below drops its title when it is null.
    val prog = iptvAt(now, guide[ch.id])
    val isPlaying = ch.id == playingId
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(
                if (isFocused) Relay.tileFocusBg else Color.Transparent,
                RoundedCornerShape(5.dp),
            )
            .then(
                if (isFocused) Modifier.border(1.dp, Relay.accent400, RoundedCornerShape(5.dp))
                else Modifier
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 64dp width keeps names aligned across rows whatever the number's digit count.
        Text(
            ch.num.toString(),
            Modifier.width(64.dp),
            color = if (isPlaying) Relay.accent300 else Relay.textAlpha(55),
            fontSize = 16.sp,
            fontFamily = RelayHeading,
        )
        LogoChip(ch, 56.dp, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Takes the width left after the number, the logo and the spacer.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a short name keep its own width so the star sits right after
                // it, while a long name still shrinks to leave the star room.
                Text(
                    ch.display,
                    Modifier.weight(1f, fill = false).scrollIf(isFocused),
                    color = if (isPlaying) Relay.accent300 else Relay.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = RelayBody,
                    // The focused row scrolls its text instead of cutting it off
                    overflow = if (isFocused) TextOverflow.Clip else TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // This overload checks favourites itself rather than taking a flag.
                if (ch.id in favourites) {
                    Text("  \u2605", color = Relay.accent400, fontSize = 14.sp)
                }
            }
            // Nulls are dropped before joining, so a null title with group "News" gives "News",
            // and both present give "title  ·  News".
            Text(
                arrayOf(prog?.title, ch.group).filterNotNull().joinToString("  \u00b7  "),
                Modifier.scrollIf(isFocused),
                color = Relay.textAlpha(55),
                fontSize = 14.sp,
                fontFamily = RelayBody,
                overflow = if (isFocused) TextOverflow.Clip else TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
