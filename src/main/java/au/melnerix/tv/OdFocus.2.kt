@file:JvmName("OdFocus")

package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a small uppercase label above a large bold value. alignEnd right-aligns both, for stats
 * placed at a row's end.
 */
@Composable
fun GameStat(label: String, value: String, colors: CalmPalette, alignEnd: Boolean = false) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
        modifier = Modifier.padding(vertical = 6.dp)
    ) {
        Text(label.uppercase(), color = colors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text(value, color = colors.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/** Top bar: accent game title + subtitle left, optional live stats right. */
@Composable
fun GameTopBar(
    title: String,
    sub: String,
    stats: List<Pair<String, String>>,
    colors: CalmPalette
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 80.dp, vertical = 28.dp)
    ) {
        Text(
            title.uppercase(),
            color = colors.accent,
            fontSize = 40.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 6.sp
        )
        // weight(1f) lets the subtitle take the leftover width, which pushes the stats to the
        // right edge.
        Text(
            "   $sub",
            color = colors.dim,
            fontSize = 26.sp,
            modifier = Modifier.weight(1f)
        )
        // Each stat is preceded by a 52 dp gap, including the first.
        stats.forEach { (l, v) ->
            Spacer(Modifier.width(52.dp))
            GameStat(l, v, colors, alignEnd = true)
        }
    }
}

/**
 * Tour spotlight: dims everything, cuts a rounded hole around the bounds of the focused
 * section, and places the step card below it (or at the bottom of the screen).
 */
@Composable
fun HomeTourSpotlight(stepIndex: Int, rect: Rect?) {
    // coerceIn keeps an out-of-range index on the first or last step; STEPS must be non-empty,
    // since coerceIn throws when the max is below the min.
    val step = HomeTour.STEPS[stepIndex.coerceIn(0, HomeTour.STEPS.lastIndex)]
    // Any index at or past the final step counts as last, so the primary button reads "Got it".
    val last = stepIndex >= HomeTour.STEPS.lastIndex
    val density = LocalDensity.current
    val pad = with(density) { 8.dp.toPx() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val bits = rect?.let { r ->
            val l = (r.left - pad).coerceAtLeast(0f)
            val t = (r.top - pad).coerceAtLeast(0f)
            // The padding is added on both sides. For example, a 200 px wide section at 2x density
            // (pad 16 px) gives a 232 px hole.
            val w = (r.width + pad * 2)
            val h = (r.height + pad * 2)
            Triple(Offset(l, t), Size(w, h), "")
        }
        if (bits != null) {
            val (hTL, hSize, _) = bits
            // This is the centre of the padded hole, used as the arrow's tip.
            val hole = Offset(hTL.x + hSize.width / 2f, hTL.y + hSize.height / 2f)
            Canvas(Modifier.fillMaxSize()) {
                // Dim everything except a rounded cut-out over the focused section.
                drawRect(
                    color = Color.Black.copy(alpha = 0.82f),
                    size = size,
                    blendMode = BlendMode.SrcOver
                )
                // BlendMode.Clear erases the dim layer drawn just before, which creates the
                // cut-out. The outline below must be drawn after this, or it would be erased too.
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = hTL,
                    size = hSize,
                    cornerRadius = CornerRadius(28.dp.toPx()),
                    blendMode = BlendMode.Clear
                )
                drawRoundRect(
                    color = InvadersColors.gold,
                    topLeft = hTL,
                    size = hSize,
                    cornerRadius = CornerRadius(28.dp.toPx()),
                    style = Stroke(width = 4.dp.toPx())
                )
                // Arrow from the card toward the highlighted section.
                val head = if (hole.y > size.height * 0.5f) hTL.y - 18.dp.toPx() else hTL.y + hSize.height + 18.dp.toPx()
                // The arrow starts 18 dp above the hole when the hole's centre is in the lower
                // half of the screen, and 18 dp below it otherwise.
                drawLine(
                    color = InvadersColors.gold,
                    start = Offset(hole.x, head),
                    end = hole,
                    strokeWidth = 4.dp.toPx()
                )
            }
        } else {
            Spacer(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.82f))
            )
        }

        // Step card: focus its first button every time the step changes.
        val cardW = 1100.dp
        // With no rect the card always takes the bottom branch, because cardMod also requires rect
        // != null.
        val below = rect == null || rect.top < maxHeight.value * 0.55f
        val cardMod = if (below && rect != null) {
            // The card's top padding equals the section's bottom edge plus 40 dp, converted from
            // px back to dp.
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = with(density) { (rect.top + rect.height + 40.dp.toPx()).toDp() })
                .width(cardW)
        } else {
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 60.dp)
                .width(cardW)
        }
        Column(
            modifier = cardMod
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xFF14181C))
                .border(2.dp, InvadersColors.edge, RoundedCornerShape(22.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                "HOME TOUR  ·  ${stepIndex + 1} OF ${HomeTour.STEPS.size}",
                color = InvadersColors.gold,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 4.sp
            )
            Text(step.title, color = InvadersColors.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text(step.body, color = InvadersColors.text, fontSize = 26.sp)
            Spacer(Modifier.height(4.dp))
            val firstBtn = androidx.compose.runtime.remember { FocusRequester() }
            // Keyed on stepIndex, so focus is requested again on every step change. Effects run
            // after composition, so the Box holding the requester exists by then. A failed request
            // is ignored and the card still shows.
            androidx.compose.runtime.LaunchedEffect(stepIndex) {
                try { firstBtn.requestFocus() } catch (_: Throwable) { }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // The focusable Box gives the requester a node to focus. Only the first button is
                // wrapped.
                Box(Modifier.focusRequester(firstBtn).focusable()) {
                    InvadersButton(if (last) "Got it" else "Next", true)
                }
                InvadersButton("Skip tour", false)
            }
        }
    }
}

/**
 * Fixed-size menu button that is filled with the accent colour when selected. A non-null hint is
 * shown at the right between ‹ › marks.
 */
@Composable
fun InvadersButton(
    label: String,
    selected: Boolean,
    hint: String? = null
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(620.dp)
            .height(84.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) InvadersColors.accent else Color(0xFF1B2532))
            .padding(horizontal = 36.dp)
    ) {
        Text(
            label,
            color = if (selected) InvadersColors.bg else InvadersColors.text,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        if (hint != null) {
            Text(
                "‹  $hint  ›",
                color = if (selected) InvadersColors.bg else InvadersColors.dim,
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
fun InvadersField(game: InvadersGame, tick: Int, modifier: Modifier = Modifier) {
    // Stable starfield stars (regenerated each composition would shimmer). Seeded once.
    val stars = remember {
        // The fixed seed gives the same star layout on every launch, not just across
        // recompositions.
        val rnd = kotlin.random.Random(5)
        // 140 stars, each holding three values in [0, 1).
        List(140) { Triple(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat()) }
    }
    val textMeasurer = rememberTextMeasurer()

    // Fixed logical canvas size for the arena.
    val aw = 1600.dp
    // The arena is always 1600 × 860 dp, whatever size the caller's modifier requests.
    val ah = 860.dp
    Box(
        modifier = modifier
            .size(aw, ah)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.verticalGradient(
                    listOf(InvadersColors.field, Color(0xFF111A33))
                )
            )
            .border(3.dp, InvadersColors.edge, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = invadersFieldDraw(tick, stars, game, textMeasurer)
        )
    }
}
