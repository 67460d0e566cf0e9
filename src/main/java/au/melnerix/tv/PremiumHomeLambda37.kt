/*
 * Computes the horizontal IntOffset of a premium row track from the current pose in trackPose. It
 * blends the x positions that PremiumRowTrack$xFor gives for the columns on either side of the
 * pose's fractional column.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import coil.size.Dimension
import kotlin.math.floor

/* compiled from: PremiumHome.kt */
class PremiumHomeLambda37(
    val trackPose: Animatable<*, *>,
    val tileGapPx: Float,
    val track: Int
) : Function1<Density, IntOffset> {

    override fun invoke(density: Density): IntOffset {
        val value = trackPose.value as RowPose
        // floor, not truncation, picks the lower column: col 2.25 gives lo 2 and weight 0.25,
        // while col -0.5 gives lo -1 and weight 0.5.
        val lo = floor(value.col).toInt()
        val tileFocusedW = PremiumHomeKt.getTILE_FOCUSED_W()
        val wide = value.wide
        val f = tileGapPx
        val live = Dimension.lerp(f, tileFocusedW, wide)
        val i1 = track
        // Interpolate between the x positions of the two columns around the fractional pose
        val x = density.roundToPx(Dp(Dimension.lerp(PremiumHomeKt.`PremiumRowTrack$xFor`(i1, f, live, lo),
            PremiumHomeKt.`PremiumRowTrack$xFor`(i1, f, live, lo + 1), value.col - lo)))
        return IntOffset(x, 0)
    }
}
