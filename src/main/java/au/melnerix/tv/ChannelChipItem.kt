/*
 * Draws one category chip in a lazy row, taking its entry from items by index. The chip shows
 * focus only when hasFocus is set, the index matches groupIdx and the channel grid is not active.
 * Matching groupIdx alone marks the chip as the active category. Both flags together drive the
 * scale animation, the fill, the gold border and the text color, and the label is built from the
 * entry string.
 */
package au.melnerix.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp

private class ChannelChipItem(
    private val items: List<String>,
    private val hasFocus: Boolean,
    private val groupIdx: Int,
    private val inChannels: Boolean,
    private val liveOpen: Boolean,
    private val sportCounts: Map<String,Int>
) : Function4<LazyItemScope?, Int, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope?, index: Int, composer: Composer?, state: Int) {
        val sel = items[index]
        val focused = hasFocus && index == groupIdx && !inChannels
        val activeCat = index == groupIdx
        // Entries that begin with a NUL character are built-in actions with fixed labels. "Live
        // Sports" gets − when liveOpen is true and + when it is false. A group that
        // iptvSportOfGroup maps to a sport X shows "X · n", where n comes from sportCounts and is
        // 0 if X is missing. Any other group shows its raw name.
        val label = when (sel) {
            "\u0000search" -> "Search"
            "\u0000settings" -> "Settings"
            "\u0000guide" -> "Guide"
            "Live Sports" -> "Live Sports " + (if (liveOpen) "−" else "+")
            else -> iptvSportOfGroup(sel)?.let { "${it} · ${sportCounts[it] ?: 0}" } ?: sel }
        // A focused chip grows to 103% over 180 ms and animates back when focus leaves.
        val scale: Float = animateFloatAsState(if (focused) 1.03f else 1.0f, tween(180), label = "Chip focus")
            .value
        // The focused chip uses light ink because its background is filled with ink. The active
        // chip uses full ink, and every other chip uses muted ink.
        val inkish = when {
            focused -> AurumColors.surface100
            activeCat -> AurumColors.ink
            else -> AurumColors.inkMuted }
        // The fill switches to ink on focus. The gold pill border is added only to the active chip
        // while it is unfocused.
        Row(modifier = Modifier.scale(scale)
            .background(if (focused) AurumColors.ink else AurumColors.surface200, RoundedCornerShape(AurumRadius.radiusPill))
            .then(if (activeCat && !focused) Modifier.border(1.dp, AurumColors.gold, RoundedCornerShape(AurumRadius.radiusPill)) else Modifier)
            .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the three built-in entries get an icon ahead of the label. Ordinary groups show
            // text alone.
            when (sel) {
                "\u0000search" -> AurumIcon("search", inkish)
                "\u0000guide" -> AurumIcon("guide", inkish)
                "\u0000settings" -> AurumIcon("settings", inkish) }
            Text(label, style = AurumType.label, color = inkish, maxLines = 1) }
    }
}
