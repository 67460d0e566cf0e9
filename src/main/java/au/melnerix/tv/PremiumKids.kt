/*
 * Draws the kids hero on a TV screen, along with its backdrop, star field, spinner and a
 * full-screen curtain transition. PremiumKidsHero lays out one column per show plus a mystery
 * tile. It maps columns to shows through showAt and wraps each tile in kidsTileFrame for the focus
 * scale and outline. The focused column index col drives tile focus and the hint line. When col
 * equals mysteryCol, it also drives a background fetch of poster URLs at the same pixel size
 * KidsPoster requests. KidsSwitchOverlay runs one fixed sequence per composition: cover, swap,
 * wait for ready, reveal, done.
 */
package au.melnerix.tv

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

// Gradient colour pairs for show tiles, picked by tmdb id.
val KIDS_CARD_COLOURS = listOf(
    Color(0xFFFF4D6D) to Color(0xFFE5133A),
    Color(0xFFFF9EC4) to Color(0xFFF06292),
    Color(0xFF6EC6FF) to Color(0xFF2E86DE),
    Color(0xFF7BE07B) to Color(0xFF2FB344),
    Color(0xFFFFC94D) to Color(0xFFFF9800),
    Color(0xFFB98CFF) to Color(0xFF7C4DFF),
)

// Kids hero-strip tile size.
val HERO_TILE_W = 230.dp
/**
 * The frame, poster decode, prefetch, logo box and character offset are all derived from these two
 * sizes, so changing them changes every one of those.
 */
val HERO_TILE_H = 130.dp

// Height of the slot the characters stand in above a tile.
val KIDS_CHARACTER_H = 150.dp

// Fixed height of the whole kids hero.
val KIDS_HERO_H = 790.dp

/**
 * Horizontal spacing between tiles in the hero strip.
 */
val HERO_GAP = 12.dp
/**
 * The opt-in is needed because passing variationSettings to Font is experimental text API.
 */
@OptIn(ExperimentalTextApi::class)
val KidsFont = FontFamily(Font(R.font.genre_fredoka, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))))

/**
 * col is the focused column, and any negative value means no tile is focused, so the hint is
 * blank. Valid columns run from 0 to shows.size, because the mystery tile takes one of them.
 */
@Composable
fun PremiumKidsHero(hero: OdRow.KidsHero, col: Int, mysteryItem: OdMystery?, posterUrls: List<String>) {
    val shows = hero.shows
    val context = LocalContext.current
    val density = LocalDensity.current
    val mysteryFocused = col == hero.mysteryCol
    // The effect restarts whenever focus moves onto or off the mystery tile or the URL list
    // changes. Leaving the tile cancels the running block, but requests already enqueued are not
    // cancelled here.
    LaunchedEffect(mysteryFocused, posterUrls) {
        // Warm the image cache at tile size while the mystery tile has focus.
        if (!mysteryFocused) return@LaunchedEffect
        // These pixel sizes match KidsPoster's request size, so the prefetched decodes are the
        // same size the tile later asks for.
        val width = with(density) { HERO_TILE_W.roundToPx() }
        val height = with(density) { HERO_TILE_H.roundToPx() }
        posterUrls.forEach { url ->
            context.imageLoader.enqueue(ImageRequest.Builder(context).data(url).size(width, height).build())
        }
    }
    // Bottom arrangement pins the strip and hint line to the bottom of the fixed 790dp column,
    // leaving the space above empty.
    Column(Modifier.fillMaxWidth().height(KIDS_HERO_H), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
        // The strip only makes room for characters when a show has one.
        val anyCharacter = shows.any { it.character != null }
        // With characters, the strip is 130 + 16 + 150 = 296dp tall; without any, it is 146dp.
        val hubStripH = HERO_TILE_H + 16.dp + (if (anyCharacter) KIDS_CHARACTER_H else 0.dp)
        Row(Modifier.height(hubStripH), horizontalArrangement = Arrangement.spacedBy(HERO_GAP), verticalAlignment = Alignment.Bottom) {
            // shows.size + 1 iterations cover every show plus the mystery column. showAt returns
            // null only for the mystery column within this range, which is how the mystery tile is
            // chosen.
            repeat(shows.size + 1) { idx ->
                val item = hero.showAt(idx)
                val tileFocused = idx == col
                // The character image is placed first, so the tile is drawn over the part of the
                // character that overlaps its top edge.
                Box(Modifier.width(HERO_TILE_W).padding(bottom = 8.dp), contentAlignment = Alignment.BottomCenter) {
                    item?.character?.let { KidsCharacters(it, tileFocused) }
                    if (item == null) KidsMysteryTile(tileFocused, mysteryItem) else KidsShowTile(item, tileFocused)
                }
            }
        }
        // For a show column, the hint joins the kind and the year with a spaced bullet, and a null
        // year is dropped. For example, a tv item becomes "Show  •  " followed by the year, and a
        // movie with no year becomes just "Movie".
        val hintText = when {
            col < 0 -> null
            // The mystery hint follows the pick's state: nothing picked yet, picked but still
            // shuffling, or landed.
            col == hero.mysteryCol -> if (mysteryItem == null) "Mystery pick  ·  press OK for a surprise" else if (mysteryItem.landed) "Ta-da!" else "Shuffling…"
            else -> hero.showAt(col)?.let { focusedItem ->
                listOf(if (focusedItem.mediaType == "tv") "Show" else "Movie", focusedItem.year).filterNotNull().joinToString("  •  ")
            }
        }
        // The text is always laid out at a fixed 30dp height, even when the hint is null, so the
        // strip does not jump as focus changes.
        Text(
            hintText.orEmpty(),
            Modifier.padding(top = 4.dp, bottom = 6.dp).height(30.dp),
            color = Color.White,
            fontSize = 21.sp,
            fontFamily = KidsFont,
            style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.55f), Offset(0f, 1f), 4f)),
            overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false,
        )
    }
}

