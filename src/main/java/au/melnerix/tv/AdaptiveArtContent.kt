package au.melnerix.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * Content of an adaptive art slot. The art keeps its [artAspect] and fills the slot's
 * height when the slot is wider than the art, otherwise its width. Without a [keyAspect]
 * the art is fitted, with one it is cropped. When the slot is wider than the art and there
 * is no [keyAspect], the art's left and right edges fade out into colours blended from the
 * first two [tones].
 */
@Composable
fun BoxWithConstraintsScope.AdaptiveArtContent(
    artAspect: Float,
    keyAspect: Float?,
    tones: List<Color>,
    painter: Painter,
    contentDescription: String?,
) {
    // A zero-size slot takes the art's own aspect, so it counts as not wider: no fade, and the art
    // fills the width.
    val hostAspect = if (maxHeight > 0.dp && maxWidth > 0.dp) maxWidth / maxHeight else artAspect
    val fitsWidth = hostAspect > artAspect
    val fade = fitsWidth && keyAspect == null
    val scale = if (keyAspect == null) ContentScale.Fit else ContentScale.Crop
    val fill = if (fitsWidth) Modifier.fillMaxHeight() else Modifier.fillMaxWidth()
    // Height is matched first only when the slot is wider than the art, so the art spans the full
    // height there.
    val fadeModifier = Modifier.aspectRatio(artAspect, fitsWidth).drawWithContent {
        // The art is drawn first so the fade bands paint over its edges.
        drawContent()
        if (fade) {
            val w = size.width
            val h = size.height
            // Share of the slot's width that the drawn art leaves uncovered on each side,
            // used to pick the blend between the two tones.
            val over = ((h * hostAspect - w) / (h * hostAspect * 2f)).coerceIn(0f, 1f)
            // Fading needs at least two tones. Example: slot aspect 2, art 150×100 gives over =
            // (200 − 150) / 400 = 0.125.
            val lo = lerp(tones[0], tones[1], over)
            val hi = lerp(tones[0], tones[1], 1f - over)
            // Width of each edge fade band.
            val band = w * 0.12f
            drawRect(
                Brush.horizontalGradient(listOf(lo, lo.copy(alpha = 0f)), 0f, band),
                size = Size(band, h),
            )
            drawRect(
                Brush.horizontalGradient(listOf(hi.copy(alpha = 0f), hi), w - band, w),
                topLeft = Offset(w - band, 0f),
                size = Size(band, h),
            )
        }
    }
    Image(
        painter = painter,
        contentDescription = contentDescription,
        contentScale = scale,
        modifier = fill.then(fadeModifier),
    )
}
