/*
 * Draws the week page as one row per day, where each day's low to high range appears as a bar on a
 * temperature axis shared by the whole week. ForecastWeek works out the week's lowest and highest
 * temperatures once, then passes them to WeekRangeBar for every row, so all bars are scaled alike.
 * The text columns have fixed widths, so the bar column lines up from row to row.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

/** Week-forecast temperature strip: a shared low→high axis, the day's own range as a gradient bar. */
@Composable
private fun WeekRangeBar(d: WeatherDay, lo: Int, hi: Int) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Coerced to at least one so a week where every day has the same temperature does not
        // divide by zero.
        val span = (hi - lo).coerceAtLeast(1)
        // A missing low starts the bar at the axis start, and a missing high ends it at the axis
        // end.
        val low = d.low ?: lo
        // For example, with an axis of 10 to 30 and a day of 15 to 25, start is 0.25 and end is
        // 0.75, so the bar covers the middle half.
        val start = (low - lo) / span.toFloat()
        val high = d.high ?: hi
        val end = (high - lo) / span.toFloat()
        Box(
            Modifier
                .offset(x = maxWidth * start)
                .width(maxWidth * (end - start).coerceAtLeast(0.04f))
                .fillMaxHeight(1f)
                .clip(RoundedCornerShape(5.dp))
                .background(Brush.horizontalGradient(listOf(Color(0xFF7FC4FF), Tv2.palette.accent300)))
        )
    }
}

/**
 * The forecast's "week" page: one row per day with its name, icon, rain chance, low, the range
 * bar on an axis shared by the whole week, and high.
 */
@Composable
internal fun ForecastWeek(days: List<WeatherDay>) {
    if (days.isEmpty()) return
    // Each day adds its low, or its high when the low is missing, or 0 when both are missing; hi
    // mirrors this.
    val lo = days.minOf { it.low ?: it.high ?: 0 }
    val hi = days.maxOf { it.high ?: it.low ?: 0 }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        days.forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(d.label, Modifier.width(110.dp), color = Tv2.palette.text,
                    fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Icon(weatherIcon(d.kind), contentDescription = null,
                    modifier = Modifier.size(30.dp), tint = Tv2.palette.accent300)
                // Missing values render as empty fixed-width texts, so the bar column does not
                // shift for that row.
                Text(d.rainChance?.let { "$it%" } ?: "", Modifier.width(70.dp),
                    color = Color(0xFF7CC4F5), fontSize = 18.sp, textAlign = TextAlign.End, maxLines = 1)
                Text(d.low?.let { "$it°" } ?: "", Modifier.width(64.dp),
                    color = Tv2.textAlpha(70), fontSize = 22.sp, textAlign = TextAlign.End, maxLines = 1)
                // The bar gets the width left after the fixed columns, inset by 14dp on each side,
                // and is 10dp tall.
                Box(Modifier.weight(1f).height(10.dp).padding(horizontal = 14.dp)) {
                    WeekRangeBar(d, lo, hi)
                }
                Text(d.high?.let { "$it°" } ?: "", Modifier.width(56.dp),
                    color = Tv2.palette.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}