// A show tile's art: the card gradient, a light sheen and the title logo
// once its metadata has settled.
@Composable
fun KidsShowArt(item: OdItem) {
    // Only meta.settled and meta.meta?.logoPath are read here. The logo waits for settled, and
    // logoPath may be null when passed on.
    val meta = rememberTitleMetaLook(item.mediaType, item.tmdbId, 0L)
    // mod rather than rem keeps the index non-negative. For example, id 13 gives colour pair 1 and
    // id -1 gives pair 5.
    val (from, to) = KIDS_CARD_COLOURS[item.tmdbId.mod(KIDS_CARD_COLOURS.size)]
    Box(
        Modifier.fillMaxSize().background(Brush.linearGradient(listOf(from, to))),
        contentAlignment = Alignment.TopStart,
    ) {
        // The sheen runs from 22% white at the top to fully transparent at 45% of the tile height.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.White.copy(alpha = 0.22f), 0.45f to Color.Transparent)))
        // The logo box is 206 by 104dp, which is the tile size minus the 12dp side and 13dp top
        // and bottom padding.
        if (meta.settled) PremiumTitleLogo(item.title, meta.meta?.logoPath, HERO_TILE_W - 24.dp, HERO_TILE_H - 26.dp, 34.sp, Modifier.align(Alignment.Center).padding(horizontal = 12.dp, vertical = 13.dp), OdWordmarkStyle.Kids, true, Alignment.Center, false)
    }
}

/**
 * The font size is 36% of the box size, so a 100dp face uses 36sp text.
 */
@Composable
fun KidsAvatarFace(size: Dp) {
    Box(Modifier.size(size).background(Brush.linearGradient(KidsColours.all)), contentAlignment = Alignment.Center) {
        Text("kids", color = Color.White, fontSize = (size.value * 0.36f).sp, fontFamily = KidsFont, style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.4f), Offset(0f, 2f), 4f)))
    }
}

// The "Kids" wordmark, one box per letter so [letterLayer] can animate
// each letter on its own.
@Composable
fun KidsWordmark(fontSize: TextUnit, modifier: Modifier = Modifier, letterLayer: ((Int) -> GraphicsLayerScope.() -> Unit)? = null) {
    // Accessibility sees only "Kids" for the whole row, not the four single-letter texts.
    Row(
        modifier.clearAndSetSemantics { contentDescription = "Kids" },
        verticalAlignment = Alignment.Bottom,
    ) {
        "Kids".forEachIndexed { i, glyph ->
            val shown = KidsColours.all[i % KidsColours.all.size]
            // Letters take colours from KidsColours.all in turn, wrapping by index. letterLayer(i)
            // is evaluated inside the layer block, so it is re-applied each time the layer
            // updates.
            Box(if (letterLayer != null) Modifier.graphicsLayer { letterLayer(i)(this) } else Modifier) {
                // A white outline drawn under the coloured fill.
                Text(glyph.toString(), fontSize = fontSize, fontFamily = KidsFont,
                    style = TextStyle(color = Color.White, drawStyle = Stroke(width = fontSize.value * 0.16f)))
                // This fill text is drawn over the outline. The outline width is in pixels, at
                // 0.16 times the sp number, so 56.sp gives an 8.96px stroke.
                Text(glyph.toString(), fontSize = fontSize, fontFamily = KidsFont,
                    style = TextStyle(color = shown, shadow = Shadow(Color.Black.copy(alpha = 0.35f), Offset(0f, fontSize.value * 0.06f), fontSize.value * 0.08f)))
            }
        }
    }
}

