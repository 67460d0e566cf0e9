package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must be assigned before WatchBottomBar first composes. Reading a lateinit property before that
 * throws UninitializedPropertyAccessException.
 */
lateinit var Star4000Large: FontListFontFamily

@Composable
fun WatchBottomBar(
    title: String,
    count: Int?,
    position: Long,
    duration: Long,
    paused: Boolean,
    canSkipForward: Boolean,
    selectedIndex: Int,
    modifier: Modifier,
) {
    androidx.compose.foundation.layout.Column(
        modifier = modifier
            .background(Color(0xE0101A5C))
            .border(1.dp, RetroColors.BevelLight)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.Bottom,
        ) {
            // The weight lets the title fill the spare width, pushing the count and source text to
            // the right.
            RText(
                title,
                16.sp,
                RetroColors.Yellow,
                Star4000Large,
                Modifier.weight(1f),
            )
            // A null count hides both the number and its spacer.
            if (count != null) {
                Spacer(Modifier.width(6.dp))
                RText("$count", 10.sp, RetroColors.Cyan)
            }
            Spacer(Modifier.width(8.dp))
            RText("via archive.org", 7.sp, RetroColors.Muted)
        }
        // The progress line is drawn only for a positive duration. Zero or negative hides it.
        if (duration > 0) {
            ProgressLine(
                position, duration,
                Modifier.padding(vertical = 3.dp),
                Color.Transparent,
            )
        }
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            WatchButton.entries.forEachIndexed { idx, btn ->
                // The pause button doubles as the play button while playback is paused
                val label = if (btn == WatchButton.Pause && paused) "PLAY" else btn.label
                // Only Fwd15 can be disabled here. Disabling changes just the colours of text and
                // icon; the button still draws and can take focus.
                val enabled = !(btn == WatchButton.Fwd15 && !canSkipForward)
                // Focus is matched by position in WatchButton.entries, so selectedIndex must
                // follow the enum order. Reordering the enum moves the highlight, and an index
                // outside the entries focuses nothing.
                val focused = idx == selectedIndex
                val fill: Brush = if (btn == WatchButton.Spelunk) {
                    RetroColors.Gold
                } else {
                    Brush.verticalGradient(listOf(Color(0xFF2B3AB0), Color(0xFF1A2470)))
                }
                Box(
                    modifier = Modifier
                        .background(fill)
                        .border(
                            width = if (focused) 2.dp else 1.dp,
                            color = if (focused) RetroColors.Yellow else RetroColors.BevelLight,
                        )
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    // The disabled check comes first so it would win over the Spelunk colour.
                    val textColor = when {
                        !enabled -> RetroColors.Muted
                        btn == WatchButton.Spelunk -> RetroColors.Yellow
                        else -> RetroColors.Text
                    }
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (btn == WatchButton.Back15) {
                            val back = Icons.Filled.FastRewind
                            androidx.compose.foundation.Image(
                                imageVector = back,
                                contentDescription = null,
                                colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(textColor),
                                modifier = Modifier.size(11.dp),
                            )
                        }
                        RText(label, 10.sp, textColor)
                        // The icon is tinted with textColor, so a disabled Fwd15 greys out its
                        // arrow along with its label.
                        if (btn == WatchButton.Fwd15) {
                            val fwd = Icons.Filled.FastForward
                            androidx.compose.foundation.Image(
                                imageVector = fwd,
                                contentDescription = null,
                                colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(textColor),
                                modifier = Modifier.size(11.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
