/*
 * Draws the time layer of a programme guide grid: tick marks with times and a "now" pill over the
 * grid body, plus a header row with the date and time labels. Both classes take the available
 * width from a BoxWithConstraintsScope, subtract the channel column width chanColW, and spread
 * what is left over 5400 seconds. A time t therefore lands at (t - windowStart) times that rate,
 * right of the channel column. Times are epoch seconds, and both classes step through the window
 * in 1800-second intervals, so given the same chanColW and window, header labels line up with body
 * ticks.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * windowStart, windowEnd and now are epoch seconds, and the window is treated as half-open, both
 * for the ticks and for the now marker.
 */
private class GuideGridBoxContent(
    private val chanColW: Float,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val now: Long,
) {
    @Composable
    operator fun invoke(maxW: BoxWithConstraintsScope) {
        // Example: a maxWidth of 1000dp and a chanColW of 190 leave 810, so the rate below is 0.15
        // per second and the 30-minute tick sits 270dp into the grid.
        val gridWpx = maxW.maxWidth.value - chanColW
        // width per second across a fixed 90-minute window
        val pxPerSec = gridWpx / 5400L
        val totalWDp = gridWpx
        // 30-min grid lines
        Box(
            modifier =
                Modifier
                    .offset(x = chanColW.dp)
                    .width(totalWDp.dp)
                    .fillMaxHeight(),
        ) {
            // Ticks start at windowStart and stop before windowEnd, so a 90-minute window gives
            // three ticks, at 0, 30 and 60 minutes, and an empty or inverted window gives none.
            var t = windowStart
            while (t < windowEnd) {
                val x = ((t - windowStart) * pxPerSec).dp
                Row(
                    modifier = Modifier.offset(x = x).padding(top = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A thin vertical tick, with the time text 8dp to its right.
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(14.dp)
                            .background(AurumColors.line),
                    )
                    Text(
                        hm(t),
                        style = AurumType.caption,
                        color = AurumColors.inkMuted,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // This 1800-second step must match the header's step, or the labels drift away
                // from the ticks.
                t += 30 * 60L
            }
            // "Now" marker
            if (now in windowStart..<windowEnd) {
                // The pill is moved 17dp left and 12dp up from the computed position so it sits
                // over the current-time point instead of starting at it; a now equal to windowEnd
                // falls outside the range and draws nothing.
                val x = ((now - windowStart) * pxPerSec).dp
                Text(
                    hm(now),
                    style = AurumType.overline,
                    color = AurumColors.onLive,
                    modifier =
                        Modifier
                            .offset(x = x - 17.dp, y = (-12).dp)
                            .background(
                                AurumColors.live,
                                RoundedCornerShape(AurumRadius.radiusSm),
                            ).padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
    }
}

private class GuideGridHeaderContent(
    private val chanColW: Float,
    private val dayStart: Long,
    private val windowStart: Long,
    private val windowEnd: Long,
) {
    @Composable
    operator fun invoke(maxW: BoxWithConstraintsScope) {
        // This must give the same rate as the body overlay for the labels to line up with the
        // ticks.
        val gridWpx = maxW.maxWidth.value - chanColW
        // width per second across a fixed 90-minute window
        val pxPerSec = gridWpx / 5400L
        Row(modifier = Modifier.height(30.dp)) {
            // dayStart is in epoch seconds and is multiplied by 1000 because Date takes
            // milliseconds; the day name and month use the device's default locale.
            Text(
                SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(dayStart * 1000)),
                modifier = Modifier.width(chanColW.dp).padding(start = 12.dp, top = 6.dp),
                color = Relay.textAlpha(55),
                fontSize = 14.sp,
                fontFamily = RelayBody,
            )
            // 30-min time labels
            Box(
                modifier =
                    Modifier
                        .width(gridWpx.dp)
                        .fillMaxHeight()
                        .clipToBounds(),
            ) {
                // Each label sits 6dp right of its tick position, and clipToBounds above cuts off
                // any label that runs past the grid width.
                var t = windowStart
                while (t < windowEnd) {
                    Text(
                        hmA(t),
                        modifier = Modifier.offset(x = ((t - windowStart) * pxPerSec + 6).dp, y = 6.dp),
                        color = Relay.textAlpha(70),
                        fontSize = 15.sp,
                        fontFamily = RelayHeading,
                    )
                    t += 30 * 60L
                }
            }
        }
    }
}