// The columns hold the shows with the mystery tile at mysteryCol; shows
// after it are shifted one column right.
fun OdRow.KidsHero.showAt(col: Int): OdItem? {
    // With mysteryCol 2, columns 0 and 1 give shows[0] and shows[1], column 2 gives null, and
    // column 3 gives shows[2].
    if (col == mysteryCol) return null
    // getOrNull returns null for a negative column or one past the end, so those columns read the
    // same as the mystery column.
    return if (col < mysteryCol) shows.getOrNull(col) else shows.getOrNull(col - 1)
}

@Composable
fun KidsShowTile(item: OdItem, focused: Boolean) {
    val frame = kidsTileFrame(focused)
    // mergeDescendants is false, so the tile exposes the title without merging in its children's
    // semantics.
    Box(frame.semantics(mergeDescendants = false) { contentDescription = item.title }, contentAlignment = Alignment.TopStart) {
        KidsShowArt(item)
    }
}

// Focus scale, outline and rounded clip shared by the hero tiles.
@Composable
fun kidsTileFrame(focused: Boolean): Modifier {
    // A focused tile grows 8% over 220ms.
    val scale = animateFloatAsState(if (focused) 1.08f else 1.0f, tween(220, easing = FastOutSlowInEasing), label = "kidsTile")
    val corner = 12.dp
    val shape = RoundedCornerShape(corner)
    // Scaling in graphicsLayer does not change layout, so neighbouring tiles stay put. The outline
    // is applied before clip, which keeps it outside the clipped content.
    return Modifier.size(HERO_TILE_W, HERO_TILE_H)
        .graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
        }
        .premiumOutline(focused, Color.White, corner)
        .clip(shape)
}

// The mystery tile: a glittering "?" until a show is picked, then the
// picked show's poster, and its art once the pick has landed.
@Composable
fun KidsMysteryTile(focused: Boolean, mystery: OdMystery?) {
    // glitterT loops from 0 to 1 every 2.4 seconds. With animations off it stays at 0, which
    // freezes both the shine band and the pulse.
    val glitterT = if (rememberAnimationsOn()) rememberInfiniteTransition(label = "kidsGlitter").animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "kidsGlitterT").value else 0f
    val landed = animateFloatAsState(if (mystery != null && mystery.landed) 1f else 0f, tween(260, easing = FastOutSlowInEasing), label = "kidsLanded")
    Box(kidsTileFrame(focused).graphicsLayer {
        // sin(π·landed) rises from 0 to 1 and back as landed goes from 0 to 1, so the tile peaks
        // at 1.08 mid-animation and settles at 1. When focused, this multiplies with the frame's
        // 1.08, giving about 1.166 at the peak.
        val pop = 1f + 0.08f * sin(PI.toFloat() * landed.value)
        scaleX = pop
        scaleY = pop
    }) {
        val showing = mystery?.showing
        // Until the pick has something to show, the tile draws the rainbow, the moving shine and
        // the "?".
        if (mystery == null || showing == null) {
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFFFFB3D9), Color(0xFFFFE08A), Color(0xFFA8F0C6), Color(0xFF9FD8FF), Color(0xFFC9A8FF)))))
            Box(Modifier.fillMaxSize().drawBehind {
                // x runs from -0.5 to 1.5 tile widths, so the 0.6-width band starts and ends off
                // the tile. At glitterT 0, the band spans -0.8w to -0.2w.
                val x = size.width * (glitterT * 2f - 0.5f)
                drawRect(Brush.linearGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.35f), Color.Transparent), Offset(x - size.width * 0.3f, 0f), Offset(x + size.width * 0.3f, size.height)))
            })
            Text(
                "?",
                Modifier.align(Alignment.Center).graphicsLayer {
                    // The "?" makes one full ±6% pulse per glitter loop.
                    val pulse = 1f + 0.06f * sin(glitterT * 2f * PI.toFloat())
                    scaleX = pulse
                    scaleY = pulse
                },
                fontSize = 92.sp,
                fontFamily = KidsFont,
                style = TextStyle(brush = Brush.linearGradient(listOf(Color(0xFFB000E0), Color(0xFF6A1BFF), Color(0xFFFF2E92)))),
            )
        } else {
            // With an accent theme, the backing colour is the accent with each channel scaled to
            // 30%, at full alpha.
            val background = if (PremiumLook.accentThemed) {
                val accent = PremiumLook.themeAccent
                Color(accent.red * 0.3f, accent.green * 0.3f, accent.blue * 0.3f)
            } else {
                Color(0xFF4E0F1A)
            }
            Box(Modifier.fillMaxSize().background(background))
            // While shuffling, only the poster shows; once landed, the full art and the title
            // description appear.
            if (mystery.landed) {
                Box(Modifier.fillMaxSize().semantics(mergeDescendants = false) { contentDescription = showing.title }) {
                    KidsShowArt(showing)
                }
            } else {
                // When odPosterUrl gives null, only the plain background shows.
                odPosterUrl(showing.posterPath)?.let { KidsPoster(it, Modifier.fillMaxSize()) }
            }
            // KidsColours.red is appended after the full list in the sweep border.
            Box(Modifier.fillMaxSize().border(4.dp, Brush.sweepGradient(KidsColours.all + KidsColours.red), RoundedCornerShape(12.dp)))
        }
    }
}

