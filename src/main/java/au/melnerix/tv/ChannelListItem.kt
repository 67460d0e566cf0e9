/*
 * Draws one entry of a group column as a rounded row. Its look depends on whether the entry's
 * index equals groupIdx and whether focus has moved on to the channel column (inChannels). Each
 * entry takes one of three renderings, checked in order: a sport group row with its live count,
 * the collapsible "Live Sports" header, or a plain text entry. NUL-prefixed sentinel strings are
 * shown under fixed labels in the plain rendering, and the settings sentinel also gets a divider.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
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
 * Row renderer for one entry of the channel-list group column. The values
 * the row depends on are passed in as constructor fields.
 */
class ChannelListItem(
    private val items: List<String>,
    private val groupIdx: Int,
    private val inChannels: Boolean,
    private val sportCounts: Map<String, Int>,
    private val liveOpen: Boolean,
) {

    /**
     * The operator lets an instance be called like a composable, as row(scope, idx). idx must be a
     * valid index into items, or items[idx] throws.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        idx: Int,
    ) {
        val value = items[idx]
        // Selection compares positions, not text, so if two entries share a label only the one at
        // groupIdx is highlighted.
        val isSel = idx == groupIdx
        // Entries starting with a NUL character are sentinels for fixed menu actions, and the when
        // below swaps them for readable labels. Every other value is shown verbatim.
        val isSpecial =
            value == "\u0000guide" ||
                value == "\u0000search" ||
                value == "\u0000settings"
        val isLiveHeader = value == "Live Sports"
        val label =
            when (value) {
                "\u0000guide" -> "TV Guide"
                "\u0000search" -> "Search"
                "\u0000settings" -> "Settings"
                else -> value
            }
        // There are two selected states. While focus is still in this column (inChannels false)
        // the row gets the accent fill. Once focus is in the channels it keeps tileFocusBg, so the
        // chosen group stays marked. For example, idx 3, groupIdx 3 and inChannels true give
        // tileFocusBg.
        val rowBg =
            when {
                isSel && !inChannels -> Relay.accent400
                isSel -> Relay.tileFocusBg
                else -> Color.Transparent
            }
        // The first padding is a margin outside the rounded background and the second is inside
        // it, so the highlight extends 14dp past the content on each side.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp)
                    .background(rowBg, RoundedCornerShape(5.dp))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
        ) {
            // Sport detection runs before the Live Sports check, so any value the helper maps to a
            // sport is drawn as a sport row.
            val sportForIcon = iptvSportOfGroup(value)
            if (sportForIcon != null) {
                // Sport group row: sport label on the left, live-event count on the right.
                // The label takes only the leftover width so the count stays visible.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // On the actively selected row the text is clipped instead of ellipsized, and
                    // scrollIf receives true. The plain branch uses the same rule.
                    Text(
                        text = sportForIcon,
                        color = if (isSel && !inChannels) Relay.bg else Relay.textAlpha(85),
                        fontSize = 15.sp,
                        fontFamily = RelayBody,
                        maxLines = 1,
                        overflow =
                            if (isSel && !inChannels) TextOverflow.Clip else TextOverflow.Ellipsis,
                        modifier = scrollIf(Modifier.weight(1f), isSel && !inChannels),
                    )
                    // Counts are looked up by the sport name from iptvSportOfGroup, not by the raw
                    // group value. A missing key shows 0.
                    val count = sportCounts[sportForIcon] ?: 0
                    Text(
                        count.toString(),
                        color =
                            if (isSel && !inChannels) Relay.bg.copy(alpha = 0.7f) else Relay.textAlpha(45),
                        fontSize = 14.sp,
                        fontFamily = RelayBody,
                    )
                }
            } else if (isLiveHeader) {
                // Collapsible "Live Sports" header: red dot, label and an
                // open/closed disclosure chevron.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This is a 9dp filled LiveRed circle.
                    Box(
                        modifier = Modifier
                            .size(9.dp)
                            .background(LiveRed, CircleShape)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = label,
                        color = if (isSel && !inChannels) Relay.bg else Relay.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = RelayBody,
                        modifier = Modifier.weight(1f),
                    )
                    // The row only displays liveOpen and never changes it.
                    Text(
                        text = if (liveOpen) "▾" else "▸",
                        color = if (isSel && !inChannels) Relay.bg else Relay.textAlpha(60),
                        fontSize = 18.sp,
                    )
                }
            } else {
                // The colour checks active selection first, so a selected Search entry with
                // inChannels false uses Relay.bg, not the accent. Bold applies to special entries
                // and to any selected row, even one with inChannels true.
                Text(
                    text = label,
                    color =
                        when {
                            isSel && !inChannels -> Relay.bg
                            isSpecial -> Relay.accent300
                            else -> Relay.textAlpha(85)
                        },
                    fontSize = if (isSpecial) 19.sp else 16.sp,
                    fontWeight = if (isSpecial || isSel) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = if (isSpecial) RelayHeading else RelayBody,
                    maxLines = 1,
                    overflow =
                        if (isSel && !inChannels) TextOverflow.Clip else TextOverflow.Ellipsis,
                    modifier = scrollIf(Modifier, isSel && !inChannels),
                )
            }
        }
        // Only the settings sentinel emits a 1dp divider after its row, inset 24dp horizontally.
        if (value == "\u0000settings") {
            Box(
                Modifier
                    .padding(horizontal = 24.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Relay.divider),
            )
        }
    }
}
