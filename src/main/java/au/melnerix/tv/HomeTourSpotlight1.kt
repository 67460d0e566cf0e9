/*
 * Lays out the home tour overlay inside a constrained box. The target rectangle, padded on every
 * side, drives four float animations that a full-screen canvas reads to draw the dimmed spotlight.
 * The same padded rectangle decides where the coach card sits: below, above, right or left of the
 * highlight, tried in that order. The spotlight and the card glide with the same 450 ms tween.
 * With no target, the spotlight shrinks to the screen centre and the card is centred.
 */
package au.melnerix.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.Tv2

/** Content of the tour's `BoxWithConstraints`: dims the screen around the highlighted
 *  [target] (grown by [pad]) and places the coach card for step [step] beside it. */
class HomeTourSpotlight1(
    val target: Rect?, val density: Density, val pad: Float,
    val s: HomeTour.Step, val step: Int, val last: Boolean,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    /**
     * The constraints are in pixels and feed the spotlight, but the card is placed in dp. Rect
     * values are therefore converted through density wherever the two meet.
     */
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        val widthPx = scope.constraints.maxWidth.toFloat()
        val heightPx = scope.constraints.maxHeight.toFloat()
        // Grows the target by pad pixels each way; for example, left 100 and right 300 with pad 8
        // become 92 and 308.
        val rect = target?.let {
            Rect(it.left - pad, it.top - pad, it.right + pad, it.bottom + pad)
        }
        val glide = tween<Float>(450, easing = DPAD_GLIDE_EASING)
        // Without a target, all four edges animate to the centre point. This collapses the hole to
        // zero size, so the canvas draws only the wash.
        val left = animateFloatAsState(rect?.left ?: (widthPx / 2), glide, label = "tourL")
        val top = animateFloatAsState(rect?.top ?: (heightPx / 2), glide, label = "tourT")
        val right = animateFloatAsState(rect?.right ?: (widthPx / 2), glide, label = "tourR")
        val bottom = animateFloatAsState(rect?.bottom ?: (heightPx / 2), glide, label = "tourB")
        val accent = Tv2.palette.accent
        val cornerPx = with(density) { 22.dp.toPx() }
        // The offscreen compositing strategy gives the canvas its own layer. The clear blend mode
        // in the drawing function needs that layer to cut the hole through the wash alone.
        Canvas(
            Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
            remember(right, left, top, bottom, cornerPx, accent, density) {
                HomeTourSpotlightCanvasLambda(cornerPx, accent, density, right, left, top, bottom)
            }::invoke,
        )
        val maxWidth = scope.maxWidth
        val maxHeight = scope.maxHeight
        // Coach card — vertical position follows the target too (prefer below the highlight).
        val cardW = 360f
        val cardH = 200f
        val gap = 16f
        val pos = if (rect == null) {
            (maxWidth.minus(cardW.dp) / 2) to (maxHeight.minus(cardH.dp) / 2)
        } else {
            val cl = with(density) { ((rect.left + rect.right) / 2f).toDp() } - (cardW / 2).dp
            // Centres the card under the target's midpoint, clamped 16dp inside each side.
            // coerceIn needs maxWidth of at least 392dp so that the range is not empty.
            val clamped = cl.coerceIn(gap.dp, maxWidth - cardW.dp - gap.dp)
            val belowY = with(density) { rect.bottom.toDp() } + gap.dp
            val aboveY = with(density) { rect.top.toDp() } - gap.dp - cardH.dp
            val rightX = with(density) { rect.right.toDp() } + gap.dp
            val leftX = with(density) { rect.left.toDp() } - gap.dp - cardW.dp
            // Side placements centre the card on the target vertically, kept 8dp inside the top
            // and bottom edges. This range needs maxHeight of at least 216dp.
            val cvCentered = (with(density) { ((rect.top + rect.bottom) / 2f).toDp() } - (cardH / 2).dp)
                .coerceIn(8.dp, maxHeight - cardH.dp - 8.dp)
            // The first placement that fits wins. Take a 540dp-tall screen with the target from
            // 300dp to 400dp: below would end at 616dp, which is past 532dp, so the card goes
            // above at 84dp.
            when {
                belowY + cardH.dp <= maxHeight - 8.dp -> clamped to belowY
                aboveY >= 8.dp -> clamped to aboveY
                rightX + cardW.dp <= maxWidth - 8.dp -> rightX to cvCentered
                leftX >= 8.dp -> leftX to cvCentered
                else -> clamped to (maxHeight - cardH.dp - 8.dp) // nothing fits: pin to the bottom edge
            }
        }
        // The card glides to its new spot with the same tween as the spotlight.
        val cardTweenSpec = tween<Dp>(450, easing = DPAD_GLIDE_EASING)
        // Both offsets animate from the card's previous position, so moving between steps slides
        // the card rather than jumping it.
        val cardX by animateDpAsState(pos.first, cardTweenSpec, label = "tourCardX")
        val cardY by animateDpAsState(pos.second, cardTweenSpec, label = "tourCardY")
        Column(
            Modifier
                .offset(cardX, cardY)
                .width(cardW.dp)
                .heightIn(min = 120.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Tv2.palette.bgDeep)
                .border(1.dp, Tv2.palette.accent.copy(alpha = 0.55f), RoundedCornerShape(18.dp))
                .padding(20.dp, 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Tv2.palette.accent.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(s.icon, null, Modifier.size(19.dp), tint = Tv2.palette.text)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    // Step is zero-based, so the first step reads "1 of" the total.
                    Text("${step + 1} of ${HomeTour.STEPS.size}",
                        color = Tv2.palette.accent300, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text(s.title, color = Tv2.palette.text, fontSize = 20.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
            Text(s.body, color = Tv2.textAlpha(85), fontSize = 14.sp, lineHeight = 20.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Draws one dot per tour step. The current step's dot is 7dp and accent-coloured;
                // the rest are 5dp and faint.
                HomeTour.STEPS.indices.forEach { i ->
                    Box(Modifier.padding(end = 5.dp).size(if (i == step) 7.dp else 5.dp)
                        .clip(CircleShape)
                        .background(if (i == step) Tv2.palette.accent
                            else Tv2.textAlpha(30)))
                }
                // The weighted spacer pushes the key hint to the card's right edge.
                Spacer(Modifier.weight(1f))
                // On the last step the hint offers only finishing; earlier steps list next, back
                // and skip.
                Text(if (last) "OK to finish" else "OK next  \u00b7  \u25c0 back  \u00b7  Back to skip",
                    color = Tv2.textAlpha(60), fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