// A poster decoded at tile size rather than full resolution.
@Composable
fun KidsPoster(url: String, modifier: Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val width = with(density) { HERO_TILE_W.roundToPx() }
    val height = with(density) { HERO_TILE_H.roundToPx() }
    // The request is rebuilt only when the URL or pixel size changes; context is not a key.
    val request = remember(url, width to height) {
        ImageRequest.Builder(context).data(url).size(width, height).build()
    }
    // A null content description leaves the image out of accessibility, and Crop fills the tile
    // without letterboxing.
    AsyncImage(request, null, modifier, contentScale = ContentScale.Crop)
}

// Fades the backdrop in and out, cross-fading between backdrops and
// keeping the last one visible while it fades away.
@Composable
fun KidsHeroBackdrop(backdrop: KidsBackdrop?) {
    // shown keeps the last non-null backdrop, so when backdrop becomes null the old image stays
    // visible while fade runs down over 400ms.
    val fade = animateFloatAsState(if (backdrop != null) 1f else 0f, tween(400), label = "kidsBackdropAlpha")
    var shown by remember { mutableStateOf<KidsBackdrop?>(null) }
    if (backdrop != null) shown = backdrop
    // Once fully faded, nothing is composed, and Crossfade's state is dropped along with it.
    if (fade.value <= 0f) return
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = fade.value }) {
        // Switching from one backdrop to another crossfades over 650ms while the outer alpha stays
        // at 1.
        Crossfade(shown, animationSpec = tween(650), label = "kidsBackdrop") { current ->
            when (current) {
                is KidsBackdrop.Show -> AsyncImage(current.url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                KidsBackdrop.Cosmic -> KidsCosmicSky(Modifier.fillMaxSize())
                // A null state draws nothing.
                null -> Unit
            }
        }
    }
}

// A slowly twinkling star field over a soft nebula.
@Composable
fun KidsCosmicSky(modifier: Modifier) {
    val stars = remember {
        // The fixed seed gives the same 150 stars on every composition, drawn in a fixed call
        // order. About one star in fourteen is a sparkle.
        val random = Random(11)
        List(150) {
            Star(random.nextFloat(), random.nextFloat(), random.nextFloat() * 1.8f + 0.6f, 6.28f * random.nextFloat(), random.nextFloat() * 2.2f + 0.6f, random.nextInt(0, 14) == 0)
        }
    }
    // t advances one unit per second and wraps to 0 every 60 seconds. With animations off it stays
    // at 0.
    val t = if (rememberAnimationsOn()) rememberInfiniteTransition(label = "kidsCosmos").animateFloat(0f, 60f, infiniteRepeatable(tween(60000, easing = LinearEasing)), label = "kidsCosmosT").value else 0f
    Box(modifier.drawBehind {
        drawNebula()
        for (star in stars) {
            // Each star's alpha swings between 0 and 1 at its own speed; for example, phase 0 at t
            // 0 gives 0.5.
            val twinkle = 0.5f + 0.5f * sin(star.phase + t * star.speed)
            // Positions are fractions of the box size, and sparkle stars are drawn at 1.6 times
            // their radius.
            drawCircle(Color.White.copy(alpha = twinkle), if (star.sparkle) star.r * 1.6f else star.r, Offset(star.x * size.width, star.y * size.height))
        }
    })
}

