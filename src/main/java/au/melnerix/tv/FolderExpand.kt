/*
 * Animates a folder tile opening into a large centred panel and closing back, and draws the tile
 * face as a grid of preview cells. FolderExpand runs a caller-owned Animatable from 0 (closed) to
 * 1 (open) whenever `open` changes. Each layer reads `motion.value` only inside draw, layout or
 * graphics-layer blocks, so frames update without recomposition. These layers are the scrim, the
 * growing clipped panel, the face scaled up inside it, and the fading content. Geometry
 * interpolates between the source rect `from` and an end rect of 92% by 88% of the available
 * space. FolderTileFace fits the grid to its own size and adds an overflow badge and a title row.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Easing shared by the opening and closing tweens in FolderExpand.
 */
val FOLDER_EASE: CubicBezierEasing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

/**
 * `from` is used directly as pixel coordinates inside this full-size box, so it must be in that
 * box's coordinate space. A null rect, or one 1px or less in either dimension, falls back to a
 * centred box.
 */
@Composable
fun FolderExpand(
    open: Boolean,
    motion: Animatable<Float, AnimationVector1D>,
    from: Rect?,
    round: Boolean = false,
    face: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Keyed on `open`, so each toggle cancels the running animation and animates on from the
    // current value. Reversing mid-way continues from the current value, not from the end.
    LaunchedEffect(open) {
        // Let two frames pass before opening from the closed state.
        if (open && motion.value < 0.01f) {
            // The wait only happens when opening from nearly closed (below 0.01). A reopen during
            // a close starts at once.
            repeat(2) { androidx.compose.runtime.withFrameNanos { } }
        }
        // These are full tween durations, so a reversal from halfway still takes 300 or 230 ms.
        val duration =
            if (open) 300 else 230
        motion.animateTo(
            targetValue = if (open) 1f else 0f,
            animationSpec =
                tween(
                    durationMillis = duration,
                    easing = FOLDER_EASE,
                ),
        )
    }
    // derivedStateOf recomposes only when the value crosses 0.001, not on every animation frame.
    val drawing by
        remember(motion) { derivedStateOf { motion.value > 0.001f } }
    // While closing, `drawing` stays true until motion nearly reaches 0, so the panel can animate
    // out before nothing is emitted.
    if (!open && !drawing) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        fun lerp(start: Float, stop: Float, fraction: Float): Float = (stop - start) * fraction + start

        val sw = constraints.maxWidth.toFloat()
        val sh = constraints.maxHeight.toFloat()
        // End rect example for a 1920x1080 px space: endW 1766.4, endH 950.4, endL 76.8, endT
        // 64.8.
        val endW =
            sw * 0.92f
        val endH =
            sh * 0.88f
        val endL =
            (sw - endW) / 2
        val endT =
            (sh - endH) / 2
        // Without a usable source rect, grow from a small box in the centre.
        val src =
            from?.takeIf { it.width > 1f && it.height > 1f }
                ?: Rect(
                    sw / 2 - sw * 0.1f,
                    sh / 2 - sh * 0.1f,
                    sw / 2 + sw * 0.1f,
                    sh / 2 + sh * 0.1f,
                )
        // Captured here because the layout and graphics-layer lambdas below convert dp and px
        // outside composition.
        val density = LocalDensity.current
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind {
                    // Scrim alpha follows motion in the draw phase only.
                    quickPanelScrim(motion.value)
                },
        )
        // Size and position are interpolated per frame in the layout phase. For example, with src
        // 200x120 at (100,300), the end rect above and f=0.5, the child is 983x535 placed at
        // (88,182).
        Box(
            Modifier.layout { measurable, cons ->
                val f = motion.value
                // coerceAtLeast(1) keeps the fixed constraints valid even for tiny rects.
                val w =
                    lerp(src.width, endW, f)
                        .roundToInt()
                        .coerceAtLeast(1)
                val h =
                    lerp(src.height, endH, f)
                        .roundToInt()
                        .coerceAtLeast(1)
                val p =
                    measurable.measure(Constraints.fixed(w, h))
                // Reports the full incoming size, so placement coordinates share the parent's
                // origin, which is where `from` is measured.
                layout(cons.maxWidth, cons.maxHeight) {
                    p.place(
                        lerp(src.left, endL, f).roundToInt(),
                        lerp(src.top, endT, f).roundToInt()
                    )
                }
            },
            contentAlignment = Alignment.TopStart,
        ) {
            // Final corner radius in px, matching the 24.dp pill used when `round` is false.
            val rPx =
                with(density) { 24.dp.toPx() }
            val pill = RoundedCornerShape(24.dp)
            Box(
                (when {
                    // At f=0 the radius is min(22% of src width, half src height); for 200x120
                    // that is min(44,60)=44 px. At f=1 the radius becomes rPx. Capping at half the
                    // height keeps the shape no rounder than a pill.
                    round ->
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                val b = 1f - motion.value
                                val pad =
                                    min(
                                        b * (src.width * 0.22f),
                                        b * (src.height / 2),
                                    )
                                shape =
                                    RoundedCornerShape(
                                        pad + rPx * motion.value
                                    )
                                clip = true
                            }
                    else -> Modifier.fillMaxSize().clip(pill)
                }.background(
                    Brush.verticalGradient(
                        listOf(
                            Tv2.palette.tileTop.copy(alpha = 0.96f),
                            Tv2.palette.bgDeep.copy(alpha = 0.98f),
                        )
                    )
                ).then(
                    if (round) {
                        // The round variant has no border.
                        Modifier
                    } else {
                        Modifier.border(
                            1.dp,
                            Tv2.palette.text.copy(alpha = 0.12f),
                            pill
                        )
                    }
                )),
                contentAlignment = Alignment.TopStart,
            ) {
                // The face is measured at the source tile's rounded pixel size, at least 1x1,
                // whatever the panel's current size.
                val cellW =
                    (src.width)
                        .roundToInt().coerceAtLeast(1)
                val cellH =
                    (src.height)
                        .roundToInt().coerceAtLeast(1)
                // The face keeps the source tile's size and is scaled up with the panel.
                Box(
                    Modifier
                        .layout { measurable, cons ->
                            val p =
                                measurable.measure(
                                    Constraints.fixed(cellW, cellH)
                                )
                            // Placed at the panel's top-left, matching the scale origin below; the
                            // panel's clip hides any overflow.
                            layout(cons.maxWidth, cons.maxHeight) {
                                p.place(0, 0)
                            }
                        }.graphicsLayer({
                            // Uniform scale keeps the face's aspect ratio. For 200x120 into
                            // 1766.4x950.4 the end scale is min(8.83, 7.92)=7.92, so the face
                            // fills the height at full open.
                            val fan =
                                lerp(
                                    1f,
                                    min(endW / src.width, endH / src.height),
                                    motion.value,
                                )
                            scaleX = fan
                            scaleY = fan
                            transformOrigin = TransformOrigin(0f, 0f)
                        })
                ) { face() }
            }
        }
        // Content is laid out once at its final rect and only transformed. Its layout never
        // changes size while animating.
        Box(
            Modifier
                .offset {
                    IntOffset(endL.roundToInt(), endT.roundToInt())
                }.size(
                    with(density) { endW.toDp() },
                    with(density) { endH.toDp() },
                ).graphicsLayer {
                    val f = motion.value
                    // With the numbers above, goalS = min(0.113, 0.126) = 0.113, so at f=0 the
                    // content fits inside the source rect.
                    val goalS =
                        min(
                            (src.width) / endW,
                            (src.height) / endH,
                        )
                    val s = lerp(goalS, 1f, f)
                    scaleX = s
                    scaleY = s
                    // The default transform origin is the centre, so scaling plus this offset puts
                    // the content's centre on the source centre at f=0. In the example that offset
                    // is (200-960, 360-540) = (-760, -180).
                    translationX =
                        lerp(
                            src.center.x - (endL + endW / 2),
                            0f,
                            f,
                        )
                    translationY =
                        lerp(
                            src.center.y - (endT + endH / 2),
                            0f,
                            f,
                        )
                    // Invisible-ish until f=0.25, full by f=0.75; clamped to 0.004 rather than 0,
                    // so the layer is never fully transparent.
                    alpha =
                        ((f - 0.25f) / 0.5f)
                            .coerceIn(0.004f, 1f)
                }.padding(horizontal = 26.dp, vertical = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/**
 * Calls `cell(i, modifier)` only for slot indices below `count`; other slots stay as bare brush
 * tiles.
 */
@Composable
fun FolderTileFace(
    title: String,
    count: Int,
    cell: @Composable (Int, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    brush: Brush =
        Brush.verticalGradient(
            listOf(
                Tv2.palette.text.copy(alpha = 0.10f),
                Tv2.palette.text.copy(alpha = 0.04f),
            ),
        ),
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Tiles under 130dp tall use a single row of at most 4 columns. They reserve 26dp at the
        // bottom for the title, skip the badge and gradient, and always show the count.
        val tiny = maxHeight < 130.dp
        // Grid shape follows the tile's aspect ratio.
        val (bRows, bCols) =
            if (maxWidth.value > 0 && maxHeight.value > 0) {
                // Row count comes from height bands: below 70dp gives 1, below 300dp gives 2,
                // otherwise 3.
                val rows =
                    when {
                        maxHeight.value < 70f -> 1
                        maxHeight.value < 300f -> 2
                        else -> 3
                    }
                // Estimates how many 16:9 cells fit per row, ignoring gaps. A 320x180dp tile with
                // 2 rows gives 1.78*2*0.5625 = 2 columns.
                val theory =
                    (maxWidth.value / maxHeight.value * rows * 9f / 16f)
                        .roundToInt()
                // Column bounds: 3..6 for one row, 2..4 for two and 2..3 for three (integer 9/3).
                // A non-tiny face never has more than 9 slots.
                val cols =
                    theory.coerceIn(
                        if (rows == 1) 3 else 2,
                        if (rows == 1) 6 else 9 / rows,
                    )
                rows to cols
            } else {
                // A zero-sized tile falls back to 2x2, which also avoids dividing by zero above.
                2 to 2
            }
        val rows =
            if (tiny) 1 else bRows
        val cols =
            if (tiny) minOf(bCols, 4) else bCols
        val shown =
            rows * cols
        Column(
            Modifier
                .fillMaxSize()
                .padding(5.dp, 5.dp, 5.dp, if (tiny) 26.dp else 5.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            repeat(rows) { r ->
                Row(
                    Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement =
                        Arrangement.spacedBy(4.dp),
                ) {
                    repeat(cols) { c ->
                        val i = r * cols + c
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(14.dp))
                                .background(brush),
                        ) {
                            if (i < count) {
                                cell(i, Modifier.fillMaxSize())
                            }
                            // With count 10 and shown 6, the last slot still draws cell 5 under
                            // the overlay and reads "5+". That covers items 5 to 9, hence the +1.
                            if (!tiny && i == shown - 1 && count > shown) {
                                Box(
                                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "${count - shown + 1}+",
                                        color = Color.White,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Darkening band behind the title, over the bottom 42% of the tile.
        if (!tiny) {
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.42f).background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f)))
                )
            )
        }
        Row(
            Modifier.align(Alignment.BottomStart).padding(horizontal = if (tiny) 10.dp else 14.dp, vertical = if (tiny) 4.dp else 10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(title, modifier = Modifier.weight(1f, fill = false), color = Color.White, fontSize = if (tiny) 15.sp else 20.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The count appears when tiny or when all items fit (count 1..shown). An overflowing
            // tile shows the badge instead, and an empty one shows nothing.
            if (tiny || count in 1..shown) Text("$count  ", modifier = Modifier.padding(bottom = 2.dp), color = Color.White.copy(alpha = 0.7f), fontSize = if (tiny) 12.sp else 14.sp, maxLines = 1)
        }
    }
}

/**
 * The scrim behind an opening panel, as the quick panel's: black at 28% faded in by [fraction]
 * (0 closed, 1 open).
 */
fun androidx.compose.ui.graphics.drawscope.DrawScope.quickPanelScrim(fraction: Float) {
    // Clamping keeps alpha between 0 and 0.28 whatever fraction is passed.
    drawRect(Color.Black.copy(alpha = 0.28f * fraction.coerceIn(0f, 1f)))
}
