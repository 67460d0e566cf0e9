package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.melnerix.tv.tv2.Tv2

/** Week-forecast temperature strip: a shared low→high axis, the day's own range as a gradient bar. */
@Composable
private fun WeekRangeBar(d: WeatherDay, lo: Int, hi: Int) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // A span of at least 1 avoids dividing by zero when the whole week has one temperature.
        val span = (hi - lo).coerceAtLeast(1)
        // A missing low or high falls back to the axis end, so the bar stretches to that edge.
        val low = d.low ?: lo
        val start = (low - lo) / span.toFloat()
        val high = d.high ?: hi
        val end = (high - lo) / span.toFloat()
        // For example, with lo 10, hi 30 and a day of 15–25, the bar starts at 25% of the width
        // and covers half of it. A minimum width of 4% keeps a single-value day visible.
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
