package au.melnerix.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.min

/**
 * The body of [FitBox]: lays [content] out at the design size, designW x designH dp, and scales it
 * uniformly to fit the space the BoxWithConstraints offers.
 */
class FitBoxContent(
    private val designW: Float,
    private val designH: Float,
    private val content: @Composable BoxScope.() -> Unit,
) {
    @Composable
    operator fun invoke(bwc: BoxWithConstraintsScope) {
            // Uniform scale that fits the design size into the available space
            val scale = min(bwc.maxWidth.value / designW, bwc.maxHeight.value / designH)
            // For example, a 1920×1080 design in a 960×600 dp box gives min(0.5, 0.556) = 0.5.
            val sc = scale
            // Keying remember on the scale keeps the same lambda, so the layer block is only
            // replaced when the scale changes.
            val layer: GraphicsLayerScope.() -> Unit = remember(sc) { { scaleX = sc; scaleY = sc } }
            Box(
                modifier = Modifier
                    .requiredSize(designW.dp, designH.dp)
                    .graphicsLayer(layer),
                contentAlignment = Alignment.Center,
                content = content
            )
    }
}

/** [content] designed at [designW] x [designH], scaled uniformly to fit [modifier]'s space and
 *  centred in it. */
@Composable
fun FitBox(designW: Dp, designH: Dp, modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    val body = FitBoxContent(designW.value, designH.value, content)
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) { body(this) }
}
