package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * These must be assigned before any composable or retroHm uses them, or access throws.
 */
lateinit var Star4000Large: FontListFontFamily

lateinit var clockFmt: SimpleDateFormat

lateinit var hmFmt: SimpleDateFormat

/**
 * Order matters because each padding insets the next background. The result is a 1 dp dark
 * outline, then a 3 dp light-to-dark gradient band, then the base fill, 4 dp in from each edge.
 */
fun Modifier.bevel(
    base: Color,
): Modifier = this
.background(RetroColors.BevelDark)
.padding(1.dp)
.background(Brush.linearGradient(listOf(RetroColors.BevelLight, RetroColors.BevelDark)))
.padding(3.dp)
.background(base)

fun retroHm(ms: Long): String = hmFmt.format(Date(ms))

@Composable
fun WatchTopBar(ch: RetroChannel?, title: String, nowMs: Long, behindMs: Long, modifier: Modifier) {
    Row(
        (modifier)
            .background(Color(0xE0101A5C))
            .border(1.dp, RetroColors.BevelLight)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RText("CH ${ch?.number ?: "--"}", 16.sp, RetroColors.Text, Star4000Large)
        Spacer(Modifier.width(8.dp))
        // The spacer goes with the icon, so a null channel leaves no gap.
        if (ch != null) { ChannelIcon(ch, 18.dp); Spacer(Modifier.width(6.dp)) }
        RText(ch?.name?.uppercase() ?: "", 12.sp, RetroColors.Yellow, Star4000Large)
        Spacer(Modifier.width(10.dp))
        // Now-playing title fills the remaining width
        RText("NOW: $title", 10.sp, RetroColors.Text, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // Within 5 s of live counts as live. At 4999 ms this shows LIVE, and at 5000 ms it shows
        // the behind-live offset instead.
        if (behindMs < 5000) {
            Box(Modifier.size(5.dp).background(RetroColors.Live))
            Spacer(Modifier.width(3.dp))
            RText("LIVE", 11.sp, RetroColors.Text)
        } else {
            RText("-${clock(behindMs)} BEHIND LIVE", 9.sp, RetroColors.Cyan)
        }
        Spacer(Modifier.width(10.dp))
        RText(clockFmt.format(Date(nowMs)), 10.sp, RetroColors.Text)
    }
}
