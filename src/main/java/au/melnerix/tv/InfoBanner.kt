/*
 * Builds the zap banner from a channel's guide. The programme on air, the next one and the elapsed
 * fraction are all worked out from [timeMillis] before any layout. Those values then fill a
 * rounded panel: a header row, the current title and times, a track drawn by
 * [InfoBannerProgressContent] from `cur` and `fraction`, and a "Next" line.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The channel banner shown on a zap: number and name (and [subtitle] when given), the programme
 * on air at [timeMillis] with its times and a progress track ([InfoBannerProgressContent]), then
 * what comes next. [programs] is the channel's guide; with nothing on air the track stays empty.
 */
@Composable
fun InfoBanner(channel: IptvChannel, programs: List<IptvProgram>, timeMillis: Long, modifier: Modifier, subtitle: String = "") {
    // The on-air test is half-open: a programme ending exactly at [timeMillis] no longer counts.
    // If entries overlap, the first one in list order wins.
    val cur = programs.firstOrNull { timeMillis >= it.start && timeMillis < it.end }
    // A programme starting exactly at cur's end qualifies. With nothing on air, the search starts
    // from [timeMillis] instead.
    val next = programs.filter { it.start >= (cur?.end ?: timeMillis) }.minByOrNull { it.start }
    // For example, a 20:00–21:00 programme at 20:15 gives 0.25. The coerceAtLeast(1) keeps a
    // zero-length entry from dividing by zero.
    val fraction = cur?.let { ((timeMillis - it.start).toFloat() / (it.end - it.start).coerceAtLeast(1L)).coerceIn(0f, 1f) } ?: 0f
    // The start and end times are shown in the device's default time zone.
    val hm = SimpleDateFormat("HH:mm", Locale.getDefault())
    Column(
        modifier
            .clip(RoundedCornerShape(AurumRadius.radiusLg.dp))
            .background(AurumColors.surface100.copy(alpha = 0.94f))
            .padding(horizontal = 28.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${channel.num}", color = AurumColors.gold, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(14.dp))
            // With fill = false, a long name shrinks and ellipsizes so the subtitle stays on
            // screen, and a short name takes only its own width.
            Text(channel.name, color = AurumColors.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.width(14.dp))
                Text(subtitle, color = AurumColors.inkMuted, fontSize = 16.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(cur?.title ?: "No guide for this channel", color = AurumColors.ink, fontSize = 20.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        if (cur != null) {
            Text("${hm.format(Date(cur.start))} – ${hm.format(Date(cur.end))}", color = AurumColors.inkMuted, fontSize = 15.sp)
        }
        Spacer(Modifier.height(10.dp))
        // The content lambda is invoked with this box's constraints scope, so the track can size
        // itself to the full banner width.
        BoxWithConstraints(Modifier.fillMaxWidth().height(14.dp)) { InfoBannerProgressContent(cur, fraction)(this) }
        if (next != null) {
            Spacer(Modifier.height(8.dp))
            Text("Next  ${hm.format(Date(next.start))}  ${next.title}", color = AurumColors.inkMuted, fontSize = 15.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
