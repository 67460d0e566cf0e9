/*
 * Draws a horizontal seek bar inside a BoxWithConstraints: a faint full-width track, a filled part
 * whose width is the progress fraction, a round thumb and, while bubble is true, a floating time
 * label above the thumb. invoke has to run in the caller's BoxWithConstraintsScope because
 * maxWidth drives the thumb and bubble offsets. progress is treated as a fraction from 0 to 1 of
 * the bar, while the bubble text comes from positionMs alone.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OdSeekBarContent(
    private val bubble: Boolean,
    private val progress: Float,
    private val positionMs: Long
) {
    @Composable
    fun invoke(
        constraintsScope: BoxWithConstraintsScope
    ) {
        with(constraintsScope) {
            // The thumb grows from 18dp to 24dp while the time bubble is shown.
            val thumb = if (bubble) 24.dp else 18.dp
            // Track background
            Box(
                modifier = Modifier.fillMaxWidth()
                    .height(5.dp)
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = 0.3f))
            )
            // Played part
            Box(
                modifier = Modifier.fillMaxWidth(progress)
                    .height(5.dp)
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
            )
            // Thumb, ringed while the time bubble is shown
            Box(
                modifier = Modifier.align(Alignment.CenterStart)
                    .offset(x = (maxWidth - thumb) * progress)
                    .size(thumb)
                    .clip(CircleShape)
                    .background(if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                    .border(2.dp, Color.White.copy(alpha = if (bubble) 0.9f else 0.0f), CircleShape)
            )
            // The offset for the thumb below is (maxWidth - thumb) * progress, which keeps the
            // whole thumb on the bar. For example, with 600dp and an 18dp thumb, progress 0.5 puts
            // its left edge at 291dp, and progress 1 puts its right edge at 600dp.
            if (bubble) {
                // Worked clamp for the bubble: with maxWidth 600dp, progress 0.1 gives 60 - 75 =
                // -15dp, clamped to 0. Progress 0.95 gives 495dp, clamped to 450. The
                // coerceAtLeast(0.dp) keeps the upper bound valid when the bar is narrower than
                // 150dp, since coerceIn throws if its maximum is below its minimum.
                val bubbleW = 150.dp
                // Centre the bubble over the thumb, kept inside the bar's width
                val tx = (maxWidth * progress - bubbleW / 2)
                    .coerceIn(0.dp, (maxWidth - bubbleW).coerceAtLeast(0.dp))
                // The negative y offset of 54dp lifts the bubble above the bar instead of covering
                // the thumb.
                Box(
                    modifier = Modifier.align(Alignment.CenterStart)
                        .offset(x = tx, y = (-54).dp)
                        .width(bubbleW)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.82f))
                        .border(1.5.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The label shows positionMs through formatOdTime rather than a value derived
                    // from progress, so the caller must keep the two in step.
                    Text(
                        text = formatOdTime(positionMs),
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = PremiumType.body
                    )
                }
            }
        }
    }
}