private fun DrawScope.drawNebula() {
    // Each glow is a disc whose colour fades to transparent at its edge.
    fun glow(x: Float, y: Float, radius: Float, alpha: Float, colour: Color) {
        drawCircle(
            Brush.radialGradient(listOf(colour.copy(alpha = alpha), Color.Transparent), Offset(x, y), radius),
            radius,
            Offset(x, y),
        )
    }
    // A larger, brighter glow sits toward the top left, and a smaller red one toward the bottom
    // right.
    glow(size.width * 0.2f, size.height * 0.25f, size.maxDimension * 0.45f, 0.22f, KidsColours.all.first())
    glow(size.width * 0.8f, size.height * 0.7f, size.maxDimension * 0.4f, 0.18f, KidsColours.red)
}

@Composable
fun KidsCharacters(charId: String, focused: Boolean) {
    // A focused character grows 12%, which is a little more than its tile.
    val liveScale = animateFloatAsState(if (focused) 1.12f else 1.0f, tween(220, easing = FastOutSlowInEasing), label = "kidsCharacters")
    // The slot sits above the tile, overlapping its top edge.
    val overlap = 34.dp
    AsyncImage(
        charId,
        null,
        Modifier.padding(bottom = HERO_TILE_H - overlap)
            .width(HERO_TILE_W + 20.dp).height(KIDS_CHARACTER_H + overlap)
            .graphicsLayer {
                scaleX = liveScale.value
                scaleY = liveScale.value
                // The bottom-centre origin makes the character grow upward from its feet instead
                // of sinking into the tile.
                transformOrigin = TransformOrigin(0.5f, 1f)
                alpha = if (focused) 1f else 0.85f
            }
            .testTag("kidsCharacters"),
        contentScale = ContentScale.Fit, alignment = Alignment.BottomCenter,
    )
}

@Composable
fun KidsRainbowSpinner(size: Dp, modifier: Modifier) {
    // The spinner makes one full turn every 900ms and runs regardless of the animations setting.
    val angle = rememberInfiniteTransition(label = "kidsSpin").animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "kidsSpinDeg")
    Canvas(modifier.size(size).graphicsLayer { rotationZ = angle.value }) {
        drawArc(
            Brush.sweepGradient(KidsColours.all),
            startAngle = 0f,
            sweepAngle = 300f,
            useCenter = false,
            style = Stroke(width = this.size.minDimension * 0.12f, cap = StrokeCap.Round),
        )
    }
}

// A full-screen curtain: it sweeps in, [onCovered] swaps what is behind it,
// it waits for [ready], then sweeps away and calls [onDone].
@Composable
fun KidsSwitchOverlay(focused: Boolean, ready: () -> Boolean, onCovered: () -> Unit, onDone: () -> Unit) {
    val swipeIn = remember { Animatable(0f) }
    val swipeOut = remember { Animatable(0f) }
    // The sequence runs once per entry into composition. onCovered fires only after the sweep-in
    // finishes, so the swap happens out of sight.
    LaunchedEffect(Unit) {
        swipeIn.animateTo(1f, tween(450, easing = FastOutSlowInEasing))
        onCovered()
        // ready is polled about once per 60Hz frame, and the curtain stays closed for as long as
        // it returns false.
        while (!ready()) delay(16)
        swipeOut.animateTo(1f, tween(450, easing = FastOutSlowInEasing))
        onDone()
    }
    val density = LocalDensity.current
    val clouds = with(density) { 70.dp.toPx() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // When swipeIn and swipeOut are both 0, the curtain sits travel pixels below the screen.
        // At (1, 0) it covers the screen, and at (1, 1) it sits travel pixels above. For example,
        // a 1080px height with 70dp at density 2 gives a travel of 1220px.
        val travel = with(density) { maxHeight.toPx() } + clouds
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer { translationY = (1f - swipeIn.value) * travel - swipeOut.value * travel }
                .background(Brush.verticalGradient(KidsColours.all)),
        )
        if (focused) {
            // The wordmark's alpha peaks at 1 only while the curtain fully covers the screen.
            KidsWordmark(56.sp, Modifier.align(Alignment.Center).graphicsLayer { alpha = swipeIn.value * (1f - swipeOut.value) })
        }
    }
}
