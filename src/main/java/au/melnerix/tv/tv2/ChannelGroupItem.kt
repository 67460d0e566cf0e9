/*
 * Draws one row of a channel-group list from a name at the given index. The first two rows show a
 * forward arrow. Each later row shows its channel count and a pill-shaped on/off switch. The
 * switch reads its state from the counts map of Boolean flags, and the count comes from the
 * channelCounts map. Focus changes the row's background, text colour and aurumFocus styling.
 */
package au.melnerix.tv.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import au.melnerix.tv.AurumColors
import au.melnerix.tv.AurumIcon
import au.melnerix.tv.AurumRadius
import au.melnerix.tv.AurumSpace
import au.melnerix.tv.AurumType
import au.melnerix.tv.aurumFocus

class ChannelGroupItem(
    private val names: ArrayList<String>,
    private val from: Int,
    private val counts: LinkedHashMap<String, Boolean>,
    private val channelCounts: Map<String, Int>,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val name = names[index]
        // from is compared to index directly rather than used as an offset, so the row whose index
        // equals from is the focused one.
        val focused = from == index
        // This single spacing value serves as the row padding, the gap between children, part of
        // the switch width and the knob size.
        val s5 = AurumSpace.space6
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .aurumFocus(focused, false)
                .background(
                    if (focused) AurumColors.surface300 else AurumColors.surface100,
                    RoundedCornerShape(AurumRadius.radiusMd)
                )
                .padding(s5),
            horizontalArrangement = Arrangement.spacedBy(s5),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all leftover width, which pushes the arrow or switch
            // to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    name,
                    color = if (focused) AurumColors.ink else AurumColors.inkMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AurumType.body.copy(fontWeight = FontWeight.SemiBold)
                )
                // A name absent from channelCounts shows as "0 channels".
                if (index >= 2) Text(
                    "${channelCounts[name] ?: 0} channels", color = AurumColors.inkMuted,
                    style = AurumType.caption,
                )
                // The hint shows only for "Live Sports" when its flag is on and its count is 0 or
                // missing.
                if (name == "Live Sports" && counts[name] == true && (channelCounts[name]
                        ?: 0) == 0
                ) Text(
                    "Also turn on the categories these channels live in", color = AurumColors.inkMuted,
                    style = AurumType.caption,
                )
            }
            // Rows 0 and 1 get the arrow and no switch; every row from index 2 gets a switch.
            if (index < 2) AurumIcon("forward", AurumColors.gold)
            else {
                // A missing name or a false flag both count as off.
                val on = counts[name] == true
                // The track is space12 plus the spacing value wide and space8 high. Inner padding
                // of space1 keeps the knob off the border.
                Box(
                    modifier = Modifier
                        .width(AurumSpace.space12 + s5)
                        .height(AurumSpace.space8)
                        .background(
                            if (on) AurumColors.gold else AurumColors.line,
                            RoundedCornerShape(AurumRadius.radiusPill)
                        )
                        .border(
                            1.dp,
                            AurumColors.gold,
                            RoundedCornerShape(AurumRadius.radiusPill)
                        )
                        .padding(AurumSpace.space1),
                ) {
                    // The knob sits at the end of the track when on and at the start when off.
                    Box(
                        modifier = Modifier
                            .size(s5)
                            .align(if (on) Alignment.CenterEnd else Alignment.CenterStart)
                            .background(
                                if (on) AurumColors.onGold else AurumColors.inkMuted,
                                RoundedCornerShape(AurumRadius.radiusPill))
                    )
                }
            }
        }
    }
}
