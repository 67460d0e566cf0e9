package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the kids-switch overlay: on entry a dark backdrop with the wordmark and the rainbow
 * spinner, then four colour panels sweeping across the screen and the large wordmark above them.
 */
class KidsSwitchOverlayContent(
    val entering: Boolean,
    val sweep: Animatable<Float, AnimationVector1D>,
    val grey: Animatable<Float, AnimationVector1D>,
    val density: Density,
    val bounceHeight: Float,
) {
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // In pixels, the unit the graphicsLayer translations below use.
        val screenWidth = constraints.maxWidth.toFloat()
        if (entering) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = grey.value * (1f - sweep.value) }
                    .background(Color(0xFF2A2A2E), RectangleShape),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    KidsWordmark(110.sp)
                    KidsRainbowSpinner(56.dp, Modifier.padding(top = 36.dp))
                }
            }
        }
        val overlayWidth = screenWidth * 0.34f
        // The panel width takes Dp, while the translations stay in pixels.
        val overlayWidthDp = with(density) { overlayWidth.toDp() }
        val step = 0.3f * screenWidth
        // Exactly how far panel 3 travels from 3 * step to -overlayWidth. At 1920 px: overlay
        // 652.8, step 576, recede 2380.8.
        val recede = 3 * step + overlayWidth
        // Drawn from the last panel to the first, so the first panel ends up on top.
        for (index in 3 downTo 0) {
            // Exiting reverses the colours, so KidsColours.all[0] goes on panel 3. The list needs
            // at least four entries.
            val panelFromLeading = if (entering) index else 3 - index
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(overlayWidthDp)
                    .graphicsLayer {
                        // Each panel trails the one before it by [step] while the sweep carries
                        // the stack across [recede].
                        val lead = index * step
                        // On entry, panel 0 starts at the right edge, off screen. On exit, panel 3
                        // ends just past the left edge at sweep 1.
                        translationX = if (entering) screenWidth + lead - sweep.value * recede
                        else lead - sweep.value * recede
                    }
                    // Round only the leading side's corners.
                    .clip(
                        if (entering) RoundedCornerShape(topStart = 64.dp, bottomStart = 64.dp)
                        else RoundedCornerShape(topEnd = 64.dp, bottomEnd = 64.dp),
                    )
                    .background(KidsColours.all[panelFromLeading], RectangleShape),
            )
        }
        // The large wordmark above the panels, hopping by [bounceHeight] with the sweep.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Fades in with the sweep on entry and out with it on exit.
                    alpha = if (entering) sweep.value else 1f - sweep.value
                },
            contentAlignment = Alignment.Center,
        ) {
            KidsWordmark(150.sp) {
                translationY = -bounceHeight * sweep.value
            }
        }
    }
}
