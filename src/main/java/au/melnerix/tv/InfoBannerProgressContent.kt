/*
 * Draws a progress bar: a thin pill track whose gold fill covers fraction of its width. When a
 * current program is given, a round knob marks the same position on top of the track.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class InfoBannerProgressContent(
    private val cur: IptvProgram?,
    private val fraction: Float,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The scope supplies align and maxWidth to the children below.
        with(scope) {
            androidx.compose.foundation.layout.Box(Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .height(4.5.dp)
                .clip(RoundedCornerShape(AurumRadius.radiusPill))
                .background(AurumColors.line)) {
                // A zero fraction leaves the track bare instead of adding a zero-width fill.
                if (fraction > 0f) {
                    Box(Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction)
                        .background(AurumColors.gold))
                }
            }
            // Position knob along the track, only when a program is known
            if (cur != null) {
                // The knob travels over maxWidth minus its own size, so it never overruns the
                // track end. With 300 dp and fraction 0.5 it sits at 143 dp, and at 1.0 its right
                // edge meets 300 dp.
                val maxW = maxWidth
                val nodeH = 14.dp
                Box(Modifier
                    .offset(x = (maxW - nodeH) * fraction)
                    .size(nodeH)
                    .align(Alignment.CenterStart)
                    .background(AurumColors.ink, RoundedCornerShape(AurumRadius.radiusPill))
                    .border(3.dp,
                        AurumColors.gold,
                        RoundedCornerShape(AurumRadius.radiusPill)))
            }
        }
    }
}
