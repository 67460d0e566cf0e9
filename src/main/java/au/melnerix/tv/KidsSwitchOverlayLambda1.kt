package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import kotlin.math.PI
import kotlin.math.sin

/**
 * Moves one of the four sweep bars of [KidsSwitchOverlay] with the sweep's progress: from the
 * right edge leftwards while entering, from the left edge rightwards otherwise, with a small wave.
 */
class KidsSwitchOverlayLambda1(
    val sweep: Animatable<Float, AnimationVector1D>,
    val index: Int,
    val bandWidthPx: Float,
    val entering: Boolean,
    val travelPx: Float,
    val staggerPx: Float
) : (ReusableGraphicsLayerScope) -> Unit {

    override fun invoke(scope: ReusableGraphicsLayerScope) {
        val progress = sweep.value
        // Across the full sweep the phase advances by π, so each bar's wave offset ends as the
        // negative of its starting value.
        val position = index.toFloat()
        // Gives the bars a slight offset
        val wave = sin(0.6f * position + PI.toFloat() * progress)
        // The amplitude is 1.2% of the band width.
        val waveOffset = wave * bandWidthPx * 0.012f
        // The X offset places the bars and moves them right/left
        scope.translationX = if (entering) {
            // Band 1000, travel 1200, stagger 40, bar 1: entering goes from 1040 to -1160.
            // Otherwise bar 3 has no stagger and goes from -1200 to 1000.
            position * staggerPx + (bandWidthPx - (travelPx + bandWidthPx) * progress) + waveOffset
        } else {
            (3 - index) * staggerPx + ((bandWidthPx + travelPx) * progress - travelPx) + waveOffset
        }
    }
}
