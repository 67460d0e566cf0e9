package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/** How a fixed design canvas fits the screen. */
object ScreenFitMath {
    /**
     * The scale that fits a [w] by [h] design inside a [screenW] by [screenH] screen whole, and the
     * canvas size at that scale: the design size grown on the spare axis so the canvas fills the
     * screen.
     */
    fun fit(screenW: Float, screenH: Float, w: Float, h: Float): `ScreenFitMath$Fit` {
        val scale = minOf(screenW / w, screenH / h)
        return `ScreenFitMath$Fit`(scale, screenW / scale, screenH / scale)
    }
}

/**
 * Lays [content] out on a fixed [w] by [h] canvas (in dp) and scales it to fill the screen, so a
 * screen designed at 1920x1080 (or 960x540) looks the same on every TV. [bg] fills the whole screen.
 * The TV's screen fit ([DisplayFit.factor], Advanced settings > This TV) shrinks it a little more
 * when the TV cuts off its edges.
 */
@Composable
fun ScreenFit(w: Float, h: Float, bg: Color = Color.Black, content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.Center) {
        val fit = ScreenFitMath.fit(maxWidth.value, maxHeight.value, w, h)
        Box(
            Modifier
                .requiredSize(fit.canvasW.dp, fit.canvasH.dp)
                .graphicsLayer { scaleX = fit.scale * DisplayFit.factor; scaleY = fit.scale * DisplayFit.factor },
        ) { content() }
    }
}

/**
 * [ScreenFit] on the 1920x1080 design canvas, with nothing behind it: home lays its 1080 overlays
 * (Settings) over the dashboard this way.
 */
@Composable
fun ScreenFit1080(content: @Composable () -> Unit) = ScreenFit(1920f, 1080f, Color.Transparent, content)
