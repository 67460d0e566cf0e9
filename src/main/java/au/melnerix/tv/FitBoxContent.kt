package au.melnerix.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import kotlin.jvm.functions.Function3
import kotlin.math.min

class FitBoxContent(
    private val designW: Float,
    private val designH: Float,
    private val content: @Composable BoxScope.() -> Unit,
) : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(bwc: Any?, composer: Any?, changed: Any?) {
        val bwc = bwc as BoxWithConstraintsScope
        val composer = composer as ComposerImpl
        val changed = (changed as Number).toInt()
        var dirty = changed
        if (changed and 6 == 0) dirty = changed or (if (composer.changed(bwc)) 4 else 2)
        // Only bwc is compared, so this skips when bwc is unchanged and the force bit is clear.
        if (dirty and 0x13 == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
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
}
