/*
 * Holds the Compose screens and helpers of a TV app in one object: sign-in and approval screens,
 * three games (Invaders, Mahjong connect, Mines), the IPTV multiview wall and sports pages, the
 * notification tray and a premium intro overlay. It also holds plain helpers for a home-screen
 * wizard, codec and display probes, saved sessions and profiles, subtitle choice, scrub
 * thumbnails, and a Mahjong dealer and solver. Composables read model objects such as IptvModel,
 * IptvMultiview, MahjongUi and MinesUi, draw them, and pass keys back to their handlers. Shared
 * state is small: the volatile caches filled once by toJson and trailers4k, and the since and last
 * timestamps that every menuStep caller shares.
 */
package au.melnerix.tv

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.ui.PlayerView
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2SubtitleMode
import au.melnerix.tv.tv2.tv2LanguageMatches
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlin.collections.listOf
import kotlin.enums.EnumEntries
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Part of the OdFocus object: the composables that draw the code boxes, the dragon
 * tile face, the game help text, the key box that takes focus and the game menu
 * screen and panel.
 */
object OdFocus {

    /** Whether trailers can play in 4K on this device; null until known. */
    @Volatile var trailers4kKnown: Boolean? = null

    /** Hardware decode height cap, or null when unknown. */
    @Volatile var hardwareCap: Int? = null

    /** Learned playback height cap, or null until learned. */
    @Volatile var learnedCap: Int? = null

    /** Action run to restore focus, or null when none is pending. */
    @Volatile var refocus: (() -> Boolean)? = null

    /**
     * Cached result of [toJson]; null until first computed.
     * Volatile so a value written on one thread is seen by readers on others. It is null until
     * set.
     */
    @Volatile var known: JSONObject? = null

    /** Eight code entry boxes with a dash after the fourth; the box for the next character is highlighted. */
    @Composable
    fun CodeBoxes(entry: String) {
        // Lays out the eight boxes left to right. Box i shows entry[i] when it exists and is empty
        // otherwise, so characters past the eighth are never drawn. Example: entry "K7Q" fills
        // boxes 0 to 2 and gives box 3 the gold border.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dash is emitted just before box 4, so it always sits between the fourth and
            // fifth boxes and splits the code four and four.
            for (i in 0 until 8) {
                if (i == 4) Text(
                    "-",
                    color = MelnerixColors.secondary,
                    fontSize = 26.sp,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
                val cell = entry.getOrNull(i)
                // Exactly one box is active while entry has fewer than eight characters. Once it
                // has eight or more, no index equals the length and every border stays dark.
                val active = i == entry.length
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(40.dp, 52.dp)
                        .background(Color(0xFF15171C), RoundedCornerShape(8.dp))
                        .border(
                            2.dp,
                            if (active) MelnerixColors.gold else Color(0xFF2A2C33),
                            RoundedCornerShape(8.dp)
                        ),
                ) {
                    Text(
                        cell?.toString() ?: "",
                        color = MelnerixColors.pearl,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }

    /** Draws one dragon tile face. */
    @Composable
    fun DragonFace(which: Int, vMin: Dp) {
        // which indexes MahjongColors.dragons directly, so it must be a valid index there;
        // TileFace supplies it as tile minus 31.
        val field = MahjongColors.dragons[which]
        // The canvas is 70 percent of vMin. Every coordinate below is a fraction of s, the
        // canvas's shorter side, so the drawing scales with the tile without any other change.
        Canvas(Modifier.size(vMin * 0.70f)) {
            // dark is the field colour blended 60 percent toward black. It is used for strokes
            // drawn over the filled field shapes.
            val dark = lerp(field, Color.Black, 0.6f)
            val s = size.minDimension
            val stroke = Stroke(width = s * 0.08f)
            val teal = Color(0xFF2BA48A)
            val lw = s * 0.055f
            // which 0 takes its own branch: a diagonal stroke, three filled blocks, detail strokes
            // and a small teal seal near the bottom, each path built from fractions of s.
            if (which == 0) { // 中
                drawPath(Path().apply {
                    moveTo(s * 0.76f, s * 0.28f); lineTo(s * 0.24f, s * 0.76f)
                }, dark, style = stroke)
                drawPath(Path().apply {
                    moveTo(s * 0.41f, s * 0.22f); lineTo(s * 0.59f, s * 0.22f)
                    lineTo(s * 0.59f, s * 0.38f); lineTo(s * 0.41f, s * 0.38f); close()
                    moveTo(s * 0.28f, s * 0.38f); lineTo(s * 0.72f, s * 0.38f)
                    lineTo(s * 0.72f, s * 0.55f); lineTo(s * 0.61f, s * 0.55f)
                    lineTo(s * 0.50f, s * 0.42f); lineTo(s * 0.39f, s * 0.55f)
                    lineTo(s * 0.28f, s * 0.55f); close()
                    moveTo(s * 0.24f, s * 0.66f); lineTo(s * 0.78f, s * 0.66f)
                    lineTo(s * 0.78f, s * 0.82f); lineTo(s * 0.24f, s * 0.82f); close()
                }, field)
                drawPath(Path().apply {
                    moveTo(s * 0.51f, s * 0.24f); lineTo(s * 0.58f, s * 0.28f)
                    lineTo(s * 0.71f, s * 0.20f); moveTo(s * 0.57f, s * 0.44f)
                    lineTo(s * 0.50f, s * 0.54f); lineTo(s * 0.43f, s * 0.44f)
                    moveTo(s * 0.32f, s * 0.52f); lineTo(s * 0.70f, s * 0.52f)
                    lineTo(s * 0.34f, s * 0.78f); lineTo(s * 0.70f, s * 0.78f)
                }, dark, style = Stroke(width = lw, cap = StrokeCap.Round))
                drawPath(Path().apply { // teal seal
                    moveTo(s * 0.35f, s * 0.80f); lineTo(s * 0.70f, s * 0.80f)
                    lineTo(s * 0.70f, s * 0.93f); lineTo(s * 0.35f, s * 0.93f); close()
                    moveTo(s * 0.38f, s * 0.83f); lineTo(s * 0.67f, s * 0.83f)
                    moveTo(s * 0.46f, s * 0.83f); lineTo(s * 0.40f, s * 0.90f)
                    moveTo(s * 0.56f, s * 0.83f); lineTo(s * 0.62f, s * 0.90f)
                }, teal, style = Stroke(width = lw * 0.75f, cap = StrokeCap.Round))
            } else { // 發 and 白
                // Every which other than 0 lands here. which 1 uses its field colour for these
                // strokes and dark for the legs below; any other value uses the two fixed blues
                // instead, so one set of paths serves two faces.
                drawPath(Path().apply {
                    moveTo(s * 0.83f, s * 0.50f); lineTo(s * 0.75f, s * 0.42f)
                    lineTo(s * 0.70f, s * 0.47f); moveTo(s * 0.60f, s * 0.29f)
                    lineTo(s * 0.50f, s * 0.21f); lineTo(s * 0.40f, s * 0.29f)
                    moveTo(s * 0.13f, s * 0.51f); lineTo(s * 0.18f, s * 0.42f)
                    lineTo(s * 0.27f, s * 0.47f)
                }, if (which == 1) field else Color(0xFF1B2C43), style = stroke)
                drawPath(Path().apply {
                    moveTo(s * 0.24f, s * 0.28f); lineTo(s * 0.49f, s * 0.28f)
                    lineTo(s * 0.49f, s * 0.45f); lineTo(s * 0.24f, s * 0.45f); close()
                    moveTo(s * 0.76f, s * 0.28f); lineTo(s * 0.51f, s * 0.28f)
                    lineTo(s * 0.51f, s * 0.45f); lineTo(s * 0.76f, s * 0.45f); close()
                }, field)
                val g = if (which == 1) dark else Color(0xFF27496E)
                val gw = s * 0.05f
                drawPath(Path().apply {
                    moveTo(s * 0.19f, s * 0.70f); lineTo(s * 0.32f, s * 0.58f)
                    lineTo(s * 0.27f, s * 0.48f); moveTo(s * 0.32f, s * 0.58f)
                    lineTo(s * 0.45f, s * 0.70f)
                }, g, style = Stroke(width = gw, cap = StrokeCap.Round))
                drawPath(Path().apply {
                    moveTo(s * 0.55f, s * 0.70f); lineTo(s * 0.68f, s * 0.58f)
                    lineTo(s * 0.63f, s * 0.48f); moveTo(s * 0.68f, s * 0.58f)
                    lineTo(s * 0.81f, s * 0.70f)
                }, g, style = Stroke(width = gw, cap = StrokeCap.Round))
                // The base bar spans 74 percent of the width starting at 13 percent, so it is
                // centred: 0.13 + 0.74 + 0.13 = 1.
                drawRect(g, topLeft = Offset(s * 0.13f, s * 0.80f),
                    size = Size(s * 0.74f, s * 0.05f))
                // The two feet reach s * 1.00, the canvas's bottom edge, and mirror each other
                // about the centre line (0.21 and 0.79, 0.16 and 0.84).
                drawPath(Path().apply {
                    moveTo(s * 0.21f, s * 0.90f); lineTo(s * 0.36f, s * 0.90f)
                    lineTo(s * 0.41f, s * 1.00f); lineTo(s * 0.16f, s * 1.00f); close()
                    moveTo(s * 0.79f, s * 0.90f); lineTo(s * 0.64f, s * 0.90f)
                    lineTo(s * 0.59f, s * 1.00f); lineTo(s * 0.84f, s * 1.00f); close()
                }, field)
            }
        }
    }

    /** Shared help text for the game screens. */
    @Composable
    fun GameHelp(lines: String, colors: CalmPalette, modifier: Modifier = Modifier) =
        Text(lines, modifier = modifier, color = colors.dim, fontSize = 24.sp, lineHeight = 36.sp)

    /**
     * The game shell: a full-screen box that takes focus when first shown, passes key
     * events to [onKey] and Back presses to [onBack].
     */
    @Composable
    fun GameKeyBox(
        bg: Color,
        onKey: (KeyEvent) -> Boolean,
        onBack: () -> Unit,
        content: @Composable BoxScope.() -> Unit,
    ) {
        // Registered first, so the system Back press goes to onBack while this shell is composed
        // rather than to a handler beneath it.
        BackHandler(onBack = onBack)
        val focus = remember { FocusRequester() }
        // Keyed on Unit, so focus is requested once per entry into composition and not on later
        // recompositions. runCatching drops any exception from requestFocus, which leaves the box
        // unfocused instead of crashing.
        LaunchedEffect(Unit) {
            runCatching { focus.requestFocus() }
        }
        // focusRequester comes before focusable so the requester targets this box. onKeyEvent only
        // sees keys while the box holds focus, and the game content is drawn inside it, aligned
        // top-start.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .fillMaxSize()
                .background(bg, RectangleShape)
                .focusRequester(focus).focusable()
                .onKeyEvent(onKey),
        ) { content() }
    }

    /** The shared game menu screen: a hero, the game wordmark, a tagline, the menu rows
     * with the focused one highlighted, and the footer lines. */
    @Composable
    fun GameMenuScreen(
        wordmark: String,
        tagline: String,
        rows: List<GameMenuRow>,
        focus: Int,
        colors: CalmPalette,
        footer: List<String>,
        hero: @Composable () -> Unit,
    ) {
        // The column is centred both ways. A long row list or footer therefore pushes the hero and
        // wordmark upward instead of running off one edge.
        Column(
            modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            hero()
            Text(
                text = wordmark.uppercase(), color = colors.text, fontSize = 92.sp,
                fontWeight = FontWeight.Black, letterSpacing = 12.sp,
            )
            Text(tagline, color = colors.dim, fontSize = 28.sp)
            Spacer(Modifier.height(28.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,  // rows align to the start
            ) {
                // A row is highlighted only when its index equals focus, so a focus outside 0
                // until rows.size highlights nothing. Each row's value is passed through to
                // CalmButton as its right-hand text.
                rows.forEachIndexed { i, row ->
                    CalmButton(row.label, focus == i, colors, row.value)
                }
            }
            Spacer(Modifier.height(22.dp))
            footer.forEach { line ->
                Text(
                    line, modifier = Modifier.padding(top = 4.dp), color = colors.dim,
                    fontSize = 24.sp, textAlign = TextAlign.Center,
                )
            }
        }
    }

    /** The shared in-game side panel: hands the rows to CalmMenuPanel as label/value pairs. */
    @Composable
    fun GamePanel(
        title: String, rows: List<GameMenuRow>, badge: Int, colors: CalmPalette,
        footer: String? = null,
    ) = CalmMenuPanel(title, rows.map { it.label to it.value }, badge, colors, footer)

    /**
     * A stat is a small label over a large value. GameTopBar passes alignEnd true so both lines
     * hug the right edge of the column; the default keeps them at the start.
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
        // The row spans the full width with 80 dp side padding. Title, subtitle and stats sit in
        // that order on one line, centred vertically.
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
            // The subtitle takes weight 1, so it fills all the leftover space and pushes the stats
            // to the right end. The three leading spaces separate it from the title.
            Text(
                "   $sub",
                color = colors.dim,
                fontSize = 26.sp,
                modifier = Modifier.weight(1f)
            )
            // Each stat gets a 52 dp spacer before it, so the first stat is also kept apart from
            // the subtitle. An empty stats list leaves only the title and subtitle.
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
        // stepIndex is clamped only for choosing the step, so a negative index shows the first
        // step and an index past the end shows the last.
        val step = HomeTour.STEPS[stepIndex.coerceIn(0, HomeTour.STEPS.lastIndex)]
        // last uses the unclamped index, so any index at or beyond the last step labels the first
        // button "Got it".
        val last = stepIndex >= HomeTour.STEPS.lastIndex
        val density = LocalDensity.current
        // The rect arrives in pixels, so the 8 dp margin is converted once with the current
        // density before it is added round the hole.
        val pad = with(density) { 8.dp.toPx() }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The hole grows by pad on every side. Its left and top are floored at 0 so it never
            // starts off-screen, while width and height each grow by two pads. Example: a rect at
            // (100, 50) sized 400 by 200 with pad 8 px gives a hole at (92, 42) sized 416 by 216.
            val bits = rect?.let { r ->
                val l = (r.left - pad).coerceAtLeast(0f)
                val t = (r.top - pad).coerceAtLeast(0f)
                val w = (r.width + pad * 2)
                val h = (r.height + pad * 2)
                Triple(Offset(l, t), Size(w, h), "")
            }
            if (bits != null) {
                val (hTL, hSize, _) = bits
                // hole is the centre of the padded rect; the arrow below ends there.
                val hole = Offset(hTL.x + hSize.width / 2f, hTL.y + hSize.height / 2f)
                // Offscreen, so the cut-out below clears only the dim layer and not the window.
                Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                    // Dim everything except a rounded cut-out over the focused section.
                    drawRect(
                        color = Color.Black.copy(alpha = 0.82f),
                        size = size,
                        blendMode = BlendMode.SrcOver
                    )
                    // Clear erases the dim pixels inside the rounded rect of the offscreen layer,
                    // so the content under the spotlight shows through the hole.
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = hTL,
                        size = hSize,
                        cornerRadius = CornerRadius(28.dp.toPx()),
                        blendMode = BlendMode.Clear
                    )
                    // The gold outline is drawn over the same rounded rect after the clear, so it
                    // stays visible round the hole's edge.
                    drawRoundRect(
                        color = InvadersColors.gold,
                        topLeft = hTL,
                        size = hSize,
                        cornerRadius = CornerRadius(28.dp.toPx()),
                        style = Stroke(width = 4.dp.toPx())
                    )
                    // Arrow from the card toward the highlighted section.
                    val head = if (hole.y > size.height * 0.5f) hTL.y - 18.dp.toPx() else hTL.y + hSize.height + 18.dp.toPx()
                    // When the hole's centre lies in the lower half, the line starts 18 dp above
                    // the hole's top; otherwise it starts 18 dp below its bottom. In both cases it
                    // ends at the centre. Example: screen height 1000 px and centre y 700 give a
                    // start above the hole.
                    drawLine(
                        color = InvadersColors.gold,
                        start = Offset(hole.x, head),
                        end = hole,
                        strokeWidth = 4.dp.toPx()
                    )
                }
            } else {
                // With no rect there is nothing to cut out, so the whole screen is dimmed with the
                // same 82 percent black.
                Spacer(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.82f))
                )
            }

            // Step card: focus its first button every time the step changes.
            val cardW = 1100.dp
            // below is true when there is no rect or when the rect's top sits in the upper 55
            // percent of the available height. Example: a max height of 1080 px gives a limit of
            // 594 px, so a section whose top is at 300 px puts the card under it.
            val below = rect == null || rect.top < with(density) { maxHeight.toPx() } * 0.55f
            // The card goes under the section only when a rect exists. A missing rect also makes
            // below true, but it falls to the bottom-centre placement.
            val cardMod = if (below && rect != null) {
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = with(density) { (rect.top + rect.height + 40.dp.toPx()).toDp() })
                    .width(cardW)
            } else {
                // In every other case the card is 1100 dp wide and sits 60 dp above the bottom
                // edge of the screen.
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
                // Remembered across steps, so the same requester is reused and the Next button
                // keeps its identity as the step changes.
                val firstBtn = androidx.compose.runtime.remember { FocusRequester() }
                // Keyed on stepIndex, so focus returns to the first button at each new step. Any
                // failure from requestFocus is swallowed.
                androidx.compose.runtime.LaunchedEffect(stepIndex) {
                    try { firstBtn.requestFocus() } catch (_: Throwable) { }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    // Only this first button is wrapped in a focusable box. "Skip tour" is drawn
                    // unselected beside it and takes no focus here.
                    Box(Modifier.focusRequester(firstBtn).focusable()) {
                        InvadersButton(if (last) "Got it" else "Next", true)
                    }
                    InvadersButton("Skip tour", false)
                }
            }
        }
    }

    /**
     * Draws a fixed 620 by 84 dp row. A selected row fills with the accent and draws its text in
     * the background colour; others use a dark fill and the normal text colour.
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
            // The optional hint sits at the right end between chevrons. InvadersMenu uses it for
            // the difficulty label and the sound state.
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
            val rnd = kotlin.random.Random(5)
            // Each star is three floats in [0, 1). How they turn into position or brightness is
            // decided by invadersFieldDraw.
            List(140) { Triple(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat()) }
        }
        val textMeasurer = rememberTextMeasurer()

        // Fixed logical canvas size for the arena.
        val aw = 1600.dp
        // The arena is always 1600 by 860 dp, whatever the game state; the caller places it with
        // its own modifier.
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
            // The draw lambda comes from invadersFieldDraw with the current tick, stars, game and
            // text measurer. A new tick gives a new lambda, so the canvas draws the new frame.
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = invadersFieldDraw(tick, stars, game, textMeasurer)
            )
        }
    }

    @Composable
    fun InvadersHud(game: InvadersGame, best: Int) {
        // The HUD row is padded 96 dp at the sides. The title and the weighted difficulty label
        // come first, then the Score, Wave, Lives and Best stats pushed to the right.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 96.dp, vertical = 36.dp),
        ) {
            Text(
                text = "INVADERS",
                color = InvadersColors.accent,
                fontSize = 40.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 6.sp,
            )
            // game.start.label is the difficulty the game was created with. It can differ from the
            // menu's current choice until a new game starts.
            Text(
                text = "   " + game.start.label,
                color = InvadersColors.dim,
                fontSize = 28.sp,
                modifier = Modifier.weight(1f),
            )
            InvadersStat("Score", game.score.toString())
            InvadersStat("Wave", game.wave.toString())
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.padding(start = 56.dp),
            ) {
                Text("LIVES", color = InvadersColors.dim, fontSize = 18.sp, letterSpacing = 2.sp)
                // More than five lives are shown as a number, otherwise as ship icons.
                if (game.lives > 5) {
                    Text(
                        game.lives.toString(),
                        color = InvadersColors.text,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // At most five ships fit: each is shifted by a fifth of the 260 dp width, so
                    // ships sit 52 dp apart. scale is the canvas's shorter side divided by
                    // InvadersArt.PIXELS, so the sprite fills the 48 dp height. Example: three
                    // lives draw ships at 0, 52 and 104 dp.
                    Canvas(modifier = Modifier.size(260.dp, 48.dp)) {
                        val scale = size.minDimension / InvadersArt.PIXELS
                        repeat(game.lives) { index ->
                            translate(left = index * size.width / 5) {
                                InvadersArt.drawHi(
                                    this,
                                    scale,
                                    InvadersColors.cannon,
                                    InvadersArt.ship,
                                )
                            }
                        }
                    }
                }
            }
            // best here is already the larger of the stored best and the current score, as
            // InvadersScreen computes it.
            InvadersStat("Best", best.toString())
        }
    }

    @Composable
    fun InvadersMenu(selected: Int, start: InvadersStart, soundOn: Boolean, best: Int) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The invaders in their colours, with their point values.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(44.dp),
            ) {
                // Four entries, each holding a sprite, a colour and the points text shown beside
                // it. The saucer's text is "?".
                val cast =
                    listOf(
                        Triple(InvadersArt.ufo, InvadersColors.ufo, "?"),
                        Triple(
                            InvadersArt.squid[0],
                            InvadersColors.of(InvaderKind.SQUID),
                            "30",
                        ),
                        Triple(
                            InvadersArt.crab[0],
                            InvadersColors.of(InvaderKind.CRAB),
                            "20",
                        ),
                        Triple(
                            InvadersArt.octopus[0],
                            InvadersColors.of(InvaderKind.OCTOPUS),
                            "10",
                        ),
                    )
                for ((art, colour, score) in cast) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Canvas(modifier = Modifier.size(100.dp, 60.dp)) {
                            // The scale fits InvadersArt.SIZE sprite cells into the canvas's
                            // shorter side, 60 dp here.
                            InvadersArt.draw(this, size.minDimension / InvadersArt.SIZE, colour, art)
                        }
                        Text(
                            "= $score",
                            color = InvadersColors.dim,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                text = "INVADERS",
                color = InvadersColors.text,
                fontSize = 110.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 14.sp,
            )
            Text(
                "Stop them before they land. They speed up as they thin out.",
                color = InvadersColors.dim,
                fontSize = 28.sp,
            )
            Spacer(Modifier.height(40.dp))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Button order matches the menuSel handling in InvadersScreen: 0 Play, 1
                // Difficulty, 2 Sound, 3 Leave. Reordering these without changing that handler
                // would run the wrong action.
                InvadersButton("Play", selected == 0)
                InvadersButton("Difficulty", selected == 1, start.label)
                InvadersButton("Sound", selected == 2, if (soundOn) "On" else "Off")
                InvadersButton("Leave", selected == 3)
            }
            Spacer(Modifier.height(28.dp))
            // blurb comes from the chosen difficulty, and best is the stored high score passed in.
            Text(
                "${start.blurb}.   Best: ${best}",
                color = InvadersColors.dim,
                fontSize = 24.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                "\u2190 \u2192 move  \u00B7  OK fire  \u00B7  Back pause",
                color = InvadersColors.dim,
                fontSize = 22.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }

    @Composable
    fun InvadersOverlay(content: @Composable () -> Unit) {
        // Centres the given content in a column over a translucent black layer covering the whole
        // screen, so the field shows through behind the count-in, pause and game-over text.
        Box(
            contentAlignment = Alignment.Center,
            modifier =
                Modifier.fillMaxSize().background(Color(0xB3000000), RectangleShape),
        ) { Column(horizontalAlignment = Alignment.CenterHorizontally) { content() } }
    }

    /** The Invaders game: menu, count-in, play, pause and game-over screens. */
    @Composable
    fun InvadersScreen(onExit: () -> Unit) {
        // State for the whole game lives in remembered variables here. The game loop, the
        // countdown and the key handler all read and write them.
        val context = LocalContext.current
        val prefs = remember { InvadersPrefs(context) }
        var start by remember {
            // The stored "start" name is turned back into an InvadersStart. A missing key makes
            // getString return null, the !! throws and runCatching falls back to NORMAL; a name
            // that is no longer an entry falls back the same way.
            mutableStateOf(runCatching { InvadersStart.valueOf(prefs.p.getString("start", null)!!) }.getOrDefault(InvadersStart.NORMAL))
        }
        // Sound defaults to on when nothing is stored.
        var sound by remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
        var phase by remember { mutableStateOf(InvadersPhase.MENU) }
        // Created once from the starting difficulty. Play and Play again replace the object, and
        // the new value restarts the game loop effect below.
        var game by remember { mutableStateOf(InvadersGame(start)) }
        var tick by remember { mutableIntStateOf(0) }
        var countdown by remember { mutableIntStateOf(3) }
        var menuSel by remember { mutableIntStateOf(0) }
        var pauseSel by remember { mutableIntStateOf(0) }
        var overSel by remember { mutableIntStateOf(0) }
        var newBest by remember { mutableStateOf(false) }
        // Held arrow keys, read by the game loop every frame.
        var holdLeft by remember { mutableStateOf(false) }
        var holdRight by remember { mutableStateOf(false) }
        // ToneGenerator is built at volume 35 on the music stream. If construction throws, audio
        // is null and every beep is skipped.
        val audio = remember {
            runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }.getOrNull()
        }
        // Plays only while sound is on and a generator exists. A failing startTone is ignored, so
        // a sound error never ends the game.
        fun beep(tone: Int, ms: Int) {
            if (sound && audio != null) runCatching { audio.startTone(tone, ms) }
        }
        /** Bank a high score the moment it is beaten. */
        fun keepBest() {
            // Writes only when the score beats the stored best, so a repeat call with the same
            // score writes nothing. It also sets newBest for the game-over text.
            if (game.score > prefs.p.getInt("best", 0)) { newBest = true; prefs.p.edit().putInt("best", game.score).apply() }
        }
        DisposableEffect(Unit) {
            // The generator is released when the screen leaves composition.
            onDispose { audio?.release() }
        }
        // Counts the run in before play starts.
        LaunchedEffect(phase) {
            // Any phase other than COUNTDOWN returns at once. Changing phase cancels and restarts
            // this effect, since phase is its key.
            if (phase != InvadersPhase.COUNTDOWN) return@LaunchedEffect
            // Each count beeps and then waits 800 ms. Example: countdown 3 beeps at 0, 800 and
            // 1600 ms; at 2400 ms it reaches 0, the higher tone plays and play starts.
            while (countdown > 0) {
                beep(ToneGenerator.TONE_PROP_BEEP, 120)
                delay(800)
                countdown--
            }
            beep(ToneGenerator.TONE_PROP_BEEP2, 250)
            phase = InvadersPhase.PLAYING
        }
        // Runs the invasion while playing; a new game object restarts the loop.
        LaunchedEffect(phase, game) {
            // Runs one step every 66 ms while playing. Keying on game as well as phase means a new
            // game starts a fresh loop even if the phase value stays the same.
            while (phase == InvadersPhase.PLAYING) {
                delay(66)
                // Held arrows move the cannon once per step, so holding a key gives steady
                // movement without relying on key repeat.
                if (holdLeft) game.moveLeft()
                if (holdRight) game.moveRight()
                val events = game.step()
                // tick changes every step. The content below reads it, so the HUD and field
                // redraw.
                tick++
                var over = false
                events.forEach { e ->
                    when (e) {
                        InvadersEvent.PlayerHit -> {
                            beep(ToneGenerator.TONE_PROP_NACK, 260)
                            // Losing the last life marks the game over, but the rest of this
                            // step's events are still handled first.
                            if (game.lives <= 0) over = true
                        }
                        InvadersEvent.EnemyDown -> beep(ToneGenerator.TONE_PROP_BEEP, 32)
                        // Saucer kills and cleared waves can set a new best during play, so it is
                        // banked at once.
                        InvadersEvent.UfoDown -> { beep(ToneGenerator.TONE_PROP_BEEP2, 160); keepBest() }
                        InvadersEvent.Cleared -> { beep(ToneGenerator.TONE_PROP_BEEP2, 300); keepBest() }
                        InvadersEvent.AliensWon -> over = true
                        else -> Unit
                    }
                }
                if (over) {
                    // Compares with the stored best before keepBest overwrites it, so newBest
                    // stays true once earned in this game.
                    newBest = newBest || game.score > prefs.p.getInt("best", 0)
                    keepBest()
                    // Game over always opens with the first choice, Play again, selected.
                    overSel = 0
                    // Setting the phase ends the while loop at its next check, and this effect
                    // restarts for the new phase.
                    phase = InvadersPhase.GAME_OVER
                }
            }
        }

        // Held keys are cleared first, so a key release missed during the change cannot leave the
        // cannon moving.
        BackHandler {
            holdLeft = false
            holdRight = false
            // COUNTDOWN, PAUSED and GAME_OVER all fall to the last branch: the best is banked and
            // the menu opens with its first row selected.
            when (phase) {
                // Back on the menu leaves the game screen.
                InvadersPhase.MENU -> onExit()
                // Back during play pauses with Resume selected instead of leaving.
                InvadersPhase.PLAYING -> { pauseSel = 0; phase = InvadersPhase.PAUSED }
                else -> { keepBest(); menuSel = 0; phase = InvadersPhase.MENU }
            }
        }
        val rootFocus = remember { FocusRequester() }
        // Focus is asked for once, so keys reach the handler below from the first frame on.
        LaunchedEffect(Unit) { rootFocus.requestFocus() }
        Box(
            modifier = Modifier.fillMaxSize().background(InvadersColors.bg).focusRequester(rootFocus).focusable().onKeyEvent { ev ->
                val key = ev.key
                val down = ev.type == KeyEventType.KeyDown
                // While playing, left and right set the hold flags on key down and clear them on
                // key up. Both events are consumed.
                if (phase == InvadersPhase.PLAYING && key == Key.DirectionLeft) {
                    holdLeft = down
                    return@onKeyEvent true
                }
                if (phase == InvadersPhase.PLAYING && key == Key.DirectionRight) {
                    holdRight = down
                    return@onKeyEvent true
                }
                // From here on only key-down events act; releases of other keys are passed on.
                if (!down) return@onKeyEvent false
                // Centre, Enter and Space all count as OK.
                val ok = key == Key.DirectionCenter || key == Key.Enter || key == Key.Spacebar
                val upKey = key == Key.DirectionUp
                val downKey = key == Key.DirectionDown
                when (phase) {
                    InvadersPhase.MENU -> when {
                        // Adding 3 modulo 4 steps back one row with wrap-around, so 0 becomes 3.
                        upKey -> menuSel = (menuSel + 3) % 4
                        downKey -> menuSel = (menuSel + 1) % 4
                        ok -> when (menuSel) {
                            // Play builds a new game with the current difficulty, resets tick and
                            // newBest, and sets countdown to 3 before switching phase, so the
                            // countdown effect starts from 3.
                            0 -> { game = InvadersGame(start); tick = 0; newBest = false; countdown = 3; phase = InvadersPhase.COUNTDOWN }
                            1 -> {
                                // Difficulty steps to the next entry, wrapping after the last. It
                                // is stored by name, so the next visit reads it back.
                                start = InvadersStart.entries[(start.ordinal + 1) % InvadersStart.entries.size]
                                prefs.p.edit().putString("start", start.name).apply()
                            }
                            // Sound is flipped and stored at once.
                            2 -> { sound = !sound; prefs.p.edit().putBoolean("sound", sound).apply() }
                            else -> onExit()
                        }
                        else -> return@onKeyEvent false
                    }
                    // OK fires and clicks. Any other key down during play is passed on.
                    InvadersPhase.PLAYING -> if (ok) {
                        game.shoot()
                        beep(ToneGenerator.TONE_PROP_ACK, 40)
                    } else {
                        return@onKeyEvent false
                    }
                    InvadersPhase.PAUSED -> when {
                        // The pause and game-over menus have two rows, so up and down both toggle
                        // between 0 and 1.
                        upKey || downKey -> pauseSel = 1 - pauseSel
                        ok -> if (pauseSel == 0) {
                            phase = InvadersPhase.PLAYING
                        } else {
                            // Quitting from pause banks the best first, because the loop never
                            // reaches its game-over path for this game.
                            keepBest(); menuSel = 0; phase = InvadersPhase.MENU
                        }
                        else -> return@onKeyEvent false
                    }
                    InvadersPhase.GAME_OVER -> when {
                        upKey || downKey -> overSel = 1 - overSel
                        ok -> if (overSel == 0) {
                            // Play again follows the same reset steps as Play in the menu.
                            game = InvadersGame(start); tick = 0; newBest = false; countdown = 3; phase = InvadersPhase.COUNTDOWN
                        } else {
                            menuSel = 0; phase = InvadersPhase.MENU
                        }
                        else -> return@onKeyEvent false
                    }
                    else -> Unit
                }
                // Every key-down that reaches here is consumed. That includes keys pressed during
                // COUNTDOWN, which match the else branch and do nothing.
                true
            },
            contentAlignment = Alignment.TopStart,
        ) {
            // The menu reads the stored best each time it composes.
            if (phase == InvadersPhase.MENU) {
                InvadersMenu(menuSel, start, sound, prefs.p.getInt("best", 0))
            } else {
                // Reading tick ties this block to each game step, so the HUD and field recompose
                // even when game is the same object.
                tick
                // Showing the larger of the stored best and the current score lets the Best stat
                // climb during play before anything is stored.
                InvadersHud(game, prefs.p.getInt("best", 0).coerceAtLeast(game.score))
                InvadersField(game, tick, Modifier.align(Alignment.Center).padding(top = 110.dp))
                when (phase) {
                    InvadersPhase.COUNTDOWN -> InvadersOverlay {
                        Text("$countdown", color = InvadersColors.accent, fontSize = 120.sp, fontWeight = FontWeight.Black)
                    }
                    InvadersPhase.PLAYING -> {
                        // The wave banner shows while the game rests between waves, and never
                        // before the first wave.
                        if (game.resting > 0 && game.wave > 1) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("WAVE ${game.wave}", color = InvadersColors.accent, fontSize = 96.sp,
                                    fontWeight = FontWeight.Black, letterSpacing = 12.sp)
                            }
                        }
                    }
                    InvadersPhase.PAUSED -> InvadersOverlay {
                        Text("Paused", color = InvadersColors.text, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                        listOf("Resume", "Quit to menu").forEachIndexed { index, label ->
                            Text(label, color = if (index == pauseSel) InvadersColors.accent else InvadersColors.dim, fontSize = 28.sp)
                        }
                    }
                    InvadersPhase.GAME_OVER -> InvadersOverlay {
                        Text("Game over", color = InvadersColors.text, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                        // BEST is read from prefs after keepBest ran on game over, so it already
                        // includes this game's score if that score was higher.
                        Text("SCORE ${game.score}   BEST ${prefs.p.getInt("best", 0)}", color = InvadersColors.text, fontSize = 28.sp)
                        if (newBest) Text("New best!", color = InvadersColors.accent, fontSize = 28.sp)
                        listOf("Play again", "Menu").forEachIndexed { index, label ->
                            Text(label, color = if (index == overSel) InvadersColors.accent else InvadersColors.dim, fontSize = 28.sp)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    @Composable
    fun InvadersStat(label: String, value: String) {
        // Uses the same label-over-value layout as the HUD's lives column, right-aligned with 56
        // dp before it.
        Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(start = 56.dp)) {
            Text(label.uppercase(), color = InvadersColors.dim, fontSize = 18.sp, letterSpacing = 2.sp)
            Text(value, color = InvadersColors.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Uses a design size of 960 by 540. The multiview rectangles below use that same space; for
     * example, the four-pane layout tiles it exactly with 480 by 270 panes.
     */
    @Composable
    fun IptvCanvas(content: @Composable () -> Unit) =
        ScreenFit(960f, 540f, IptvColors.player, content)

    @Composable
    fun IptvMultiviewLayers(model: IptvModel, multiview: IptvMultiview) {
        // full is the expanded stream only while it is still one of the slots. An expanded value
        // left over after its slot is gone is ignored.
        val mv = multiview.st
        val full = multiview.expanded?.takeIf { it in mv.slots }
        // Layouts per slot count, in the 960 by 540 space: one pane 864 by 486 with 48 and 27
        // margins; two side by side at 432 by 243; three as one 608 by 342 pane with two 272 by
        // 153 panes on its right; four as a 2 by 2 grid. Every size is 16:9.
        val rects = when (mv.slots.size) {
            1 -> listOf(MvRect(48, 27, 864, 486))
            2 -> listOf(MvRect(32, 120, 432, 243), MvRect(496, 120, 432, 243))
            3 -> listOf(
                MvRect(32, 81, 608, 342),
                MvRect(656, 81, 272, 153),
                MvRect(656, 270, 272, 153)
            )
            4 -> listOf(
                MvRect(0, 0, 480, 270),
                MvRect(480, 0, 480, 270),
                MvRect(0, 270, 480, 270),
                MvRect(480, 270, 480, 270)
            )
            else -> emptyList()
        }
        // A fullscreen pane sits on the player colour; the grid sits on the page background.
        Box(Modifier.fillMaxSize().background(if (full != null) IptvColors.player else IptvColors.background)) {
            // Videos are composed before the panes, so pane frames, pills and plates draw over the
            // pictures. key(s) keeps each stream's views tied to that stream when slots are
            // reordered.
            mv.slots.forEach { s ->
                key(s) { if (full == null || s == full) MvVideo(s, if (full != null) MV_FULL else rects[mv.slots.indexOf(s)], full != null) }
            }
            mv.slots.forEach { s ->
                key(s) { if (full == null || s == full) MvPane(multiview, s, mv.slots.indexOf(s), if (full != null) MV_FULL else rects[mv.slots.indexOf(s)], full != null) }
            }
            // The header and metadata appear only in grid view; fullscreen shows the stream's
            // banner instead.
            if (full == null) MvHeaderAndMeta(model, multiview) else MvFullBanner(model, multiview, full)
            MvStatusPills(multiview)
            // usage panel shows when switched on, when a slot has ended, or while a start or the picker is pending
            if (multiview.usageOn || multiview.st.slots.any { multiview.isTerminal(it) } ||
                    multiview.pendingStart != null || multiview.ov == MvOverlay.Picker) {
                // In fullscreen, the usage panel is hidden when the expanded pane itself has
                // ended.
                if (full == null || !multiview.isTerminal(full)) MvUsage(multiview)
            }
            MvHint(multiview)
            MvNumber(multiview)
            // Overlays are composed last, so menus and cards cover everything else on the wall.
            MvOverlayLayer(model, multiview)
        }
    }


    /* ═══════════════════════ Sports ═══════════════════════ */

    @Composable
    fun IptvSports(model: IptvModel) {
        // league and events come from the sportLeague and sportEvents extensions further down.
        // Those clamp the league index and give an empty list when nothing is loaded.
        val league = model.sportLeague
        val events = model.sportEvents
        val selected = events.getOrNull(model.spEvent)
        // Seven rows fit in the 448 dp list, each 62 dp apart. SportsEffects scrolls with the same
        // count of seven.
        val maxRows = 7
        Box(Modifier.fillMaxSize().background(IptvColors.background)) {
            // page head
            Row(Modifier.offset(32.dp, 20.dp), verticalAlignment = Alignment.Bottom) {
                Text("Sports", style = IptvType.pageTitle)
                Text("   Schedules from ESPN and the TAB  ·  your local times", modifier = Modifier.padding(bottom = 6.dp), style = IptvType.secondary)
            }
            // league rail
            Column(Modifier.offset(32.dp, 76.dp).width(196.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SPORT_LEAGUES.forEachIndexed { i, lg ->
                    val f = model.spFocus == IptvSportFocus.Leagues && i == model.spLeague
                    val sel = i == model.spLeague
                    Box(Modifier.size(196.dp, 33.dp).iptvFocus(f, fill = if (sel) IptvColors.selectedGroup else Color.Transparent).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                        Text(lg.label, color = if (f) IptvColors.onFocus else IptvColors.primary, style = IptvType.control, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
                    }
                }
            }
            // event list
            Box(Modifier.offset(244.dp, 76.dp).size(392.dp, 448.dp)) {
                when {
                    // Empty-list messages are checked in order: loading this league, then an
                    // error, then a plain empty schedule. A loading state therefore hides an older
                    // error.
                    events.isEmpty() && model.spLoading == league.id ->
                        Text("Getting the ${league.label} schedule…", color = IptvColors.secondary, style = IptvType.control)
                    events.isEmpty() && model.spError != null ->
                        Text(model.spError ?: "", color = IptvColors.errorText, style = IptvType.control)
                    events.isEmpty() ->
                        Text("Nothing on the ${league.label} schedule in the next while.", color = IptvColors.secondary, style = IptvType.control)
                    else -> {
                        // Rows start at spEventTop and stop early at the end of the list. Example:
                        // 10 events with top 5 show events 5 to 9 in rows 0 to 4.
                        for (wi in 0 until maxRows) {
                            val idx = model.spEventTop + wi
                            val ev = events.getOrNull(idx) ?: break
                            key(ev.id) {
                                // A row is focused only when focus is in the event list and the
                                // row is the chosen event. It is marked selected whenever it is
                                // the chosen event, and shown as followed when its "league:id" key
                                // is in spFollowed, the same key SportDetail builds.
                                SportEventRow(ev, model.spFocus == IptvSportFocus.Events && idx == model.spEvent, idx == model.spEvent, model.spFollowed.contains("${ev.league}:${ev.id}"), Modifier.offset(0.dp, (wi * 62).dp))
                            }
                        }
                        // The scroll bar uses the same top, seven visible rows and total as the
                        // row loop.
                        IptvScrollBar(Modifier.offset(388.dp, 0.dp), 434.dp, model.spEventTop, maxRows, events.size)
                    }
                }
            }
            // event detail panel
            if (selected != null) SportDetail(model, selected, Modifier.offset(652.dp, 76.dp).width(284.dp))
        }
    }

    /**
     * lit takes priority over soft. A lit key is gold with a light edge and dark text, a soft one
     * is deep gold, and all others are near black.
     */
    @Composable
    fun KeyCap(
        label: String,
        lit: Boolean,
        modifier: Modifier,
        soft: Boolean = false,
    ) {
        Box(
            modifier = modifier
                .background(
                    when {
                        lit -> MelnerixColors.gold
                        soft -> MelnerixColors.goldDeep
                        else -> Color(0xFF17191E)
                    },
                    RoundedCornerShape(8.dp)
                )
                .border(
                    1.dp,
                    if (lit) MelnerixColors.goldLight else Color(0xFF26282E),
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (lit) MelnerixColors.black else MelnerixColors.pearl,
                // A single letter is drawn larger than a word.
                fontSize = if (label.length == 1) 20.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    /** The board is always the same shape, so it keeps its slots even when tiles are gone. */
    @Composable
    fun MahjongBoard(ui: MahjongUi, game: MahjongGame, modifier: Modifier) {
        // size and faces come from the game. The metrics are remembered per column and row count,
        // so they are rebuilt only when the board shape changes.
        val size = game.size
        val faces = game.faces
        val m = remember(size.cols, size.rows) { MjMetrics(size.cols, size.rows) }
        // Width is one lane on each side plus cols tile widths, and height is built the same way
        // from rows. Example: 10 columns, tile width 60 and lane 20 give 640 dp.
        Box(
            modifier = modifier
                .size(width = (m.lane * 2 + m.cols * m.w).dp, height = (2 * m.lane + m.rows * m.h).dp)
                .clip(RoundedCornerShape(18.dp))
                .background(MahjongColors.felt, RectangleShape),
        ) {
            // Walks every slot index. A slot with no tile is skipped but keeps its place, because
            // position comes from the index.
            for (i in 0 until faces.size) {
                if (!game.present(i)) continue
                val hint = ui.hint
                // Look order matters: a tile both picked and under the cursor wins first, then
                // picked, then cursor, then either tile of the hint pair.
                val look = when {
                    i == ui.picked && i == ui.cursor -> TileLook.PICKED_CURSOR
                    i == ui.picked -> TileLook.PICKED
                    i == ui.cursor -> TileLook.CURSOR
                    hint != null && (i == hint.first || i == hint.second) -> TileLook.HINT
                    else -> TileLook.PLAIN
                }
                MahjongTile(
                    faces[i],
                    look,
                    m,
                    // A slot, not an order in the pile. Without this a cleared pair
                    // would slide its neighbours back and the board would lie about
                    // where anything is.
                    Modifier.offset(((i % size.cols) * m.w + m.lane).dp, ((i / size.cols) * m.h + m.lane).dp),
                )
            }
            // The flash pair draws its joining path only when mahjongPath still finds one on the
            // current faces; otherwise nothing is drawn.
            ui.flash?.let { (a, b) -> mahjongPath(size.cols, size.rows, a, b, faces)?.let { MahjongLine(it, m) } }
        }
    }

    /** Timers that live as long as what they animate, not as long as the screen. */
    @Composable
    fun MahjongEffects(ui: MahjongUi) {
        // The deal effect restarts when the phase or the game object changes. The flash effect
        // restarts each time flashKey changes.
        LaunchedEffect(ui.phase, ui.game) { runMahjongEffect(ui, MahjongEffect.DEAL) }
        LaunchedEffect(ui.flashKey) { runMahjongEffect(ui, MahjongEffect.FLASH) }
    }

    /** Draws the flash path over the whole board. */
    @Composable
    fun MahjongLine(path: List<MjPoint>, m: MjMetrics) {
        // The canvas fills the board box, so path points are placed with the same metrics as the
        // tiles.
        Canvas(Modifier.fillMaxSize()) { IptvBrowserLambda(path, 2, m).invoke(this) }
    }

    @Composable
    fun MahjongMenu(ui: MahjongUi) {
        val palette = MahjongColors.palette
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Sample tiles, the title, the rules line, the menu rows and a size line are stacked
            // and centred.
            MahjongMenuTiles()
            Spacer(Modifier.height(10.dp))
            Text("MAHJONG CONNECT", color = palette.text, fontSize = 88.sp, fontWeight = FontWeight.Black, letterSpacing = 10.sp)
            Text("Join two the same with a line of up to two turns. No rush.", color = palette.dim, fontSize = 28.sp)
            Spacer(Modifier.height(30.dp))
            MahjongMenuRows(ui)
            Spacer(Modifier.height(24.dp))
            val s = ui.size
            // Example: a 12 by 8 size gives "12 × 8, 96 tiles." followed by each size's cleared
            // label, separated by three spaces.
            Text(
                "${s.cols} × ${s.rows}, ${s.cols * s.rows} tiles.   Cleared: " +
                    MahjongSize.entries.joinToString("   ") { clearedLabel(ui, it) },
                color = palette.dim,
                fontSize = 24.sp,
            )
        }
    }

    @Composable
    fun MahjongMenuRows(ui: MahjongUi) {
        val palette = MahjongColors.palette
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Rows are identified by name. The focus index counts every row, and a name with no
            // branch here draws nothing while still taking an index.
            ui.menuRows.forEachIndexed { index, row ->
                val focused = ui.menuIdx == index
                when (row) {
                    "carry" -> {
                        // The carry row reads the current game's size label in lower case and its
                        // count of tiles left.
                        val sizeLabel = ui.game?.size?.label?.lowercase()
                        val left = ui.game?.left
                        CalmButton("Carry on ($sizeLabel, $left left)", focused, palette)
                    }
                    "new" -> CalmButton("New deal", focused, palette)
                    "size" -> CalmButton("Size", focused, palette, ui.size.label)
                    "timer" -> CalmButton("Timer", focused, palette, if (ui.showTimer) "Shown" else "Hidden")
                    "sound" -> CalmButton("Sound", focused, palette, if (ui.sound) "On" else "Off")
                    "leave" -> CalmButton("Leave", focused, palette)
                }
            }
        }
    }

    @Composable
    fun MahjongMenuTiles() {
        // Metrics for a board of four columns and one row, so each sample tile gets the size it
        // would have on such a board.
        val metrics = remember { MjMetrics(4, 1) }
        // Face ids follow TileFace: 4 is suit 0 with rank 5, 27 is the first wind and 31 the first
        // dragon. The first and last tiles show the same face, once picked and once under the
        // cursor.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A small sample of tiles in each look, shown on the menu.
            listOf(
                4 to TileLook.PICKED,
                27 to TileLook.PLAIN,
                31 to TileLook.PLAIN,
                4 to TileLook.CURSOR,
            ).forEach { (face, look) ->
                MahjongTile(face, look, metrics, Modifier.size(metrics.w.dp, metrics.h.dp))
            }
        }
    }

    /**
     * Draws inside the screen's box: the top bar, the board centred 70 dp below the top, a help
     * line at the bottom, and a phase panel on top.
     */
    @Composable
    fun BoxScope.MahjongPlay(ui: MahjongUi, game: MahjongGame) {
        // Read so the play screen redraws on every frame tick.
        ui.frame
        MahjongTopBar(ui, game)
        MahjongBoard(ui, game, Modifier.align(Alignment.Center).padding(top = 70.dp))
        val palette = MahjongColors.palette
        Text(
            "OK picks a tile, then its partner  \u00b7  Hold OK for a hint  \u00b7  Back for Undo and more",
            Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp),
            color = palette.dim,
            fontSize = 24.sp,
        )
        when (ui.phase) {
            // The paused panel uses the pause rows and focus index from ui, and tells the player
            // the game is saved.
            MjPhase.PAUSED -> CalmMenuPanel(
                "Paused",
                ui.pauseRows(),
                ui.pauseIdx,
                palette,
                "Your game is saved",
            )
            MjPhase.STUCK -> {
                val rows = ui.stuckRows().map { Pair(it, null) }
                // Three shuffles per game; using more still shows 0. The same formula feeds the
                // Shuffles stat in the top bar.
                val shufflesLeft = (3 - game.shuffles).coerceAtLeast(0)
                // The footer offers a shuffle while any remain and the game is not won. Otherwise
                // it points to taking a pair back or dealing again.
                CalmMenuPanel(
                    "No more moves",
                    rows,
                    ui.endIdx,
                    palette,
                    if (shufflesLeft > 0 && !game.won) "Shuffle the tiles that are left - it can still be cleared"
                    else "No shuffles left - take a pair back or deal again",
                )
            }
            MjPhase.WON -> MahjongWon(ui, game)
            else -> {}
        }
    }

    @Composable
    fun MahjongScreen(onExit: () -> Unit) {
        val context = LocalContext.current
        // Built once per screen: the prefs file "mahjong", a new CalmSounds with its switch copied
        // from prefs, and onExit handed to MahjongUi.
        val ui = remember {
            val prefs = MahjongPrefs(context, "mahjong")
            val p = prefs.p
            // One-time cleanup of older saves before the first run of this version.
            if (!p.getBoolean("connect", false)) {
                p.edit().remove("saved").remove("layout").putBoolean("connect", true).apply()
            }
            val sounds = CalmSounds()
            sounds.on = prefs.sound
            MahjongUi(prefs, sounds, onExit)
        }
        DisposableEffect(Unit) {
            // ui.dispose runs when the screen leaves composition.
            onDispose { ui.dispose() }
        }
        MahjongEffects(ui)
        // Back is routed to ui.back, which decides per phase what Back does.
        BackHandler { ui.back() }
        val requester = remember { FocusRequester() }
        // Focus is asked for once, so the box below receives keys.
        LaunchedEffect(Unit) {
            requester.requestFocus()
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(MahjongColors.bg)
                .focusRequester(requester)
                .focusable()
                .onKeyEvent { ui.onKey(it) }
        ) {
            val game = ui.game
            // Play is drawn only when the phase is not MENU and a game exists; otherwise the menu
            // shows.
            if (ui.phase != MjPhase.MENU && game != null) {
                MahjongPlay(ui, game)
            } else {
                MahjongMenu(ui)
            }
        }
    }

    /** A right-aligned stat: small upper-case label over a large value. */
    @Composable
    fun MahjongStat(label: String, value: String) {
        // A right-aligned label over a value, with 56 dp before it, matching the Invaders and
        // top-bar stats.
        val pal = MahjongColors.palette
        Column(
            Modifier.padding(start = 56.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(label.uppercase(), color = pal.dim, fontSize = 18.sp, letterSpacing = 2.sp)
            Text(value, color = pal.text, fontSize = 38.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * One board tile.
     */
    @Composable
    fun MahjongTile(kind: Int, look: TileLook, metrics: MjMetrics, m: Modifier) {
        // All sizes derive from the tile width. Example: width 100 gives depth 8, a face width of
        // 100 − 4 − 8 = 88, and a lift of −5.6 when the cursor is on the tile.
        val tile = metrics.w
        val depth = tile * 0.08f      // the raised slab's thickness
        val inset = 4f
        val w = tile - inset - depth
        val h = metrics.h - inset - depth
        // A negative lift raises both the face and the slab, so a tile under the cursor looks
        // lifted.
        val lift = if (look == TileLook.CURSOR || look == TileLook.PICKED_CURSOR) -depth * 0.7f else 0f
        val corner = RoundedCornerShape((tile * 0.12f).dp)

        // The outer box is a full slot. The slab and face inside it are smaller by inset and
        // depth, which leaves room for the slab's offset.
        Box(m.size(tile.dp, metrics.h.dp)) {
            // The slab: a darker side-lit plane offset down-right makes the tile read as thick.
            Box(
                Modifier
                    .offset(depth.dp, (depth + lift).dp)
                    .size(w.dp, h.dp)
                    .clip(corner)
                    .background(Brush.verticalGradient(listOf(MahjongColors.side, MahjongColors.sideDark))),
            )
            // The face proper, raised above the slab.
            Box(
                Modifier
                    .offset(0.dp, lift.dp)
                    .size(w.dp, h.dp)
                    .clip(corner)
                    .background(
                        when (look) {
                            // Picked tiles get a pale green face; all others get the normal face
                            // gradient.
                            TileLook.PICKED, TileLook.PICKED_CURSOR -> Brush.verticalGradient(
                                listOf(MahjongColors.pickedFace, Color(0xFFBFE6D2)),
                            )
                            else -> Brush.verticalGradient(
                                listOf(MahjongColors.faceTop, MahjongColors.faceBottom),
                            )
                        },
                    )
                    .border(
                        when (look) {
                            // Cursor, picked and picked-with-cursor get a 7 dp border, a hint gets
                            // 6 dp and plain tiles 1.5 dp. For colour, picked-with-cursor takes
                            // the cursor colour.
                            TileLook.CURSOR, TileLook.PICKED, TileLook.PICKED_CURSOR -> 7.dp
                            TileLook.HINT -> 6.dp
                            else -> 1.5.dp
                        },
                        when (look) {
                            TileLook.PICKED -> MahjongColors.picked
                            TileLook.CURSOR, TileLook.PICKED_CURSOR -> MahjongColors.cursor
                            TileLook.HINT -> MahjongColors.hint
                            else -> MahjongColors.side
                        },
                        corner,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The face is drawn at the face width, not the slot width.
                TileFace(kind, w)
            }
        }
    }

    /** Title row with the board size, tiles left, shuffles left and, when enabled, the timer. */
    // Never skipped: the game's counts are no Compose state, so the bar redraws whenever MahjongPlay does.
    @Composable
    @NonSkippableComposable
    fun MahjongTopBar(ui: MahjongUi, game: MahjongGame) {
        // Tiles left, shuffles left and, when shown, time are read straight from game on each
        // composition.
        val pal = MahjongColors.palette
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 80.dp, vertical = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "MAHJONG CONNECT", color = pal.accent, fontSize = 38.sp,
                fontWeight = FontWeight.Black, letterSpacing = 5.sp,
            )
            Text("   " + game.size.label, Modifier.weight(1f), color = pal.dim, fontSize = 28.sp)
            MahjongStat("Tiles left", game.left.toString())
            // Three shuffles per game minus those used, floored at 0.
            MahjongStat("Shuffles", (3 - game.shuffles).coerceAtLeast(0).toString())
            if (ui.showTimer) {
                MahjongStat("Time", calmClock(game.seconds))
            }
        }
    }

    /** The overlay shown once the board is cleared. */
    @Composable
    fun MahjongWon(ui: MahjongUi, game: MahjongGame) {
        // Shows the cleared title, the size label and, when the timer is shown, the finishing
        // time.
        val pal = MahjongColors.palette
        CalmOverlay {
            Text("CLEARED", color = pal.accent, fontSize = 48.sp, fontWeight = FontWeight.Black)
            Text(game.size.label, color = pal.text, fontSize = 28.sp)
            if (ui.showTimer) {
                Text(calmClock(game.seconds), color = pal.dim, fontSize = 28.sp)
            }
        }
    }

    // Never skipped: the game's grids are no Compose state, so the board redraws whenever MinesPlay
    // does (hint is its frame: each move, open, flag and second).
    @Composable
    @NonSkippableComposable
    fun MinesBoard(game: MinesGame, cursor: Int, hint: Int) {
        // Largest cell that fits the whole board into the available area.
        val cellTarget = minOf(1560f / game.w, 830f / game.h).dp

        // All cells share one target size: cellTarget = min(1560 / w, 830 / h) dp. Example: a 30
        // by 16 board gives min(52, 51.875) = 51.875 dp.
        Column(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF2B3540))
                .padding(4.dp),
        ) {
            // Cells are row-major: index i = r * w + c, which is how game.mine, flag, open and
            // count are indexed here.
            for (r in 0 until game.h) {
                Row {
                    for (c in 0 until game.w) {
                        val i = r * game.w + c
                        Box(Modifier.padding(1.dp)) {
                            // The order sets the look after a loss: the mine that went off, then
                            // wrong flags, then unflagged mines, then flags, hidden and open
                            // cells. Before a loss only the last three can apply.
                            val look = when {
                                game.lost && i == game.boom -> MinesLook.BOOM
                                game.lost && game.flag[i] && !game.mine[i] -> MinesLook.WRONG_FLAG
                                game.lost && game.mine[i] && !game.flag[i] -> MinesLook.MINE
                                game.flag[i] -> MinesLook.FLAG
                                !game.open[i] -> MinesLook.HIDDEN
                                else -> MinesLook.OPEN
                            }
                            // Each cell is 2 dp smaller than the target to leave room for its 1 dp
                            // padding on each side. alt gives a checkerboard on cells whose r + c
                            // is odd.
                            MinesCellView(look, game.count[i], i == cursor, cellTarget - 2.dp, (r + c) % 2 == 1)
                        }
                    }
                }
            }
        }
    }

    /** Draws one cell as a flat tile with its flag, mine or number. */
    @Composable
    fun MinesCellView(look: MinesLook, count: Int, focused: Boolean, size: Dp, alt: Boolean = false) {
        // Hidden and flagged cells share the hidden colours, the exploded cell has its own colour,
        // and all others use the open colours. alt picks the second shade of each pair.
        val bg = when (look) {
            MinesLook.HIDDEN, MinesLook.FLAG -> if (alt) MinesColors.hiddenAlt else MinesColors.hidden
            MinesLook.BOOM -> MinesColors.boom
            else -> if (alt) MinesColors.openAlt else MinesColors.open
        }
        // Corner radius is 14 percent of the cell. A focused cell's border is 9 percent, with a 4
        // dp floor. Example: a 50 dp cell gives a 7 dp corner and a 4.5 dp border.
        val corner = size * 0.14f
        val border = if (focused) (size * 0.09f).coerceAtLeast(4.dp) else 0.dp
        val rim = if (focused) MinesColors.cursor else Color.Transparent

        Box(
            Modifier
                .size(size)
                .clip(RoundedCornerShape(corner))
                .background(bg)
                .border(border, rim, RoundedCornerShape(corner)),
            contentAlignment = Alignment.Center,
        ) {
            when (look) {
                // Flag and mine glyphs take 62 percent of the cell; a wrong flag is the flag with
                // a bar through it.
                MinesLook.FLAG, MinesLook.WRONG_FLAG -> MinesFlag(size * 0.62f, struck = look == MinesLook.WRONG_FLAG)
                MinesLook.MINE, MinesLook.BOOM -> MinesMine(size * 0.62f)
                // Only counts above 0 show a number, coloured by numbers[count − 1] and sized at
                // 58 percent of the cell. A zero cell stays blank.
                MinesLook.OPEN -> if (count > 0) {
                    Text(
                        count.toString(),
                        color = MinesColors.numbers[count - 1],
                        fontSize = (0.58f * size.value).sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                MinesLook.HIDDEN -> {}
            }
        }
    }

    @Composable
    fun MinesFlag(size: Dp, struck: Boolean) {
        Canvas(Modifier.size(size)) {
            // Stroke width is a ninth of the canvas width with a 2 px floor, so tiny flags keep a
            // visible pole.
            val stroke = max(2f, this.size.width / 9f)
            val pole = Color(0xFFD0D8D0)
            // Pole.
            drawLine(
                pole,
                start = Offset(this.size.width * 0.30f, this.size.height * 0.18f),
                end = Offset(this.size.width * 0.30f, this.size.height * 0.86f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            // Base bar.
            drawRoundRect(
                pole,
                topLeft = Offset(this.size.width * 0.16f, this.size.height * 0.80f),
                size = Size(this.size.width * 0.34f, stroke),
                cornerRadius = CornerRadius(stroke / 2),
            )
            // Cloth, overlapping the pole so they read as one piece.
            val cloth = Path().apply {
                // The cloth is a triangle from the pole's top out to 80 percent of the width and
                // back to 44 percent of the height.
                moveTo(this@Canvas.size.width * 0.30f, this@Canvas.size.height * 0.18f)
                lineTo(this@Canvas.size.width * 0.80f, this@Canvas.size.height * 0.30f)
                lineTo(this@Canvas.size.width * 0.30f, this@Canvas.size.height * 0.44f)
                close()
            }
            drawPath(cloth, Color(0xFFE05A4F))
            // struck adds a red diagonal from bottom left to top right, 1.6 times the stroke
            // width.
            if (struck) {
                // The classic red bar through a wrongly flagged square.
                drawLine(
                    Color(0xFFFF3030),
                    start = Offset(this.size.width * 0.04f, this.size.height * 0.92f),
                    end = Offset(this.size.width * 0.96f, this.size.height * 0.08f),
                    strokeWidth = stroke * 1.6f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }

    @Composable
    fun MinesMine(size: Dp) {
        Canvas(Modifier.size(size)) {
            // Stroke is a tenth of the width with a 2 px floor. r is 26 percent of the width, and
            // the canvas is square because it is sized by one Dp.
            val stroke = max(2f, this.size.width / 10f)
            val cx = this.size.width / 2
            val cy = this.size.height / 2
            val r = this.size.width * 0.26f
            val body = Color(0xFF101612)
            // Spikes first so the round body sits on top of them.
            for (i in 0 until 8) {
                // Eight spikes at 45 degree steps, each running from 0.9 r to 1.5 r from the
                // centre, so each starts under the body drawn next.
                val a = i * (Math.PI / 4)
                drawLine(
                    body,
                    start = Offset(cx + (cos(a) * r * 0.9f).toFloat(), cy + (sin(a) * r * 0.9f).toFloat()),
                    end = Offset(cx + (cos(a) * r * 1.5f).toFloat(), cy + (sin(a) * r * 1.5f).toFloat()),
                    strokeWidth = stroke * 1.3f,
                    cap = StrokeCap.Round,
                )
            }
            drawCircle(body, radius = r, center = Offset(cx, cy))
            // A little glint so the mine reads against the boom cell.
            drawCircle(Color.White, radius = r * 0.30f, center = Offset(cx - r * 0.34f, cy - r * 0.34f))
        }
    }

    @Composable
    fun MinesMenu(ui: MinesUi, prefs: MinesPrefs) {
        // rows and the focused index come from ui. The footer lists every level with its best time
        // from prefs.
        val rows = ui.menuRows()
        val sub = MinesLevel.entries.joinToString("   ") { it.label + " " + fmtTime(prefs.best(it)) }
        // The hero slot gets an empty lambda, so nothing is drawn above the wordmark.
        GameMenuScreen(
            "Mines", "Open every square without a mine. The numbers tell you how many are next door.",
            rows, ui.menu.idx, MinesColors.palette,
            listOf("Best times: $sub", "OK opens  ·  Hold OK plants a flag  ·  Back to pause"),
        ) {}
    }

    @Composable
    fun MinesPlay(ui: MinesUi, game: MinesGame, prefs: MinesPrefs) {
        // The top bar, board and help line stack in a column. The pause or result panel is drawn
        // over them afterwards.
        val palette = MinesColors.palette
        // Read the frame counter so this screen recomposes on every animation frame.
        ui.frame
        val panel = ui.panel
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            val best = prefs.best(game.level)
            // Mines left is the mine count minus flags placed, so it goes negative when more flags
            // than mines are placed. Best shows "-" while no time above 0 is stored for this
            // level.
            GameTopBar("Mines", game.level.label, listOf(
                "Mines left" to (game.mineCount - game.flag.count { it }).toString(),
                "Time" to calmClock(game.seconds),
                "Best" to (best.takeIf { it > 0L }?.let { calmClock(it) } ?: "-")), palette)
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // ui.frame is passed as hint, so each new frame value gives the board a changed
                // argument.
                MinesBoard(game, ui.cursor, ui.frame)
            }
            GameHelp("OK opens  \u00b7  Hold OK flags  \u00b7  OK on a finished number clears round it  \u00b7  Back pauses",
                palette, Modifier.padding(bottom = 22.dp))
        }
        when (ui.phase) {
            MinesPhase.PAUSED -> GamePanel("Paused", ui.panelRows(), panel.idx, palette)
            // A win reports the level and time, adding "your best time!" when ui.newBest is set. A
            // loss reports safe squares opened out of size minus mine count.
            MinesPhase.OVER -> GamePanel(if (game.won) "Cleared!" else "Boom!", ui.panelRows(), panel.idx, palette,
                if (game.won) "${game.level.label} in ${calmClock(game.seconds)}" +
                    (if (ui.newBest) "  \u00b7  your best time!" else "")
                else "${game.opened} of ${game.size - game.mineCount} safe squares opened")
            else -> {}
        }
    }

    @Composable
    fun MinesScreen(onBack: () -> Unit) {
        val context = LocalContext.current
        // Prefs and sounds are remembered for the screen's lifetime. Sounds start with the stored
        // sound switch and are released on dispose.
        val prefs = remember { MinesPrefs(context, "mines") }
        val sounds = remember { CalmSounds().apply { on = prefs.sound } }
        DisposableEffect(Unit) { onDispose { sounds.release() } }
        val ui = remember { MinesUi(prefs, sounds, onBack) }
        val phase = ui.phase
        val game = ui.game
        // The clock runs only while playing. Keying on game as well restarts it for a new game.
        LaunchedEffect(phase, game) { if (phase == MinesPhase.PLAYING) ui.ticker() }
        // The frame loop is keyed on phase only, so it starts each time play begins or resumes.
        LaunchedEffect(ui.phase) { if (ui.phase == MinesPhase.PLAYING) ui.frameLoop() }
        // A finished board is held a moment before the results panel.
        LaunchedEffect(ui.phase) { ui.endingIfOver() }
        // Keys and Back go to ui.onKey and ui.back through GameKeyBox, which also takes focus when
        // the screen appears.
        GameKeyBox(MinesColors.bg, ui::onKey, ui::back) {
            // The menu, or the board (every other phase has a game).
            FourScreenContent(ui, 4, prefs)(this)
        }
    }

    @Composable
    fun MelnerixMaintenanceBanner(message: String) {
        // The banner is pinned to the bottom at full width: at most two centred lines on a mostly
        // opaque gold strip.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Text(message,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MelnerixColors.gold.copy(alpha = 0.94f))
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                color = MelnerixColors.black,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2)
        }
    }

    /*
     * TV sign-in screen: instructions with a QR code on the left, the entered
     * code and an on-screen keyboard on the right.
     */
    @Composable
    fun MelnerixSignInScreen(state: MelnerixSignInState, onSubmit: (String) -> Unit) {
        // The state is read at the top of each composition; the key handler below reads state.code
        // afresh when it submits.
        val code = state.code
        val status = state.status
        val submitting = state.submitting
        val keyCursor = state.keyCursor
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

        // state.onTvKey handles each key. Only a true result calls onSubmit with the current code
        // and consumes the event; otherwise the key is passed on.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF0E0F12), MelnerixColors.black)))
                .focusRequester(focus)
                .focusable()
                .onKeyEvent { ev ->
                    if (state.onTvKey(ev)) { onSubmit(state.code); true } else false
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 48.dp, vertical = 36.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // ── Left: instructions + QR ──
                Column(
                    modifier = Modifier.width(380.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Image(
                        painter = painterResource(R.drawable.melnerix_logo),
                        contentDescription = "NORVIA",
                        modifier = Modifier.width(220.dp).height(64.dp),
                        alignment = Alignment.CenterStart,
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.height(28.dp))
                    Text("Sign in to NORVIA", color = MelnerixColors.pearl, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    Text("On your phone or computer, go to", color = MelnerixColors.secondary, fontSize = 16.sp)
                    Text("norvia.example/tv", color = MelnerixColors.gold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("and enter the code it gives you here.", color = MelnerixColors.secondary, fontSize = 16.sp)
                    Spacer(Modifier.height(20.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The QR bitmap is built once and remembered. If building it throws, qr is
                        // null, the white box and its spacer are skipped, and only the caption
                        // remains.
                        val qr: Bitmap? = remember { runCatching { iptvQr(256, "https://norvia.example/tv") }.getOrNull() }
                        qr?.let {
                            Box(
                                modifier = Modifier
                                    .size(96.dp)
                                    .background(Color.White, RoundedCornerShape(8.dp))
                                    .padding(6.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Image(
                                    bitmap = it.asImageBitmap(),
                                    contentDescription = "QR code for norvia.example/tv",
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                            Spacer(Modifier.width(14.dp))
                        }
                        Text(
                            "Or scan this with your phone's camera.",
                            color = MelnerixColors.secondary,
                            fontSize = 13.sp,
                            modifier = Modifier.width(200.dp),
                        )
                    }
                }

                Spacer(Modifier.width(32.dp))

                // ── Right: code boxes + on-screen keyboard ──
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    CodeBoxes(code)
                    Spacer(Modifier.height(10.dp))
                    // Status text priority: submitting first, then any status message, then the
                    // default note about how long codes last.
                    val statusText = when {
                        submitting -> "Signing in…"
                        status != null -> status
                        else -> "Codes last 15 minutes."
                    }
                    // Error red is used only for a status shown while not submitting; otherwise
                    // the secondary colour applies.
                    val statusColor = if (status != null && !submitting) Color(0xFFFF8A80) else MelnerixColors.secondary
                    Text(
                        statusText,
                        color = statusColor,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp),
                    )
                    Spacer(Modifier.height(6.dp))

                    val rowW = 44.dp
                    val gap = 6.dp
                    Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                        for (r in 0 until 4) {
                            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                                for (c in 0 until 8) {
                                    // idx = r * 8 + c numbers the letter keys 0 to 31 across four
                                    // rows of eight, matching the 32 characters of the key string.
                                    // keyCursor uses the same numbering. Example: row 2, column 3
                                    // is idx 19.
                                    val idx = r * 8 + c
                                    val glyph = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[idx].toString()
                                    KeyCap(glyph, keyCursor == idx, Modifier.size(rowW))
                                }
                            }
                        }
                        // Action keys follow the 32 letter keys in the cursor order.
                        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            // The action keys continue the cursor numbering after the letters:
                            // Delete 32, Clear 33, Sign in 34.
                            KeyCap("Delete", keyCursor == 32, Modifier.width(110.dp).height(rowW))
                            KeyCap("Clear", keyCursor == 33, Modifier.width(110.dp).height(rowW))
                            // Sign in turns soft gold once the code has all eight characters, even
                            // when the cursor is elsewhere.
                            KeyCap("Sign in", keyCursor == 34, Modifier.width(166.dp).height(rowW), code.length == 8)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown while the account waits for approval, or after it was denied.
     * Denied accounts get a plainer message.
     */
    @Composable
    fun MelnerixWaitingScreen(siteId: String, denied: Boolean, onSignOut: () -> Unit) {
        // Focus is requested once, so OK reaches the handler below.
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { focus.requestFocus() }
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF0E0F12), MelnerixColors.black),
                    ),
                )
                .focusRequester(focus)
                .focusable()
                // Let D-pad OK sign out too.
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown &&
                        (event.key == Key.DirectionCenter || event.key == Key.Enter)
                    ) {
                        // Only key-down of Centre or Enter signs out and is consumed. Every other
                        // key, and every key-up, is passed on.
                        onSignOut()
                        true
                    } else {
                        false
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.width(560.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.melnerix_logo),
                    contentDescription = "VANTO",
                    modifier = Modifier.width(220.dp).height(60.dp),
                )
                Spacer(Modifier.height(28.dp))
                // denied picks both the title and the body; siteId is inserted into either body.
                Text(
                    text = if (denied) "This account wasn't approved" else "Waiting for approval",
                    color = MelnerixColors.pearl,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = if (denied)
                        "$siteId can't use VANTO. Get in touch with VANTO if you think that's a mistake."
                    else
                        "$siteId is waiting for VANTO to approve it. This screen opens VANTO by itself once it's approved.",
                    color = MelnerixColors.secondary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))
                // The Sign out key is always drawn lit because it is the only action on this
                // screen.
                KeyCap("Sign out", true, Modifier.width(200.dp).height(44.dp))
            }
        }
    }

    /** Card with an optional title and subtitle above a block of rows. */
    @Composable
    fun MvCard(title: String?, subtitle: String?, rows: List<MvRow>, startRow: Int, x: Int, y: Int, height: Int, maxRows: Int = 6) {
        // Draws a card always 480 dp wide at (x, y) with the given height. The title allows two
        // lines and the subtitle maxRows lines.
        Column(
            Modifier
                .offset(x.dp, y.dp)
                .size(width = 480.dp, height = height.dp)
                .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
                .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
                .padding(horizontal = 24.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (title != null) {
                Text(title, style = IptvType.guideDetail, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (subtitle != null) {
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 4.dp),
                    style = IptvType.control.copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal),
                    // The notice, recovery and clear cards pass 0: no limit (Text refuses maxLines 0).
                    maxLines = if (maxRows > 0) maxRows else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The weighted spacer pushes the rows to the bottom of the card, however short the
            // text above.
            Spacer(Modifier.weight(1f))
            // Rows are 40 dp here, shorter than the 44 dp MvRows default. startRow is the focused
            // row index.
            MvRows(rows, startRow, Modifier, 40.dp)
        }
    }

    // Details card for one multiview channel: programme or live event info in a scrollable panel, with a Done button below.
    @Composable
    fun MvDetails(model: IptvModel, multiview: IptvMultiview, channel: IptvChannel) {
        // program is the guide entry on now for this channel. Its start time keys the load effect.
        val now = model.clock
        val program = iptvAt(now, model.guide[channel.id])
        val programId = program?.realStart

        // Loading runs when the channel, the current programme or the guide version changes, and
        // only if the programme's details are not yet loaded. With no programme at all it also
        // asks.
        LaunchedEffect(channel.id, programId, model.guideVersion) {
            if (program?.loaded != true) model.loadProgram(channel)
        }

        val density = LocalDensity.current
        // Heights in px of the visible detail area and of its full content, measured on layout.
        val viewportHeight = remember { mutableStateOf(0) }
        // Both heights start at 0 and are filled by onSizeChanged after the first layout.
        val contentHeight = remember { mutableStateOf(0) }

        // Hands the scrollable overflow (in dp) up to the multiview, which drives detailScroll.
        LaunchedEffect(viewportHeight.value, contentHeight.value) {
            // Overflow is content minus viewport, never below 0, converted to dp for
            // detailMaxScroll. Example: 900 px of content in a 600 px view at density 2 gives 150.
            val overflow = (contentHeight.value - viewportHeight.value).coerceAtLeast(0)
            multiview.detailMaxScroll = with(density) { overflow.toDp().value.toInt() }
        }

        val event = model.liveById[channel.id]
        // Title order: the guide programme's title; else the live event's title stripped of
        // schedule text, if not blank; else the channel's display name.
        val title = if (program != null) {
            program.title
        } else {
            event?.let { iptvStripSchedule(it.title) }?.takeIf { !it.isBlank() } ?: channel.display
        }
        // The summary is the programme's time range, or LIVE or a start label with the sport for
        // an event. It is absent when neither exists.
        val summary = if (program != null) {
            iptvHm(program.realStart) + "\u2013" + iptvHm(program.end)
        } else if (event != null) {
            if (event.live) "LIVE \u00b7 " + event.sport else iptvStartsLabel(event.start, now) + " \u00b7 " + event.sport
        } else {
            null
        }

        Column(
            Modifier
                .offset(400.dp, 27.dp)
                .size(528.dp, 486.dp)
                .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
                .padding(24.dp),
        ) {
            // The weighted viewport clips its content, so text scrolled out of it is not drawn
            // over the Done button.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .onSizeChanged { viewportHeight.value = it.height },
            ) {
                // The inner column takes its natural height. Its measured height feeds
                // contentHeight, and it is shifted up by detailScroll dp.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .onSizeChanged { contentHeight.value = it.height }
                        .offset(y = (-multiview.detailScroll).dp),
                ) {
                    Text(
                        iptvNumLabel(channel.num) + "  \u00b7  " + channel.name,
                        style = IptvType.control.copy(color = IptvColors.secondary),
                    )
                    Text(
                        channel.group,
                        style = IptvType.secondary,
                    )
                    Text(
                        title,
                        style = IptvType.banner,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    if (summary != null) Text(summary, style = IptvType.control.copy(color = IptvColors.secondary))
                    // A missing or unloaded description shows as an empty text that keeps its
                    // padding.
                    val desc = program?.desc ?: ""
                    Text(
                        desc,
                        style = IptvType.control.copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal),
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
            // Done is always drawn in the focused style, with the accent fill.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .iptvFocus(
                        true,
                        RoundedCornerShape(IptvRadius.button),
                        IptvColors.accent,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text("Done", style = IptvType.control.copy(color = IptvColors.onFocus))
            }
        }
    }

    /** Multiview entry sheet: title, optional body text and the list of rows, the focused row highlighted. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    @Composable
    internal fun MvEntryLayer(model: IptvModel, sheet: MvEntrySheet) {
        // A scrim dims the wall first, and then the panel is drawn over it.
        MvScrim()
        // Modal panel centered.
        val panelW = 480.dp
        // A 480 by 324 dp panel at (240, 108) is centred in the 960 by 540 space: 240 + 480 + 240
        // = 960 and 108 + 324 + 108 = 540.
        Column(
            modifier = Modifier.offset(240.dp, 108.dp).size(panelW, 324.dp)
                .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
                .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
                .padding(24.dp),
        ) {
            // The title and body take the weighted space, so the rows always sit at the bottom of
            // the panel.
            Column(Modifier.weight(1f).fillMaxWidth()) {
                // A null title falls back to "Multiview".
                Text(sheet.title ?: "Multiview", overflow = TextOverflow.Ellipsis, maxLines = 2,
                    style = IptvType.pageTitle)
                if (sheet.body.isNotBlank()) {
                    Text(sheet.body, modifier = Modifier.padding(top = 4.dp),
                        overflow = TextOverflow.Ellipsis, maxLines = 8,
                        style = IptvType.control.copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal))
                }
            }
            // The focused row is the one at model.mvEntryIdx. Rows after the first are spaced 4 dp
            // apart.
            sheet.rows.forEachIndexed { i, row ->
                val focused = model.mvEntryIdx == i
                val shape = RoundedCornerShape(IptvRadius.button)
                Box(
                    Modifier.padding(top = if (i == 0) 0.dp else 4.dp).fillMaxWidth().height(44.dp)
                        .iptvFocus(focused, shape, IptvColors.raised)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(row.label, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = IptvType.control.copy(color = if (focused) IptvColors.onFocus else IptvColors.primary))
                }
            }
        }
    }

    /** Banner for a multiview stream while the plate is on. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    @Composable
    internal fun MvFullBanner(model: IptvModel, multiview: IptvMultiview, stream: IptvStream) {
        // Nothing is drawn while the plate is off.
        if (!multiview.plateOn) return
        // The previewed channel when the preview belongs to this stream, else the stream's own channel.
        val live = (multiview.chPreview?.takeIf { it.first === stream }?.second ?: stream.channel) ?: return
        // The banner's interactive slot shows ClockPoster.
        IptvBanner(model, live, stream.quality,
            interactive = { ClockPoster() })
    }

    /** Multiview header: brand line with the channel count, then the slot metadata unless the hint is showing. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    @Composable
    internal fun MvHeaderAndMeta(model: IptvModel, multiview: IptvMultiview) {
        val st = multiview.st
        // Only two or three slots draw anything below; one or four slots draw no header or
        // metadata here.
        val n = st.slots.size
        // "Multiview · N channels" brand line for two or three channels.
        if (n in 2..3) {
            // The brand line sits higher for three slots (36 dp) than for two (60 dp), above the
            // tops of their panes at 81 and 120.
            Text("Multiview · $n channels", style = IptvType.brand, modifier = Modifier.offset(32.dp, if (n == 2) 60.dp else 36.dp))
        }
        // The hint strip takes the place of the metadata while it shows.
        if (multiview.hintOn && multiview.ov == MvOverlay.None) return
        val longValue = model.clock
        when (n) {
            // Two slots get a block under each pane. x 32 and 496 match the pane rects, and y 383
            // is 20 dp below their bottoms at 120 + 243 = 363. The active pane's block uses the
            // primary colour.
            2 -> {
                st.slots.forEachIndexed { i, s ->
                    MvMetaBlock(model, s, Modifier.offset(if (i == 0) 32.dp else 496.dp, 383.dp).size(432.dp, 104.dp), longValue, multiview.st.active === s)
                }
            }
            // Three slots show only the active stream's strip, at y 443, which is 20 dp below the
            // large pane's bottom at 81 + 342 = 423.
            3 -> {
                st.active?.let { active ->
                    MvMetaStrip(model, active, Modifier.offset(32.dp, 443.dp).size(896.dp, 70.dp), longValue)
                }
            }
        }
    }

    /** Control hint strip, shown while the hint is on and no overlay is open. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    @Composable
    internal fun MvHint(multiview: IptvMultiview) {
        // Drawn only with the hint on and no overlay open, the same state in which MvHeaderAndMeta
        // hides the metadata, so the two never overlap.
        if (multiview.hintOn && multiview.ov == MvOverlay.None) {
            Box(
                Modifier.offset(32.dp, 481.dp).size(896.dp, 32.dp).background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button)),
                contentAlignment = Alignment.Center
            ) {
                Text("Arrows choose sound · OK fullscreen · Hold OK changes channels · Back returns",
                    overflow = TextOverflow.Ellipsis, maxLines = 1, style = IptvType.control)
            }
        }
    }

    // Composables that draw the channel metadata block, the compact metadata strip
    // and the multiview channel-number overlay.
    @Composable
    fun MvMetaBlock(m: IptvModel, s: IptvStream, mod: Modifier, now: Long, pane: Boolean) {
        // A stream with no channel draws nothing.
        val ch = s.channel ?: return
        val guide = m.guide; val live = m.liveById
        val list = guide[ch.id]
        val cur = iptvAt(now, list)
        // First programme starting at or after the end of the current one (or now).
        val nxt = list?.firstOrNull { it.start >= (cur?.end ?: now) }
        // A live event for this channel, when one exists, supplies the title and times in
        // preference to the guide.
        val ev = live[ch.id]
        val title = ev?.title?.let { iptvStripSchedule(it).ifBlank { null } }
            ?: if (cur != null) cur.title.ifBlank { null } else null
        Column(mod) {
            Text(iptvNumLabel(ch.num) + "  " + ch.display,
                style = IptvType.channel.copy(color = if (pane) IptvColors.primary else IptvColors.secondary),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The title line is skipped when, after iptvNorm, it equals the channel name, so a
            // programme named after its channel is not shown twice.
            if (title != null && iptvNorm(title) != iptvNorm(ch.display))
                Text(title, style = IptvType.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An event that is not yet live shows its start label.
            if (ev != null && !ev.live) Text(iptvStartsLabel(ev.start, now), style = IptvType.secondary, maxLines = 1)
            if (nxt != null) Text("Next: ${nxt.title} · ${iptvHm(nxt.start)}", style = IptvType.secondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A live event's times take precedence over the guide's, even when missing.
            val ps = if (ev != null) ev.start else cur?.start
            val pe = if (ev != null) ev.end else cur?.end
            // iptvProgress gives a fraction for the bar, or null when there is nothing to show.
            // The accent bar fills that fraction of the width.
            val prog = iptvProgress(ps, pe, now)
            if (prog != null) {
                Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(2.dp)
                    .background(IptvColors.divider, RectangleShape), contentAlignment = Alignment.TopStart) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(prog).background(IptvColors.accent, RectangleShape))
                }
            }
        }
    }

    // Compact multiview pane readout: the channel line and one status line.
    @Composable
    fun MvMetaStrip(m: IptvModel, s: IptvStream, mod: Modifier, now: Long) {
        // Follows the same data rules as MvMetaBlock, packed into two lines.
        val ch = s.channel ?: return
        val guide = m.guide; val live = m.liveById
        val list = guide[ch.id]
        val cur = iptvAt(now, list)
        val nxt = list?.firstOrNull { it.start >= (cur?.end ?: now) }
        val ev = live[ch.id]
        val title = ev?.title?.let { iptvStripSchedule(it).ifBlank { null } }
            ?: if (cur != null) cur.title.ifBlank { null } else null
        Column(mod) {
            val sb = StringBuilder()
            sb.append(iptvNumLabel(ch.num) + "  " + ch.display)
            if (title != null && iptvNorm(title) != iptvNorm(ch.display)) sb.append("  ·  $title")
            Text(sb.toString(), style = IptvType.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line prefers a not-yet-live event's start label, then the next programme,
            // and is left out when neither exists.
            val prog = if (ev != null && !ev.live) iptvStartsLabel(ev.start, now)
                       else if (nxt != null) "Next: ${nxt.title} · ${iptvHm(nxt.start)}" else null
            if (prog != null) Text(prog, style = IptvType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    // Overlay showing the channel number being typed and the pane it applies to.
    @Composable
    fun MvNumber(mv: IptvMultiview) {
        // Nothing shows until a digit has been typed.
        val buf = mv.numBuf; if (buf.isEmpty()) return
        // Typed digits apply to the expanded pane in fullscreen, else to the active pane. The
        // label is its slot letter A to D, or A when the target is in no slot.
        val target = mv.expanded ?: mv.st.active
        val slot = mv.st.slots.indexOf(target)
        val label = if (slot < 0) "A" else "ABCD"[slot].toString()
        Box(Modifier.offset(x = 336.dp, y = 27.dp).size(width = 288.dp, height = 52.dp).background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button)), contentAlignment = Alignment.Center) {
            Text("Channel " + buf + " · pane " + label, style = IptvType.control, maxLines = 1)
        }
    }

    // Multiview inline surfaces: pane actions, recovery, view notices, leave, clear,
    // stream details and the add-picker.
    @Composable
    fun MvOverlayLayer(model: IptvModel, multiview: IptvMultiview) {
        // Swap draws nothing here; its instructions come from MvStatusPills and its target tint
        // from MvPane.
        val overlay = multiview.ov
        when (overlay) {
            MvOverlay.None, is MvOverlay.Swap -> {}

            // Pane action menu: a compact panel drawn without a scrim.
            is MvOverlay.PaneActions -> {
                // The slot letter and channel name head a 320 by 486 dp panel at the right of the
                // 960 space: 608 + 320 = 928, leaving a 32 dp margin.
                val slots = multiview.st.slots
                val stream = overlay.stream
                val slotIdx = slots.indexOf(stream)
                val name = stream.channel?.display.orEmpty()
                Column(
                    modifier = Modifier
                        .offset(608.dp, 27.dp)
                        .size(320.dp, 486.dp)
                        .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
                        .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
                        .padding(16.dp),
                ) {
                    // Slot letter falls back to 'A' when the stream isn't in one of the four slots.
                    Text(
                        text = "Pane ${"ABCD".getOrElse(slotIdx) { 'A' }} · $name",
                        modifier = Modifier.height(64.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = IptvType.channel,
                    )
                    // rowsOf gives this overlay's rows, and ovIdx the focused one.
                    MvRows(multiview.rowsOf(overlay), multiview.ovIdx)
                }
            }

            // Inline error/recovery menu for a failed pane. Its title and body are derived
            // locally from the interaction state currently stored on that pane.
            is MvOverlay.Recovery -> {
                MvScrim()
                // The pane's stored state supplies the title and body only when it is Terminal;
                // otherwise the fixed fallback text shows.
                val recovery = multiview.stateOf(overlay.stream) as? MvPaneState.Terminal
                // This card sits at x 448, so its right edge is at 928, the same margin as the
                // pane actions panel. y 135 and height 270 centre it vertically in 540. maxRows 0
                // means no line limit on the body.
                MvCard(recovery?.title ?: "This channel isn't playing.",
                    recovery?.body ?: "Try again or choose another channel.",
                    multiview.rowsOf(overlay), multiview.ovIdx, 448, 135, 270, 0)
            }

            is MvOverlay.Notice -> {
                MvScrim()
                // A notice has no title and carries its own rows; at x 240 the card is centred
                // horizontally.
                MvCard(null, overlay.body, overlay.rows, multiview.ovIdx, 240, 135, 270, 0)
            }

            MvOverlay.Leave -> {
                MvScrim()
                val stream = multiview.st.active
                val name = stream?.channel?.display ?: "this channel"
                // Names the active channel, or "this channel" when there is none; maxRows 1 keeps
                // the question on one line. y 160 and height 220 centre the card in 540.
                MvCard("Leave Multiview?",
                    "Keep $name playing, or stop all channels.",
                    multiview.rowsOf(overlay), multiview.ovIdx, 240, 160, 220, 1)
            }

            MvOverlay.Clear -> {
                MvScrim()
                MvCard("Clear Multiview?", "All channels in this view will stop.",
                    multiview.rowsOf(overlay), multiview.ovIdx, 240, 160, 220, 0)
            }

            is MvOverlay.Details -> {
                MvScrim()
                MvDetails(model, multiview, overlay.channel)
            }

            // Add-picker, drawn only while a picker is open.
            MvOverlay.Picker -> {
                // With no picker object, this overlay draws nothing.
                multiview.picker?.let { MvPickerLayer(multiview, it) }
            }
        }
    }

    @Composable
    fun MvPane(
        multiview: IptvMultiview,
        stream: IptvStream,
        index: Int,
        rect: MvRect,
        fullscreen: Boolean
    ) {
        // Each pane works out its own focus, state, compact styling and swap status from the
        // shared multiview.
        val isActive = multiview.st.active == stream
        val st = multiview.stateOf(stream)
        // threeUp is true for the two small panes of the three-pane layout while not fullscreen.
        // It selects the compact styling in the terminal card and the plate.
        val threeUp = multiview.st.slots.size == 3 && index > 0 && !fullscreen
        // The radius becomes the terminal card's top padding, which clears the audio plate.
        // Windowed, the plate ends at 12 + 28 = 40 dp, under 48; in fullscreen it ends at 27 + 28
        // = 55 dp, under 63.
        val radius = if (fullscreen) 63.dp else 48.dp

        val swap = multiview.ov as? MvOverlay.Swap
        // A pane is the swap target when the swap's target index is this pane's index and the
        // stream being moved is not this one.
        val isSwapTarget = swap != null && swap.target == index && swap.source != stream

        Box(
            modifier = Modifier
                .offset(rect.x.dp, rect.y.dp)
                .size(rect.w.dp, rect.h.dp),
            contentAlignment = Alignment.TopStart
        ) {
            when (st) {
                is MvPaneState.Terminal -> {
                    MvTerminalCard(st, threeUp, radius)
                }
                // Loading and Healthy draw nothing over the video.
                MvPaneState.Loading -> {
                }
                is MvPaneState.Opening -> {
                    MvPill(st.text, Modifier.align(Alignment.Center))
                }
                is MvPaneState.Reconnecting -> {
                    MvPill(st.text, Modifier.align(Alignment.Center))
                }
                MvPaneState.Buffering -> {
                    // Reset per stream. The effect below shows "Catching up" only in the window
                    // from one to two CATCH_UP_LINGER_MS after this branch is composed. Example:
                    // with 1500 ms, the pill shows between 1.5 s and 3 s. If buffering ends
                    // sooner, the branch leaves composition and the pill never shows.
                    var showCatchUp by remember(stream) { mutableStateOf(false) }
                    LaunchedEffect(stream) {
                        delay(IptvPlayback.CATCH_UP_LINGER_MS)
                        showCatchUp = true
                        delay(IptvPlayback.CATCH_UP_LINGER_MS)
                        showCatchUp = false
                    }
                    if (showCatchUp) {
                        MvPill("Catching up\u2026", Modifier.align(Alignment.Center))
                    }
                }
                MvPaneState.Healthy -> {
                }
            }

            if (!fullscreen) {
                // softEdge marks the four-pane layout, whose panes touch edge to edge.
                val softEdge = multiview.st.slots.size == 4

                // active outline
                if (isActive) {
                    // In the four-pane grid the active pane gets one 3 dp focus ring; in other
                    // layouts it gets a focus ring with a player-coloured ring inside. Inactive
                    // panes get a 1 dp divider outline, except in the four-pane grid where they
                    // get none.
                    if (softEdge) {
                        // focus ring on 4-up frames
                        Box(
                            modifier = Modifier.fillMaxSize().border(3.dp, IptvColors.focus)
                        )
                    } else {
                        // focus ring with an inner player-colored ring
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(3.dp, IptvColors.focus)
                                .padding(3.dp)
                                .border(3.dp, IptvColors.player)
                        )
                    }
                } else if (!softEdge) {
                    Box(
                        modifier = Modifier.fillMaxSize().border(1.dp, IptvColors.divider)
                    )
                }

                // The swap target gets a faint white wash drawn behind this full-size box.
                if (isSwapTarget) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .drawBehind {
                                // subtle swap affordance
                                drawRect(Color.White.copy(alpha = 0.08f))
                            }
                    )
                }
            }

            // The audio plate shows only on the active pane: always in the grid, and in fullscreen
            // only while the plate is on.
            if (isActive && (!fullscreen || multiview.plateOn)) {
                // pane audio plate
                val mute = multiview.isTerminal(stream) || stream.channel == null
                Row(
                    modifier = Modifier
                        .offset(if (fullscreen) 32.dp else 12.dp, if (fullscreen) 27.dp else 12.dp)
                        .size(104.dp, 28.dp)
                        .background(IptvColors.focus, RoundedCornerShape(IptvRadius.badge)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Terminal panes and panes without a channel show the muted icon and NO AUDIO.
                    Icon(
                        if (mute) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                        null,
                        Modifier.size(18.dp),
                        IptvColors.background
                    )
                    Text(
                        if (mute) "NO AUDIO" else "AUDIO",
                        Modifier.padding(start = 4.dp),
                        maxLines = 1,
                        style = IptvType.badge.copy(color = IptvColors.background)
                    )
                }
            }

            // Channel plates appear only in grid view while the plate is on; fullscreen uses
            // MvFullBanner instead.
            if (multiview.plateOn && !fullscreen) {
                MvPlate(multiview, stream, threeUp, Modifier.align(Alignment.BottomStart))
            }
        }
    }

    @Composable
    fun MvPill(text: String, modifier: Modifier) {
        // A 40 dp high rounded pill with a small spinner before one line of text.
        Row(
            modifier = modifier
                .height(40.dp)
                .background(IptvColors.bannerSurface, RoundedCornerShape(20.dp))
                .border(1.dp, IptvColors.divider, RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = IptvColors.focus, strokeWidth = 2.dp)
            Text(
                text,
                Modifier.padding(start = 8.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IptvType.control
            )
        }
    }

    /**
     * Height of the channel plate row. It is public, so other layouts can use the same value.
     */
    val mvRowH: Dp = 32.dp
    private val mvLogoW: Dp = 24.dp
    private val mvLogoH: Dp = 20.dp
    /** One plate: the channel logo, then the channel label or the programme currently on. */
    @Composable
    fun MvPlate(
        state: IptvMultiview,
        slot: IptvStream,
        isFocused: Boolean,
        modifier: Modifier,
    ) {
        // The channel is the previewed one when the preview belongs to this slot, else the slot's
        // own. With neither, the plate draws nothing.
        val real = state.chPreview?.takeIf { it.first === slot }?.second
            ?: slot.channel ?: return
        val no = real.id
        val live = state.m.liveById[no]
        // The programme on this plate's own channel. No live data yet → the guide's now-line.
        val caption = live?.let { iptvStripSchedule(it.title) }?.takeIf { it.isNotBlank() }
            ?: iptvAt(
                state.m.clock, state.m.guide[no]
            )?.title?.takeIf { it.isNotBlank() }
        // Reset to false whenever the slot or the plate switch changes.
        val captionOn = remember(slot, state.plateOn) { mutableStateOf(false) }
        // The caption alternates with the label only in the 2x2 wall (four slots).
        // If the stripped title is just the channel name again (normalised compare),
        // there is no programme to show, so the label stays.
        val two = state.st.slots.size == 4
        // Show the programme, except when it IS the channel name again (nothing new).
        val wouldEchoName = caption == null || iptvNorm(caption) == iptvNorm(real.display)
        // In the four-pane grid, with a caption that differs from the channel name, captionOn is
        // handed to loopToggle; in every other case it is set to false, so only the label shows.
        // The effect restarts when either condition or plateOn changes.
        LaunchedEffect(two && !wouldEchoName, state.plateOn) { if (two && !wouldEchoName) loopToggle(captionOn) else captionOn.value = false }
        Row(
            modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp)
                .fillMaxWidth(1f)
                .height(mvRowH)
                .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button))
                .padding(horizontal = 8.dp, vertical = 0.dp),
            Arrangement.Start, Alignment.CenterVertically
        ) {
            // The logo always shows the channel; only the text alternates.
            IptvLogo(
                real.logo,
                Modifier.size(width = mvLogoW, height = mvLogoH),
                false
            )
            // Shows the caption when captionOn is set and a caption exists, else the number label
            // and channel name. MvPane passes its threeUp flag as isFocused, which picks the
            // control style.
            Text(
                if (captionOn.value && caption != null) caption
                else iptvNumLabel(real.num) + "  " + real.display,
                modifier = Modifier.padding(start = 6.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = if (isFocused) IptvType.control else IptvType.channel
            )
        }
    }

    /** Menu rows, one per entry; the row at focusIndex is highlighted and disabled rows are dimmed. */
    @Composable
    fun MvRows(
        rows: List<MvRow>,
        focusIndex: Int,
        modifier: Modifier = Modifier,
        rowH: Dp = 44.dp,
    ) {
        // Rows are stacked from the top. A row's colour depends first on focus, then on whether it
        // is enabled.
        Column(Modifier, Arrangement.Top) {
            rows.forEachIndexed { i, row ->
                val f = focusIndex == i
                // Every row uses iptvFocus with a transparent fill, so only the focused row shows
                // the focus surface and ring.
                val b = Modifier.fillMaxWidth(1f)
                    .height(rowH)
                    .iptvFocus(f, RoundedCornerShape(IptvRadius.button), Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 0.dp)
                Box(b, contentAlignment = Alignment.CenterStart) {
                    Text(
                        row.label,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = IptvType.control.copy(
                            color = when {
                                // A focused row always uses the focus text colour, even when it is
                                // disabled.
                                f -> IptvColors.onFocus
                                row.enabled -> IptvColors.primary
                                else -> IptvColors.disabled
                            }
                        )
                    )
                }
            }
        }
    }

    @Composable
    fun MvScrim() {
        // Fills the whole layer with the scrim colour. Callers draw it before their card, so the
        // card stays bright.
        Box(Modifier.fillMaxSize(1f).background(IptvColors.scrim))
    }

    @Composable
    fun MvStatusPills(state: IptvMultiview) {
        // Swap mode shows its instructions in a 480 dp strip centred at the top.
        when (state.ov) {
            is MvOverlay.Swap -> Text(
                "Choose a pane to swap · OK swaps · Back cancels",
                modifier = Modifier.offset(x = 240.dp, y = 27.dp).width(480.dp)
                    .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                maxLines = 1,
                style = IptvType.control
            )
            else -> {}
        }
        when {
            // The streams check has priority. The pending-extra-stream pill shows only when no
            // check runs and the plan limit is still unknown.
            state.checking -> MvPill("Checking available streams…  Back cancels", Modifier.offset(x = 32.dp, y = 27.dp))
            state.pendingStart != null && state.knownMax == null ->
                MvPill("Checking this extra stream…", Modifier.offset(x = 32.dp, y = 27.dp))
        }
    }

    @Composable
    fun MvTerminalCard(t: MvPaneState.Terminal, focused: Boolean, forRowH: Dp) {
        // The radius passed from MvPane becomes the top padding, so the text starts below the
        // audio plate.
        Column(
            Modifier.fillMaxSize(1f)
                .background(IptvColors.player)
                .padding(start = 16.dp, top = forRowH, end = 16.dp, bottom = 16.dp),
            Arrangement.Top, Alignment.Start
        ) {
            // focused here is MvPane's threeUp flag. Small panes use smaller styles, two lines
            // each and the "OK for options" hint; larger panes allow three lines.
            Text(
                t.title,
                style = if (focused) IptvType.control else IptvType.channel,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (focused) 2 else 3
            )
            Text(
                t.body,
                modifier = Modifier.padding(top = 4.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = if (focused) 2 else 3,
                style = (if (focused) IptvType.secondary else IptvType.control)
                    .copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal)
            )
            if (focused)
                Text("OK for options", modifier = Modifier.padding(top = 4.dp), style = IptvType.secondary)
        }
    }

    /**
     * Multiview tile video placed at [rect]. The player view is recreated whenever
     * [zoneFocused] changes.
     */
    @Composable
    fun MvVideo(stream: IptvStream, rect: MvRect, zoneFocused: Boolean) {
        Box(
            Modifier
                .offset(rect.x.dp, rect.y.dp)
                .size(rect.w.dp, rect.h.dp),
        ) {
            // key(zoneFocused) throws away the PlayerView and builds a new one when the pane
            // enters or leaves fullscreen.
            key(zoneFocused) {
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            // The stream's player is attached at creation and again on every
                            // update, so a player replaced on the stream reaches the existing
                            // view. onRelease detaches it when the view is discarded.
                            player = stream.player
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { view -> view.player = null },
                    update = { view -> view.player = stream.player },
                )
            }
        }
    }

    @Composable
    fun MvUsage(multiview: IptvMultiview) {
        // limit is the plan's known stream maximum and used is the connection's active count;
        // either can be null.
        val limit = multiview.knownMax
        val used = multiview.conn?.active
        // Text priority: an ignored limit first, then used of limit, then a limit with no usage,
        // then unknown. Example: limit 3 with 2 active gives "2 of 3 plan streams in use".
        val text =
            when {
                multiview.ignoringLimit -> "Plan limit ignored (test)"
                limit != null && used != null -> "$used of $limit plan streams in use"
                limit != null -> "Plan allows $limit streams · usage unavailable"
                else -> "Plan stream limit unknown"
            }
        // The second line counts streams open on this TV and adds the device cap only when it is
        // under 4, as iptvDeviceCap can give. Example: 2 open with cap 2 gives "2 on this TV · TV
        // supports up to 2".
        val local =
            "${multiview.openCount} on this TV" + if (multiview.deviceCap < 4) " · TV supports up to ${multiview.deviceCap}" else ""
        Column(
            modifier =
                Modifier
                    .offset(624.dp, 27.dp)
                    .size(280.dp, 48.dp)
                    .background(
                        IptvColors.bannerSurface,
                        RoundedCornerShape(IptvRadius.button),
                    ).padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            Text(text, style = IptvType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(local, style = IptvType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    /** Width of the tray's side panel: the dashboard slot's cap (OdTraySlot). */
    val TrayPanelWidth = 430.dp

    /**
     * In-app notification tray: a side panel while open, plus transient toasts.
     * Nothing is composed while the tray is closed and no toast is showing.
     */
    @Composable
    fun NotificationTray(state: NotificationTrayState) {
        // announceGate follows isOpen each time it changes.
        LaunchedEffect(state.isOpen) {
            state.announceGate = state.isOpen
        }
        // Opening the tray marks every entry read; closing does nothing here.
        LaunchedEffect(state.isOpen) {
            if (state.isOpen) {
                state.markAllRead()
            }
        }
        // Wrapped in derivedStateOf and remembered per state, so the visible-toast check reruns
        // only when what it reads changes, and the tray recomposes only when the answer flips.
        val tag =
            remember(state) {
                derivedStateOf {
                    state.visibleToasts().isNotEmpty()
                }
            }
        // With the tray closed and no toast showing, nothing at all is composed.
        if (!state.isOpen && !tag.value) return
        BoxWithConstraints(Modifier.fillMaxSize()) {
            if (state.isOpen) {
                // The panel is placed at maxWidth minus its width, so it hugs the right edge at
                // full height.
                Box(
                    Modifier
                        .offset(x = maxWidth - TrayPanelWidth)
                        .width(TrayPanelWidth)
                        .height(maxHeight)
                        .background(Color.Black.copy(alpha = 0.72f)),
                ) {
                    Column(Modifier.padding(24.dp).fillMaxSize()) {
                        Text("Notifications", style = IptvType.pageTitle)
                        Spacer(Modifier.height(16.dp))
                        // Unread rows use the primary colour and a dot; read rows use the
                        // secondary colour and a tick.
                        if (state.entries.isEmpty()) Text("No notifications yet", style = IptvType.secondary)
                        else
                            state.entries.forEach { row ->
                                Row(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    val color = if (row.unread) IptvColors.primary else IptvColors.secondary
                                    Text(row.title, style = IptvType.channel.copy(color = color), modifier = Modifier.weight(1f))
                                    Text(if (!row.unread) "✓" else "·", style = IptvType.secondary, color = IptvColors.disabled)
                                }
                            }
                        // The × is the only pointer target here; clicking it calls state.close.
                        Text("×", color = IptvColors.disabled, modifier = Modifier.align(Alignment.End).clickable(onClick = { state.close() }))
                    }
                }
            }
            // Toasts are drawn whether or not the panel is open. At most two show, side by side at
            // the bottom centre.
            val shown = state.visibleToasts()
            Box(Modifier.fillMaxSize()) {
                Row(Modifier.align(Alignment.BottomCenter), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    shown.take(2).forEach { toast ->
                        val isVip = toast.text.contains("VIP")
                        // A toast whose text contains "VIP" gets a green background and white
                        // text; others get a dark background with accent text.
                        Text(
                            toast.text,
                            style = IptvType.secondary.copy(
                                background = if (isVip) Color(0xFF15803D) else Color.Black.copy(alpha = 0.8f),
                                color = if (isVip) Color.White else IptvColors.accent,
                            ),
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }
                }
            }
        }
    }

    /** Premium intro overlay: plays the intro clip and fades out once the intro is no longer active; back cancels. */
    @Composable
    fun OdPremiumIntro(
        state: OdIntroState,
        onCancel: () -> Unit,
    ) {
        // The overlay appears with no animation and fades out over 600 ms once state.active turns
        // false.
        AnimatedVisibility(
            visible = state.active,
            modifier = Modifier.fillMaxSize(),
            enter = EnterTransition.None,
            exit = fadeOut(animationSpec = tween(600)),
        ) {
            OdPremiumIntroClip(state, onCancel)
        }
        // Restarts whenever active, clipDone or contentReady changes.
        LaunchedEffect(state.active, state.clipDone, state.contentReady) {
            // If the clip is over but content is not ready, readiness is forced after
            // SafetyContentMs minus FadeInMs. If that makes contentReady true, the changed key
            // restarts this effect, which then waits FadeInMs and ends the intro, so the whole
            // wait after the clip is SafetyContentMs.
            if (state.active && state.clipDone && !state.contentReady) {
                kotlinx.coroutines.delay((OdIntroState.SafetyContentMs - OdIntroState.FadeInMs).toLong())
                state.forceContentReady()
            }
            // Once content is ready after the clip, the intro ends FadeInMs later.
            if (state.active && state.clipDone && state.contentReady) {
                kotlinx.coroutines.delay(OdIntroState.FadeInMs.toLong())
                state.endAfterContentReady()
            }
        }
        // A separate guard, keyed without contentReady: SafetyCompleteMs after the clip ends,
        // endAfterContentReady is called, on that fixed timer however often the effect above
        // restarts.
        LaunchedEffect(state.active, state.clipDone) {
            if (state.active && state.clipDone) {
                kotlinx.coroutines.delay(OdIntroState.SafetyCompleteMs.toLong())
                state.endAfterContentReady()
            }
        }
    }

    /** Full-screen intro clip on black, with a spinner while the clip has ended but content is not ready yet. */
    @Composable
    fun OdPremiumIntroClip(
        state: OdIntroState,
        onCancel: () -> Unit,
    ) {
        // player is read at composition for the view. The dispose below reads state.clip again, so
        // it pauses whatever clip the state holds at that moment.
        val player = state.clip
        // Pauses the clip when the intro leaves composition.
        DisposableEffect(Unit) {
            onDispose {
                state.clip?.pause()
            }
        }
        val focusRequester = remember { FocusRequester() }
        // Focus is taken once, so the key filter below sees presses during the intro.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
        // Back cancels only while the intro is active; during the fade-out, Back goes elsewhere.
        BackHandler(enabled = state.active) { onCancel() }
        // Centre and Enter are consumed on both key down and key up; every other key passes
        // through to the screen behind.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focusRequester)
                .focusable()
                // Swallows center/enter so presses during the intro don't reach the screen behind it.
                .onKeyEvent { it.key == Key.DirectionCenter || it.key == Key.Enter },
        ) {
            // With no player there is only the black background and, later, the spinner.
            if (player != null) {
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            this.player = player
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The spinner fills the gap between the clip ending and the content being ready.
            if (state.clipDone && !state.contentReady) {
                CircularProgressIndicator(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 90.dp)
                            .size(40.dp),
                    color = Color(0xFFC6A15B),
                    strokeWidth = 3.dp,
                )
            }
        }
    }

    /** Runs [action] each time the current lifecycle owner reaches [event]. */
    @Composable
    fun OnLifecycleEvent(
        event: Lifecycle.Event,
        action: () -> Unit,
    ) {
        val lifecycleOwner = LocalLifecycleOwner.current
        // The observer calls currentAction, so a new action lambda is picked up without removing
        // and re-adding the observer.
        val currentAction by rememberUpdatedState(action)
        // Re-registers when the owner or event changes; the latest action is always used.
        DisposableEffect(lifecycleOwner, event) {
            // The observer fires only for the requested event.
            val observer =
                LifecycleEventObserver { _, e ->
                    if (e == event) currentAction()
                }
            // Added when the effect starts and removed when it leaves composition or its keys
            // change, so each call site has at most one registered observer.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }

    /**
     * Runs pause on every ON_STOP of the current lifecycle owner.
     */
    @Composable
    fun PauseWhenHidden(pause: () -> Unit) {
        // Pause playback once the screen is stopped (e.g. the app goes to the background).
        OnLifecycleEvent(Lifecycle.Event.ON_STOP, pause)
    }

    @Composable
    fun SportChannelRow(match: SportMatch, selected: Boolean, modifier: Modifier) {
        // Two lines in a 284 by 44 dp box: the channel number and name, then the reason the
        // channel matched. Selected rows take the focus colours.
        val ch = match.channel
        Column(
            modifier
                .size(284.dp, 44.dp)
                .iptvFocus(selected, fill = IptvColors.card)
                .padding(horizontal = 10.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                "${iptvNumLabel(ch.num)}  ${ch.display}",
                style = IptvType.control.copy(
                    color = if (selected) IptvColors.onFocus else IptvColors.primary,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                match.why,
                style = IptvType.secondary.copy(
                    color = if (selected) IptvColors.onFocus else IptvColors.secondary,
                    fontSize = 12.sp, lineHeight = 14.sp,
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }

    @Composable
    fun SportDetail(model: IptvModel, event: SportEvent, modifier: Modifier) {
        // The event's state is a string: "in" means live and "post" finished, as SportEventRow
        // also reads it.
        val live = event.state == "in"
        // While the channel list has focus, the follow chip and the card are hidden, which leaves
        // room for more channel rows.
        val chanFocused = model.spFocus == IptvSportFocus.Channels
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                event.name, style = IptvType.channel.copy(fontSize = 19.sp, lineHeight = 23.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // Start time (or live state) and venue on one line.
            Text(
                buildList {
                    // The line is the start time or "Live now", plus the venue when there is one.
                    add(if (live) "Live now" else sportTime(event.startS))
                    event.venue?.let { add(it) }
                }.filterNotNull().joinToString("  ·  "),
                style = IptvType.secondary.copy(fontSize = 14.sp, lineHeight = 17.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            if (event.broadcasts.isNotEmpty()) {
                // At most three broadcasters are listed.
                Text(
                    "On " + event.broadcasts.take(3).joinToString(", "),
                    style = IptvType.secondary.copy(fontSize = 14.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // Follow toggle; finished events cannot be followed.
            if (event.state != "post" && !chanFocused) {
                // Uses the same "league:id" key as the rows in IptvSports and the followed set.
                val followed = model.spFollowed.contains("${event.league}:${event.id}")
                Row(
                    Modifier.padding(top = 2.dp).background(
                        if (followed) IptvColors.focus else IptvColors.card, RoundedCornerShape(IptvRadius.badge)
                    ).padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (followed) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsNone,
                        null, modifier = Modifier.size(15.dp),
                        tint = if (followed) IptvColors.onAccent else IptvColors.primary,
                    )
                    Text(
                        if (followed) "  Following  ·  Menu or hold OK to stop" else "  Follow  ·  Menu or hold OK",
                        style = IptvType.secondary.copy(
                            color = if (followed) IptvColors.onAccent else IptvColors.primary,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        ),
                        maxLines = 1,
                    )
                }
            }
            // The card shows only when it has bouts and the channel list is not focused.
            if (event.card.isNotEmpty() && !chanFocused) {
                // UFC cards are shown in reverse order.
                val shown = if (event.league == "ufc") event.card.reversed() else event.card
                Column(Modifier.padding(top = 2.dp)) {
                    // At most four bouts show, then a "+ N more" line. Example: seven bouts show
                    // four and "+ 3 more".
                    shown.take(4).forEach { bout ->
                        Text(
                            bout, style = IptvType.secondary.copy(color = IptvColors.primary, fontSize = 14.sp, lineHeight = 18.sp),
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (shown.size > 4) {
                        Text("+ ${shown.size - 4} more", style = IptvType.secondary.copy(fontSize = 13.sp))
                    }
                }
            }
            Text(
                "Watch on",
                Modifier.padding(top = 6.dp), style = IptvType.control.copy(fontWeight = FontWeight.SemiBold),
            )
            when {
                // While matching runs and nothing has been found, a searching line shows. Once any
                // match exists, the list shows even if matching continues.
                model.spMatches.isEmpty() && model.spMatching ->
                    Text("Looking through your channels…", style = IptvType.secondary.copy(fontSize = 14.sp))
                model.spMatches.isNotEmpty() -> {
                    // Three rows fit while the card is shown, six otherwise.
                    val vis = if (event.card.isNotEmpty() && !chanFocused) 3 else 6
                    // top is clamped so the window never runs past the end. Example: 10 matches, 6
                    // visible and spChanTop 7 give top 4, showing matches 4 to 9.
                    val top = model.spChanTop.coerceIn(0, (model.spMatches.size - vis).coerceAtLeast(0))
                    // The box is only as tall as the rows that exist, up to vis rows of 48 dp.
                    Box(Modifier.size(284.dp, 48.dp * minOf(vis, model.spMatches.size))) {
                        repeat(vis) { j ->
                            val mi = top + j
                            // A row past the end of the list is skipped.
                            val m = model.spMatches.getOrNull(mi) ?: return@repeat
                            key(m.channel.id) {
                                SportChannelRow(
                                    m,
                                    chanFocused && mi == model.spChan,
                                    Modifier.offset(y = 48.dp * j),
                                )
                            }
                        }
                        // The scroll bar appears only when there are more matches than visible
                        // rows.
                        if (model.spMatches.size > vis) {
                            IptvScrollBar(
                                Modifier.offset(x = 286.dp),
                                listHeight = 48.dp * vis,
                                top = top, visibleRows = vis, total = model.spMatches.size,
                            )
                        }
                    }
                    // The count hint shows only while focus is not on the channel list.
                    if (model.spMatches.size > vis && !chanFocused) {
                        Text(
                            "${model.spMatches.size} channels - Right to see them all",
                            style = IptvType.secondary.copy(fontSize = 13.sp),
                        )
                    }
                }
                else ->
                    Text(
                        "No channel in your playlist lists this yet - closer to the start, Live Sports and the guide usually do.",
                        style = IptvType.secondary.copy(fontSize = 14.sp, lineHeight = 18.sp),
                        maxLines = 3
                    )
            }
        }
    }

    // This file shows part of the class OdFocus: the sport event row, the sports
    // side effects, and the mahjong tile face drawing. The members below are declared
    // in other parts and are used here:
    //
    // fun DragonFace(dragon: Int, faceSize: Float)
    // fun WindFace(tile: Int, faceSize: Float)
    // fun getSportEvents(model: IptvModel): List<SportEvent>
    // fun getSportLeague(model: IptvModel): SportLeague
    // fun Modifier.iptvFocus(focused: Boolean, shape: RoundedCornerShape?, color: Color): Modifier

    @Composable
    fun SportEventRow(
        event: SportEvent,
        focused: Boolean,
        godMode: Boolean,
        following: Boolean,
        modifier: Modifier
    ) {
        // The state string picks the left-hand badge: LIVE for "in", the status or "Finished" for
        // "post", and the start time otherwise.
        val live = event.state == "in"
        val post = event.state == "post"
        // godMode fills the row with the card colour even when unfocused; IptvSports passes true
        // for the selected event.
        Column(
            modifier = modifier
                .size(width = 380.dp, height = 58.dp)
                .iptvFocus(focused, fill = if (godMode) IptvColors.card else Color.Transparent)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                when {
                    live -> Text(
                        "LIVE",
                        modifier = Modifier
                            .background(IptvColors.live, RoundedCornerShape(IptvRadius.badge))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        style = IptvType.badge.copy(color = Color.White, fontSize = 13.sp, lineHeight = 14.sp)
                    )
                    post -> Text(
                        event.status.ifBlank { "Finished" },
                        maxLines = 1,
                        style = IptvType.secondary.copy(fontSize = 14.sp)
                    )
                    else -> Text(
                        sportTime(event.startS),
                        maxLines = 1,
                        style = IptvType.secondary.copy(
                            color = if (focused) IptvColors.onFocus else IptvColors.focus,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
                // A live event's status follows the badge. It is weighted without fill, so it
                // takes only the width it needs and ellipsises before the bell.
                if (live && event.status.isNotBlank()) {
                    Text(
                        "  " + event.status,
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 1,
                        style = IptvType.secondary.copy(fontSize = 14.sp)
                    )
                }
                // The spacer pushes the bell to the right end of the top line.
                if (following) {
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Filled.NotificationsActive, contentDescription = "Following",
                        modifier = Modifier.size(16.dp),
                        tint = if (focused) IptvColors.onFocus else IptvColors.focus
                    )
                }
            }
            Text(
                event.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = IptvType.control.copy(
                    color = if (focused) IptvColors.onFocus else IptvColors.primary,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
            )
        }
    }

    /**
     * Side effects for the sports panel.
     */
    @Composable
    fun SportsEffects(model: IptvModel) {
        // open is true only while the sports surface is shown; each effect below checks it.
        val open = model.surfaceState == IptvSurface.Sports
        val genre = model.sportLeague
        // Runs each time the sports surface opens or closes.
        LaunchedEffect(open) {
            syncFollowedSports(model, open)
        }
        val events = model.spEvents[genre.id]
        // Hands a wanted event to the list: it waits until the league's list holds an event with
        // that id, then selects it and scrolls to it.
        LaunchedEffect(open, genre.id, events, model.spWantEvent) {
            // A followed event handed over (resolveSportEntry) is lit once its league's list holds it.
            val at = events?.indexOfFirst { it.id == model.spWantEvent } ?: -1
            // With no list yet, at is -1, so the effect returns and runs again when the list
            // arrives.
            if (!open || at < 0) return@LaunchedEffect
            model.spEvent = at
            // Scrolls with seven visible rows, the count IptvSports draws, and clears the request
            // so it is applied only once.
            model.spEventTop = iptvScrollTop(model.spEventTop, at, 7, events!!.size)
            model.spWantEvent = null
        }
        // Reloads on open, on a league change, or when spRetry changes.
        LaunchedEffect(open, genre.id, model.spRetry) {
            loadSportsSchedule(model, open, genre)
        }
        val list = model.sportEvents
        val cur = list.getOrNull(model.spEvent)
        // Matches are refreshed when the selected event, the catalog, the guide version or the
        // live events change.
        LaunchedEffect(open, cur?.id, model.catalog, model.guideVersion, model.liveEvents) {
            model.refreshSportMatches(open, cur, model.catalog)
        }
    }

    /** Number tile: rank digit above a suit glyph coloured by suit (dots, bamboo, numerals). */
    @Composable
    fun SuitFace(tile: Int, faceSize: Float) {
        // Tiles 0 to 26 are three suits of nine: suit is tile / 9 and rank is tile % 9 + 1, with
        // suit 0, 1 and 2 coloured as dots, bamboo and numerals. Example: tile 13 is suit 1 with
        // rank 5.
        val suit = tile / 9
        val color = when (suit) {
            0 -> MahjongColors.dots
            1 -> MahjongColors.bamboo
            else -> MahjongColors.numerals
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The rank digit is 56 percent of the face size, with a slightly larger line height.
            Text(
                (tile % 9 + 1).toString(),
                color = color,
                fontSize = (0.56f * faceSize).sp,
                fontWeight = FontWeight.Black,
                lineHeight = (0.58f * faceSize).sp
            )
            // The glyph area is half the face wide and about a third tall. The painting is done by
            // the lambda built from suit, 2 and colour.
            Canvas(Modifier.size(width = (0.5f * faceSize).dp, height = (0.34f * faceSize).dp)) {
                MahjongActivityKtExternalSyntheticLambda17(suit, 2, color).invoke(this)
            }
        }
    }

    /** Tiles 0..26 are suits, 27..30 winds, and from 31 on dragons. */
    @Composable
    fun TileFace(tile: Int, faceSize: Float) {
        // A tile / 9 of 0 to 2 gives the suits; from 27 up, the rest are split by range.
        when (tile / 9) {
            0, 1, 2 -> SuitFace(tile, faceSize)
            else -> if (tile in 27 until 31) {
                // Tiles 27 to 30 are winds.
                WindFace(tile, faceSize)
            } else {
                // Anything from 31 up becomes a dragon index: 31 is 0, 32 is 1, 33 is 2. faceSize
                // is used as dp, so the dragon canvas is 70 percent of it.
                DragonFace(tile - 31, faceSize.dp)
            }
        }
    }

    // Notification tray pieces: the bell with its count badge and the how-to rows.
    /**
     * Notification bell: the active icon with a count badge (capped at "99+")
     * when there are new entries, the plain icon and a dimmer tint when there
     * are none. Accent tint and an accent ring mark the selected state.
     */
    @Composable
    fun TrayBell(count: Int, selected: Boolean, onClick: () -> Unit) {
        // The outer box lets the count badge overlap the bell's corner.
        Box(Modifier) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Tv2.palette.bgDeep)
                    .then(if (selected) Modifier.border(2.dp, Tv2.palette.accent, RoundedCornerShape(999.dp)) else Modifier)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // The icon and description change when there are new entries. The selected bell
                // takes the accent tint; others take a text alpha of 92 with entries and 70
                // without.
                androidx.compose.material3.Icon(
                    if (count > 0) Icons.Rounded.NotificationsActive else Icons.Rounded.Notifications,
                    contentDescription = if (count > 0) "Notifications, $count new" else "Notifications",
                    modifier = Modifier.height(20.dp),
                    tint = if (selected) Tv2.palette.accent else Tv2.textAlpha(if (count > 0) 92 else 70),
                )
            }
            // The badge is shifted 6 dp right and 4 dp up over the pill's corner. Example: 120 new
            // entries show "99+".
            if (count > 0) {
                Text(
                    if (count > 99) "99+" else count.toString(),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 6.dp, y = (-4).dp)
                        .widthIn(min = 18.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFE5392F))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    fun TrayHowTo(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, body: String) {
        // A tinted square holding the icon, then the title and body text beside it.
        Row(
            Modifier,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Tv2.palette.accent.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Tv2.palette.text,
                )
            }
            androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
            Column(Modifier) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Tv2.palette.text)
                Text(
                    body,
                    fontSize = 13.sp,
                    color = Tv2.textAlpha(72),
                    lineHeight = 18.sp,
                )
            }
        }
    }

    // ─── tray panel content ─────────────────────────────────────────────────────

    /**
     * Content of the notification tray panel: the header, the clear-all control,
     * the entry list or the empty-state hints, and the row of key hints.
     */
    @Composable
    fun ColumnScope.TrayPanelContent(state: NotificationTrayState) {
        // Header row: the section label and a count line on the left, the Clear all pill on the
        // right.
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "NOTIFICATIONS",
                    color = Tv2.palette.accent300,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 3.sp,
                )
                Text(
                    text = when {
                        // Checked in order: no entries, then all caught up, then the singular
                        // count, then the plural.
                        state.entries.isEmpty() -> "Nothing here yet"
                        state.unread == 0 -> "You're all caught up"
                        state.unread == 1 -> "1 new"
                        else -> "${state.unread} new"
                    },
                    color = Tv2.palette.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Light,
                    maxLines = 1,
                )
            }
            // Clear all shows only when there are notifications. A focus below 0 marks it as the
            // focused control and inverts its colours.
            if (state.hasNotifications) {
                val clearBg = if (state.focus < 0) Tv2.palette.text
                              else Tv2.palette.text.copy(alpha = 0.08f)
                val clearFg = if (state.focus < 0) Tv2.palette.bg
                              else Tv2.textAlpha(80)
                Text(
                    text = "Clear all",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(clearBg, RectangleShape)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = clearFg,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // With no entries, the panel shows how the bell gets filled instead of a list.
        if (state.entries.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "The bell lets you know when:",
                    color = Tv2.palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                TrayHowTo(
                    Icons.Outlined.SportsSoccer,
                    "A game you follow goes live",
                    "In MELNERIX Live, open Sports, then hold OK (or press Menu) on a game.",
                )
                TrayHowTo(
                    Icons.Outlined.Movie,
                    "Something you're waiting for is out",
                    "In MELNERIX Premium, press Remind me on a film or show that's coming soon.",
                )
                Text(
                    text = "Coming up and new ones show here, and on the Schedule widget.",
                    color = Tv2.textAlpha(60),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        } else {
            // The list keeps its scroll position across recompositions.
            val listState = rememberLazyListState()

            // Flat list of rows: (section, -1) marks a section header,
            // (null, index) points at an entry in state.entries.
            val sectionItems = mutableListOf<Pair<TraySection?, Int?>>() // (section, contentIndex)
            // Flattens entries into list items, adding a header whenever an entry's section
            // differs from the previous entry's. Example: sections [A, A, B] give [(A, -1), (null,
            // 0), (null, 1), (B, -1), (null, 2)]. If the same section appears in two separate runs
            // of entries, its header appears twice.
            run {
                var lastSection: TraySection? = null
                var contentIndex = 0
                for (entry in state.entries) {
                    if (entry.section != lastSection) {
                        sectionItems.add(Pair(entry.section, -1))
                        lastSection = entry.section
                    }
                    sectionItems.add(Pair(null, contentIndex))
                    contentIndex++
                }
            }

            // When focus points at an entry, its flat position is found and the list scrolls
            // there. Keyed on focus and entries, so it runs after either changes.
            LaunchedEffect(state.focus, state.entries) {
                if (state.focus in state.entries.indices) {
                    val flatIdx = sectionItems.indexOfFirst { it.second == state.focus }
                    if (flatIdx >= 0) listState.animateScrollToItem(flatIdx)
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each flat item is either a section header or an entry row. A header not at index
                // 0 gets 10 dp above it.
                items(sectionItems.size) { flatIdx ->
                    val (section, ci) = sectionItems[flatIdx]
                    if (section != null) {
                        // Section divider
                        Text(
                            text = section.label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Tv2.palette.bg)
                                .padding(top = if (flatIdx == 0) 0.dp else 10.dp, bottom = 4.dp),
                            color = Tv2.textAlpha(38),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    } else if (ci != null) {
                        // A row is selected when its entry index equals focus, and highlighted
                        // when it is selected while onDismiss is set.
                        TrayRow(state.entries[ci], selected = ci == state.focus, highlighted = ci == state.focus && state.onDismiss)
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Three key hints: OK opens, the right arrow dismisses, Back closes.
            listOf(
                "OK" to "Open",
                "▶" to "Dismiss",
                "BACK" to "Close",
            ).forEachIndexed { idx, (key, label) ->
                if (idx > 0) Spacer(Modifier.width(12.dp))
                Text(
                    text = key,
                    modifier = Modifier
                        .clip(RoundedCornerShape(5.dp))
                        .border(1.dp, Tv2.textAlpha(30), RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Tv2.textAlpha(72),
                    fontSize = 11.sp,
                )
                Text(
                    text = label,
                    modifier = Modifier.padding(start = 5.dp),
                    color = Tv2.textAlpha(65),
                    fontSize = 12.sp,
                )
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Composables
    // ────────────────────────────────────────────────────────────────────────────

    @Composable
    fun WindFace(wind: Int, size: Float) {
        // wind must be 27 to 30. Example: 27 maps to E and 30 to N. A short rounded bar, 42
        // percent of the size wide, sits under the letter.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Wind tiles are numbered from 27 in E, S, W, N order
            Text(
                text = "ESWN"[wind - 27].toString(),
                color = MahjongColors.wind,
                fontSize = (0.68f * size).sp,
                fontWeight = FontWeight.Black,
                lineHeight = (0.7f * size).sp,
            )
            Box(Modifier.size(width = (0.42f * size).dp, height = (0.06f * size).dp).clip(RoundedCornerShape(percent = 50)).background(MahjongColors.wind))
        }
    }

    @Composable
    fun TrayRow(entry: TrayEntry, selected: Boolean, highlighted: Boolean) {
        // A selected row that is not highlighted gets a 2 dp accent border. A highlighted row
        // drops the border and fills its close button instead.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(Tv2.palette.text.copy(alpha = if (selected) 0.12f else 0.04f))
                .border(if (selected && !highlighted) 2.dp else 0.dp,
                    if (selected && !highlighted) Tv2.palette.accent else Color.Transparent, RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Kind glyph badge
            Box(Modifier.size(34.dp).clip(CircleShape).background(when (entry.kind) {
                // The badge colour and icon follow the kind: sport, new, and every other kind.
                TrayKind.SPORT -> Color(0xFF1E8E5A).copy(alpha = 0.32f)
                TrayKind.NEW -> Color(0xFF2F6FE5).copy(alpha = 0.32f)
                else -> Tv2.palette.accent.copy(alpha = 0.3f)
            }), contentAlignment = Alignment.Center) {
                Icon(when (entry.kind) {
                    TrayKind.SPORT -> Icons.Outlined.SportsSoccer
                    TrayKind.NEW -> Icons.Outlined.NewReleases
                    else -> Icons.Outlined.Movie
                }, null, tint = Tv2.palette.text, modifier = Modifier.size(18.dp))
                // Unread entries get a small red dot at the badge's top right.
                if (entry.unread) {
                    Box(Modifier.align(Alignment.TopEnd).size(9.dp).clip(CircleShape).background(Color(0xFFE5392F)))
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(entry.title, color = Tv2.palette.text, fontSize = 14.sp,
                    fontWeight = if (entry.unread) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp)
                // The detail line is skipped when blank.
                if (entry.detail.isNotBlank()) {
                    Text(entry.detail, color = Tv2.textAlpha(62), fontSize = 11.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
            // A countdown chip shows only when the entry has one. Live entries show LIVE in red
            // instead of the countdown text.
            entry.countdown?.let { cd ->
                Spacer(Modifier.width(8.dp))
                Text(if (entry.live) "LIVE" else cd,
                    color = if (entry.live) Color.White else Tv2.palette.accent300, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .background(if (entry.live) Color(0xFFE5392F)
                            else Tv2.palette.accent.copy(alpha = 0.16f))
                        .padding(horizontal = 8.dp, vertical = 3.dp))
            }
            // Only the selected row shows the close button. Its description is "Stop" in the
            // upcoming section and "Dismiss" elsewhere.
            if (selected) {
                Spacer(Modifier.width(8.dp))
                Box(Modifier.size(28.dp).clip(CircleShape)
                    .background(if (highlighted) Tv2.palette.text
                        else Tv2.palette.text.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Close, if (entry.section == TraySection.UPCOMING) "Stop" else "Dismiss",
                        tint = if (highlighted) Tv2.palette.bg else Tv2.textAlpha(70), modifier = Modifier.size(16.dp))
                }
            }
        }
    }

    // Starts a fresh invaders game after saving the best score so far.
    fun `_access$InvadersScreen$newGame`(
        prefs: InvadersPrefs,
        game: MutableState<InvadersGame>,
        start: MutableState<InvadersStart>,
        round: MutableIntState,
        paused: MutableState<Boolean>,
        countdown: MutableIntState,
        phase: MutableState<InvadersPhase>,
    ) {
        // The finished game's score is offered to keepBest before game is replaced, so a best from
        // it is kept.
        prefs.keepBest(game.value.score)
        game.value = InvadersGame(start.value)
        // round goes up by one on each new game.
        round.intValue += 1
        paused.value = false
        // A new count-in starts from 3, and the phase moves to COUNTDOWN last, after the new game
        // and flags are in place.
        countdown.intValue = 3
        phase.value = InvadersPhase.COUNTDOWN
    }

    // Submits the sign-in code once all 8 characters are entered and no submit is running.
    fun `_access$MelnerixSignInScreen$submitIfReady`(state: MelnerixSignInState, onSubmit: (String) -> Unit) {
        // Does nothing while the code is short or a submit is already in progress.
        if (state.code.length == 8 && !state.submitting) {
            onSubmit(state.code)
        }
    }

    /** The next step of the home-screen wizard for [mode]. */
    fun currentStep(c: Context, mode: WizardMode): WizardStep {
        // Both packages are checked for being disabled; a failed lookup counts as not disabled.
        val launcherOff = isDisabled(c, "com.google.android.apps.tv.launcherx")
        val setupOff = isDisabled(c, "com.google.android.tungsten.setupwraith")
        // Whether the launcher package is on the device at all, counting disabled and
        // uninstalled-for-user states too. A failed lookup means it is not on the device.
        val launcherOnDevice = runCatching {
            c.packageManager.getApplicationInfo(
                "com.google.android.apps.tv.launcherx",
                PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS
            )
        }.isSuccess
        // The package-settings steps are used when the launcher is absent, when going back to the
        // stock home, or when both packages are already off. Otherwise, making this app home while
        // either package is still on leads to the developer and pairing steps below.
        if (!launcherOnDevice || mode != WizardMode.MAKE_HOME || (launcherOff && setupOff)) {
            return when (mode) {
                // Steps are taken in order: launcher first, then setup, then done. Example:
                // launcher already off and setup still on gives step 2, "One more to go".
                WizardMode.MAKE_HOME -> when {
                    !launcherOff -> WizardStep("Turn off the Google TV home screen",
                        "Press OK. On the screen that opens, choose Disable, then press Back to come straight back here. Nothing breaks — you can undo all of this later.",
                        "Open Google TV Home", "com.google.android.apps.tv.launcherx", 1, false, null)
                    !setupOff -> WizardStep("One more to go",
                        "Press OK and choose Disable again, then press Back. This second one matters: without it the TV shows a black screen instead of MELNERIX.",
                        "Open Setup Wizard", "com.google.android.tungsten.setupwraith", 2, false, null)
                    else -> WizardStep("All done",
                        "Press the HOME button on your remote and MELNERIX will be your home screen. To undo it, come back to this menu any time.",
                        null, null, 2, true, null)
                }
                // Undoing follows the same order, looking for packages that are still off.
                WizardMode.BACK_TO_GOOGLE -> when {
                    launcherOff -> WizardStep("Turn the Google TV home screen back on",
                        "Press OK. On the screen that opens, choose Enable, then press Back to come straight back here.",
                        "Open Google TV Home", "com.google.android.apps.tv.launcherx", 1, false, null)
                    setupOff -> WizardStep("One more to go",
                        "Press OK and choose Enable again, then press Back. This puts back the second thing that was switched off.",
                        "Open Setup Wizard", "com.google.android.tungsten.setupwraith", 2, false, null)
                    else -> WizardStep("All done",
                        "Press the HOME button on your remote and the Google TV home screen is back.",
                        null, null, 2, true, null)
                }
            }
        }
        // The developer options switch is read from global settings; any failure counts as off.
        val devOn = runCatching {
            Settings.Global.getInt(c.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        }.getOrDefault(false)
        // The unlock step shows only when developer options, the self-debugging check and the
        // wireless check are all off.
        if (!devOn && !SelfAdb.debuggingOn(c) && !WirelessSetup.wirelessOn(c)) {
            return WizardStep("Unlock developer options",
                "Press OK to open About. Go down to Android TV OS build and press OK on it seven times, until it says you are a developer. Then press Back to come straight back here.",
                "Open About", "settings:about", 1, false, null)
        }
        // The address to type on another device: the first site-local IPv4 address of an
        // interface that is up. Null while the TV is off Wi-Fi.
        val localIp = runCatching {
            // Takes the first site-local IPv4 address of any interface that is up and not
            // loopback; any error gives null.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
        // webAddress is null when there is no address, which switches the body's first paragraph
        // to the Wi-Fi notice.
        val webAddress = if (localIp != null) "http://$localIp:8717" else null
        val lead = if (webAddress != null) {
            "First, on a phone on the same Wi-Fi, open $webAddress (or scan the code).\n\n"
        } else {
            "Connect this TV to your Wi-Fi first: the next part needs a phone on the same network.\n\n"
        }
        // webAddress is passed as the last argument, null while the TV has no site-local address.
        return WizardStep("Pair this TV with MELNERIX",
            lead + "Then press OK here. In Developer options turn on Wireless debugging, " +
                "open it, and choose Pair device with pairing code. Leave the code on the TV and " +
                "type its six digits into your phone. MELNERIX does the rest in about half a minute.\n\n" +
                "Paired before? Then turning Wireless debugging on is all it needs.",
            "Open Developer options", "melnerix:selfadb", 2, false, webAddress)
    }

    /** Steps one entry forward or back from [current], wrapping round at either end. */
    fun <T : Enum<T>> cycle(all: EnumEntries<T>, current: T, dir: Int): T =
        all[(all.indexOf(current) + (if (dir < 0) -1 else 1)).mod(all.size)]

    /** Whether the install helper is among the enabled accessibility services. */
    fun enabled(c: Context): Boolean =
        runCatching {
            // The setting is a colon-separated list of flattened component names. A missing
            // setting becomes empty, which matches nothing.
            val services = Settings.Secure.getString(c.contentResolver, "enabled_accessibility_services") ?: ""
            val name = ComponentName(c, InstallHelperService::class.java)
            // Each entry is unflattened and compared with this app's helper component, so entries
            // that cannot be parsed simply fail to match.
            services.split(':').any { ComponentName.unflattenFromString(it) == name }
        }.getOrDefault(false)

    /** The stored feature switches, each defaulting to on; null when none are stored or they do not parse. */
    fun features(context: Context): Map<String, Boolean>? {
        // Returns null when no switches were ever stored.
        val json = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
            .getString("features_json", null) ?: return null
        // Parse errors give null. Example: stored {"a": false}, with ALL holding a and b, gives a
        // false and b true.
        return runCatching {
            val obj = JSONObject(json)
            // Keys missing from the stored JSON stay on, and stored keys outside MelnerixFeatures.ALL are
            // ignored.
            MelnerixFeatures.ALL.associateWith { obj.optBoolean(it, true) }
        }.getOrNull()
    }

    /** Waits a second, then for the next frame. */
    suspend fun gameSecond() {
        // Waits one second, then suspends until the next frame, so the caller's next tick lines up
        // with a frame.
        delay(1000L)
        withFrameNanos { }
    }

    /**
     * The list for the current league; an unloaded league gives an empty list rather than null.
     */
    val IptvModel.sportEvents
        get() = spEvents[sportLeague.id] ?: emptyList()

    /**
     * spLeague is clamped into SPORT_LEAGUES, so an out-of-range index shows the first or last
     * league.
     */
    val IptvModel.sportLeague: SportLeague
        get() = SPORT_LEAGUES[spLeague.coerceIn(0, SPORT_LEAGUES.lastIndex)]

    /** A diamond round the centre, reaching [scale] of the way to the nearer edge. */
    fun DrawScope.greenDragonDiamond(scale: Float): Path {
        val path = Path()
        // r is half the shorter side times scale. Example: a 100 by 60 scope with scale 0.5 gives
        // r 15, so the points sit 15 px from the centre on each axis.
        val r = size.minDimension / 2 * scale
        // Points go top, right, bottom, left, then the path is closed.
        path.moveTo(center.x, center.y - r)
        path.lineTo(center.x + r, center.y)
        path.lineTo(center.x, center.y + r)
        path.lineTo(center.x - r, center.y)
        path.close()
        return path
    }

    /** Applies an on-screen keyboard key to the search query. */
    fun iptvApplyKey(query: String, key: String, max: Int = 40): String = when (key) {
        "DELETE" -> query.dropLast(1)
        "SPACE" -> if (query.isEmpty() || query.endsWith(" ")) query else (query + " ").take(max)
        "CLEAR" -> ""
        else -> (query + key).take(max)
    }

    /** How many H.264 streams may decode at once: at most four, two on low-RAM devices. */
    fun iptvDeviceCap(context: Context): Int {
        // A null ActivityManager counts as not low-RAM.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRam = am != null && am.isLowRamDevice
        // Collects maxSupportedInstances for every hardware H.264 decoder; any failure gives an
        // empty list.
        val instances = runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .filter { info -> !info.isEncoder && info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) } }
                .filter { info ->
                    // Hardware decoders only: asked directly from Android 10, guessed by name before.
                    if (Build.VERSION.SDK_INT >= 29) {
                        info.isHardwareAccelerated
                    } else {
                        !(info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android."))
                    }
                }
                .map { it.getCapabilitiesForType("video/avc").maxSupportedInstances }
        }.getOrDefault(emptyList())
        // Takes the largest instance count of at least 1, capped at 4, or 4 when none is known.
        // Example: counts 16 and 8 give 4, and a low-RAM device then gets 2.
        val cap = minOf(4, instances.filter { it >= 1 }.maxOrNull() ?: 4)
        return if (lowRam) minOf(cap, 2) else cap
    }

    @Composable
    fun Modifier.iptvFocus(
        focused: Boolean,
        shape: RoundedCornerShape = RoundedCornerShape(IptvRadius.row),
        fill: Color = Color.Transparent,
    ): Modifier {
        // Under reduced motion the colours snap at once; otherwise they animate over 80 ms.
        val spec: DurationBasedAnimationSpec<Color> = if (iptvReducedMotion()) SnapSpec() else tween(80)
        val fillColor by animateColorAsState(if (focused) IptvColors.focusSurface else fill, spec, label = "iptvFill")
        val ringColor by animateColorAsState(if (focused) IptvColors.focus else Color.Transparent, spec, label = "iptvRing")
        // The border is always 3 dp, transparent when unfocused, so focusing a row never changes
        // its size.
        return background(fillColor, shape).border(3.dp, ringColor, shape)
    }

    /** The key in [row] below or above column [col] of a six-wide row. */
    fun iptvKbKey(col: Int, row: List<String>): Int =
        (col / (6 / row.size)).coerceIn(0, row.lastIndex)

    /**
     * Builds the keyboard rows: an optional VOICE row, six rows of six over A to Z and then the
     * digits, and a row of SPACE, DELETE and CLEAR. With iptvKbKey, column 5 in the three-key row
     * maps to 5 / (6 / 3) = 2, which is CLEAR; the one-key row always maps to 0.
     */
    fun iptvKbRows(voice: Boolean): List<List<String>> {
        val top = if (voice) listOf(listOf("VOICE")) else emptyList()
        val keys = List(36) { "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"[it].toString() }
        return top + keys.chunked(6) + listOf(listOf("SPACE", "DELETE", "CLEAR"))
    }

    /**
     * Whole seconds, the unit compared with startS in toggleSportFollow.
     */
    fun iptvNow(): Long = System.currentTimeMillis() / 1000

    @Composable
    fun iptvReducedMotion(): Boolean {
        val c = LocalContext.current
        // Read once per context rather than on every recomposition.
        return remember(c) {
            // A duration scale of 0 means system animations are switched off. A missing or
            // unreadable setting counts as motion allowed.
            runCatching {
                Settings.Global.getFloat(c.contentResolver, "animator_duration_scale", 1f) == 0f
            }.getOrDefault(false)
        }
    }

    fun isDefaultHome(c: Context): Boolean {
        // Asks which activity answers a plain HOME intent with MATCH_DEFAULT_ONLY; a failure gives
        // null and so false.
        val res = runCatching {
            c.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY)
        }.getOrNull()
        // True only when that activity belongs to this app's package.
        return res?.activityInfo?.packageName == c.packageName
    }

    fun isDisabled(c: Context, pkg: String): Boolean =
        runCatching {
            // The flags include disabled and uninstalled-for-user packages, so a disabled app is
            // still found. A package that is not found counts as not disabled.
            !c.packageManager.getApplicationInfo(
                pkg,
                PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS
            ).enabled
        }.getOrDefault(false)

    /**
     * True for the auto-repeat events of a held key.
     */
    fun KeyEvent.isRepeat(): Boolean = nativeKeyEvent.repeatCount > 0

    internal fun loadLook(context: Context, accountId: String?): OdSubtitleLook {
        // One prefs file per account, with "guest" when there is none; saveLook writes the same
        // file name.
        val p = context.getSharedPreferences("melnerix_premium_player_${accountId ?: "guest"}", Context.MODE_PRIVATE)
        // Missing or unknown names make valueOf throw, which falls back to Medium and Shadow.
        return OdSubtitleLook(
            size = runCatching { OdSubSize.valueOf(p.getString("sub_size", null).orEmpty()) }.getOrElse { OdSubSize.Medium },
            background = runCatching { OdSubBackground.valueOf(p.getString("sub_bg", null).orEmpty()) }.getOrElse { OdSubBackground.Shadow }
        )
    }

    /** Installed apps the TV can launch (leanback or regular launcher entries), excluding this app. */
    internal fun load(context: Context): List<PinnedApp> {
        // Leanback launcher entries are read before regular ones. A package found under both keeps
        // its first label, and this app is left out.
        val pm = context.packageManager
        val out = LinkedHashMap<String, PinnedApp>()
        for (category in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
            val resolved = runCatching {
                pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
            }.getOrDefault(emptyList())
            for (r in resolved) {
                val pkg = r.activityInfo?.packageName ?: continue
                if (pkg == context.packageName || pkg in out) continue
                // A label that fails to load falls back to the package name.
                val label = runCatching { r.loadLabel(pm).toString() }.getOrDefault(pkg)
                out[pkg] = PinnedApp(pkg, label)
            }
        }
        // Sorted by lower-cased label, so the order ignores case.
        return out.values.sortedBy { it.label.lowercase() }
    }

    /** Cached profile picker list. */
    internal fun loadSavedProfiles(context: Context): List<SavedProfile> {
        // No stored list, or text that is not a JSON array, gives an empty list.
        val raw = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).getString("saved_profiles", null)
            ?: return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        // Optional fields that are missing or blank become null.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SavedProfile(
                serverUrl = o.getString("serverUrl"),
                username = o.getString("username"),
                userId = o.optString("userId").ifBlank { null },
                accessToken = o.optString("accessToken").ifBlank { null },
                themeSkin = o.optString("themeSkin").ifBlank { null }
            )
        }
    }
    internal fun mahjongDeal(tiles: IntArray, w: Int, h: Int, cells: List<Int>, values: List<Int>, rng: Random = Random.Default): ArrayList<Pair<Int, Int>>? {
        // cells must hold exactly two slots per value, because each value is dealt as a pair.
        require(cells.size == values.size * 2)
        val bag = ArrayList<Int>(); for (v in values) { bag += v; bag += v }
        // Tries up to 300 random shuffles of the pairs over the cells, each checked by
        // mahjongSolve on a copy. The first solvable deal is copied into tiles and its solution
        // returned.
        repeat(300) {
            val grid = tiles.copyOf()
            val shuffled = bag.shuffled(rng)
            shuffled.forEachIndexed { i, v -> grid[cells[i]] = v }
            val moves = mahjongSolve(grid, w, h, rng)
            if (moves != null) { grid.copyInto(tiles); return moves }
        }
        // Fallback: put each pair on neighbouring free cells, and keep the deal only if it is solvable.
        val grid = tiles.copyOf()
        // Fallback: walks values in order, placing each pair on the lowest free cell and a
        // neighbour.
        val free = cells.sorted().toMutableList()
        val picked = ArrayList<Pair<Int, Int>>()
        for (v in values) {
            var a = free.first()
            // The partner is the right-hand neighbour in the same row, else the cell below, else
            // the second free cell. Example: width 4 and free cells [0, 1, 2, 5] give the first
            // pair 0 and 1; for the second pair, 3 and 6 are not free, so 2 pairs with 5.
            var b = free.firstOrNull { it == a + 1 && it / w == a / w } ?: free.firstOrNull { it == a + w } ?: free[1]
            grid[a] = v; grid[b] = v; free.remove(a); free.remove(b)
            picked += a to b
        }
        // The fallback deal is kept only if it is solvable; otherwise null is returned and tiles
        // is untouched. On success the returned list holds the placement pairs, not a solving
        // order.
        mahjongSolve(grid, w, h, rng) ?: return null
        grid.copyInto(tiles)
        return picked
    }
    internal fun mahjongMoves(w: Int, h: Int, tiles: IntArray): ArrayList<Pair<Int, Int>> {
        // Lists every pair of equal live tiles that mahjongPath can join.
        val moves = ArrayList<Pair<Int, Int>>()
        // Negative values mark empty cells. Indices come in ascending order, so every pair has its
        // lower index first.
        val alive = (tiles.indices).filter { tiles[it] >= 0 }
        val byValue = alive.groupBy { tiles[it] }
        for (cluster in byValue.values) {
            // Each value's cells are compared pairwise; a value with three tiles gives three
            // checks.
            for (i in cluster.indices) for (j in i + 1 until cluster.size) {
                if (mahjongPath(w, h, cluster[i], cluster[j], tiles) != null) moves += cluster[i] to cluster[j]
            }
        }
        return moves
    }

    /** Path with at most two bends linking cells [a] and [b], as its corner points, or null if there is none.
     * Detours may run one cell outside the board. */
    internal fun mahjongPath(w: Int, h: Int, a: Int, b: Int, tiles: IntArray): List<MjPoint>? {
        // A cell never pairs with itself.
        if (a == b) return null
        val ax = a % w; val ay = a / w
        val bx = b % w; val by = b / w
        // Coordinates come from row-major indices: x = index % w and y = index / w.
        val p = MjPoint(ax, ay); val q = MjPoint(bx, by)
        val grid = BurrowPebble(w, h, tiles)
        // Straight lines come first: same row or same column, with a clear run between the two
        // cells.
        if (ay == by && grid.clearRow(ay, ax, bx)) return listOf(p, q)
        if (ax == bx && grid.clearCol(ax, ay, by)) return listOf(p, q)
        // One bend: the corner at (bx, ay) is tried first, then (ax, by). Each corner cell must be
        // open.
        if (ax != bx && ay != by) {
            val c1 = MjPoint(bx, ay)
            if (grid.open(bx, ay) && grid.clearRow(ay, ax, bx) && grid.clearCol(bx, ay, by)) return listOf(p, c1, q)
            val c2 = MjPoint(ax, by)
            if (grid.open(ax, by) && grid.clearCol(ax, ay, by) && grid.clearRow(by, ax, bx)) return listOf(p, c2, q)
        }
        var best: List<MjPoint>? = null; var bestLen = Int.MAX_VALUE
        // Two-bend detours through another column, then through another row; the shortest one wins.
        if (ay != by) {
            // Column detours try every x from -1 to w, one column beyond each edge; len is the
            // path's Manhattan length. Example: a at (1, 1) and b at (3, 2) through x = -1 give 2
            // + 1 + 4 = 7.
            for (x in -1..w) {
                if (x == ax || x == bx || !grid.open(x, ay) || !grid.open(x, by)) continue
                val len = abs(ax - x) + abs(ay - by) + abs(x - bx)
                // Candidates no shorter than the best so far are skipped before the clear checks.
                // On a tie the first path found wins, so a row detour must be strictly shorter
                // than a column detour to replace it.
                if (len >= bestLen) continue
                if (grid.clearRow(ay, ax, x) && grid.clearCol(x, ay, by) && grid.clearRow(by, x, bx)) {
                    best = listOf(p, MjPoint(x, ay), MjPoint(x, by), q); bestLen = len
                }
            }
        }
        if (ax != bx) {
            // Row detours try y from -1 to grid.life.
            for (y in -1..grid.life) {
                if (y == ay || y == by || !grid.open(ax, y) || !grid.open(bx, y)) continue
                val len = abs(ay - y) + abs(ax - bx) + abs(y - by)
                if (len >= bestLen) continue
                if (grid.clearCol(ax, ay, y) && grid.clearRow(y, ax, bx) && grid.clearCol(bx, y, by)) {
                    best = listOf(p, MjPoint(ax, y), MjPoint(bx, y), q); bestLen = len
                }
            }
        }
        // null when no straight, one-bend or two-bend path exists.
        return best
    }

    /** The entry after [value] in [entries] (before it when [dir] is negative), wrapping at the ends. */
    fun <T> cycle(entries: List<T>, value: T, dir: Int): T =
        entries[(entries.indexOf(value) + if (dir < 0) -1 else 1).mod(entries.size)]

    /** Next index when stepping through [size] menu items; at an edge a held key pauses briefly before wrapping. */
    internal fun menuStep(index: Int, size: Int, backwards: Boolean, held: Boolean): Int {
        // Milliseconds from the monotonic clock, compared with the since and last fields that
        // every caller shares.
        val now = System.nanoTime() / 1_000_000
        // An empty menu always gives 0.
        if (size <= 0) return 0
        val candidate = index + if (backwards) -1 else 1
        // Inside the list, the step is taken at once.
        if (candidate in 0 until size) return candidate
        // At an edge, a fresh press wraps at once and clears since.
        if (!held) {
            since = 0L
        } else {
            // A held key starts a new pause when none is running or when more than 300 ms have
            // passed since the previous repeat.
            if (since == 0L || now - last > 300) since = now
            last = now
            // Held at the edge, the index stays put for 450 ms, then wraps and clears since.
            // Example: with repeats every 50 ms on the last row, the wrap comes on the first
            // repeat at least 450 ms after the first one.
            if (now - since < 450) return index.coerceIn(0, size - 1)
            since = 0L
        }
        // Wrapping: stepping back from 0 goes to the last item, and stepping forward past the end
        // goes to 0.
        return if (candidate < 0) size - 1 else 0
    }

    /** Whether [e] is the given TMDB title, season and episode. */
    internal fun matches(
        e: OdWatchedEntry,
        tmdbId: Int,
        mediaType: String,
        season: Int?,
        episode: Int?
    ): Boolean {
        // Title id and media type must match first. Season and episode must then both be equal,
        // nulls included, so an entry with null season and episode matches only a request with
        // nulls.
        if (e.tmdbId != tmdbId || e.mediaType != mediaType) return false
        return e.season == season && e.episode == episode
    }
    @JvmName("mvDoResume") // called from Java (IptvMultiviewResumeLambda)
    internal fun mvDoResume(m: IptvModel, saved: MvSaved, hot: Boolean) {
        // A new multiview replaces any current one. The main player is handed over only for a hot
        // resume while a channel plays.
        val reopened = IptvMultiview(m, m.scope)
        val handoff = if (hot && m.current != null) m.main else null
        // A cold resume releases the main player; a hot one hands it over to the wall.
        if (!hot) { m.main.stopAndClear(); m.current = null }
        // The wall takes over the model: typed digits, modals and the banner are cleared.
        m.mv = reopened; m.numBuf = ""; m.modal = IptvModal.None; m.dismissBanner()
        // Without a channel index nothing is restored, and the model is left holding the empty
        // multiview.
        val index = m.index ?: return
        val handoffId = handoff?.channel?.id
        val streams = ArrayList<IptvStream>()
        // Panes are rebuilt in saved order; a missing group falls back to "All channels".
        for ((i, id) in saved.ids.withIndex()) {
            val held = saved.groups.getOrNull(i) ?: "All channels"
            val channel = index.byId[id]
            // The saved id matching the handed-over player reuses that player with the model's
            // recall; every other id gets a new pane.
            val stream = if (handoff != null && id == handoffId) {
                reopened.bind(handoff); reopened.groups[handoff] = held; reopened.recalls[handoff] = m.recall; handoff
            } else reopened.newPane(held)
            // Only the adopted main player keeps the model's recall.
            if (stream !== handoff) reopened.recalls[stream] = IptvRecall(null, null)
            // A saved channel no longer in the index is kept as a blocked, removed pane with its
            // old id recorded. If that pane is the handed-over player, it is also flagged removed.
            if (channel == null) {
                reopened.missingIds[stream] = id
                reopened.blocked[stream] = MvBlock.Removed
                if (stream === handoff) reopened.removed[stream] = true
            } else if (stream !== handoff) stream.channel = channel
            streams += stream
        }
        // An unsaved main player joins as an extra pane while the wall has room; otherwise it is released.
        if (handoff != null && handoffId !in saved.ids &&
            streams.size < 4 && streams.size < reopened.deviceCap &&
            (reopened.knownMax == null || streams.size < reopened.knownMax!!)) {
            // The main player joins as an extra pane only while the wall has fewer than 4 panes,
            // fewer than the device cap and, when known, fewer than the plan maximum. Otherwise it
            // is stopped and its channel cleared.
            reopened.bind(handoff)
            reopened.groups[handoff] = m.zapGroup
            reopened.recalls[handoff] = m.recall
            streams += handoff
        } else if (handoff != null && handoffId !in saved.ids) {
            handoff.stopAndClear(); handoff.channel = null
        }
        // Active pane order: the saved active channel if not blocked, then the handed-over player,
        // then the first unblocked pane, then the first pane.
        val active = streams.firstOrNull { reopened.channelIdOf(it) == saved.activeId && reopened.blocked[it] == null }
            ?: streams.firstOrNull { it === handoff } ?: streams.firstOrNull { reopened.blocked[it] == null } ?: streams.first()
        val lastSmall = streams.firstOrNull { reopened.channelIdOf(it) == saved.lastSmallId }
        reopened.st = MvState(streams, active, lastSmall)
        // Audio, plate, usage and connection state are set up before any pane starts.
        reopened.applyAudio(); reopened.flashPlate(); reopened.flashUsage(); reopened.refreshConn()
        // Panes with a channel start one after another, active first; the main player is left as it is.
        val opening = listOf(active) + streams.filter { it !== active }
        // Panes start one after another, active first, skipping panes without a channel and the
        // handed-over player, which keeps playing.
        reopened.serialJob = reopened.track { reopened.startSerial(ArrayList(opening.filter { it.channel != null && it !== handoff }), false, false) }
        // The hint is queued until the user has seen it once.
        if (!reopened.m.prefs.p.getBoolean("mv_hint_seen", false)) reopened.hintPending = true
        reopened.maybeHint()
    }

    internal fun mahjongSolve(tiles: IntArray, w: Int, h: Int, rng: Random = Random.Default): ArrayList<Pair<Int, Int>>? {
        // Randomized greedy solver: up to 6 tries of removing connectable pairs until the board is clear.
        repeat(6) {
            // Each try works on a copy, so tiles is never changed here.
            val grid = tiles.copyOf(); val moves = ArrayList<Pair<Int, Int>>()
            while (true) {
                // All joinable pairs are recomputed after every removal, because clearing tiles
                // opens new paths.
                val all = mahjongMoves(w, h, grid)
                if (all.isEmpty()) break
                // Prefer pairs whose value has only these two tiles left.
                val lastPairs = all.filter { (a, _) -> grid.count { it == grid[a] } == 2 }
                // Pairs that remove their value entirely are taken first, at random; otherwise any
                // pair is taken at random. Example: with a joinable pair of 5s that are the last
                // two and several 7s, a 5 pair goes first.
                val best = if (lastPairs.isNotEmpty()) lastPairs[rng.nextInt(lastPairs.size)] else all[rng.nextInt(all.size)]
                // Removed cells are set to -1, the empty marker that mahjongMoves skips.
                grid[best.first] = -1; grid[best.second] = -1; moves += best
            }
            // A try succeeds only when every cell is empty. A stuck try moves on to the next, and
            // six failures give null.
            if (grid.all { it < 0 }) return moves
        }
        return null
    }

    /** Switches the model into multiview, seeding it with the main stream. When no channel is
     *  playing yet, [sel] is started on the main stream first; otherwise a different [sel] is
     *  offered as the next tile to add. */
    internal fun IptvModel.mvStartNow(sel: IptvChannel) {
        val id = sel.id
        val current = this.current
        // With nothing playing, sel is stored as the last channel and started on the main player
        // first.
        if (current == null) {
            this.prefs.setLastChannel(id)
            this.main.begin(sel)
        }
        val first = this.main
        // The multiview starts with the main player as its only and active pane, in the current
        // zap group.
        val multiview = IptvMultiview(this, this.scope)
        mv = multiview
        numBuf = ""
        modal = IptvModal.None
        dismissBanner()
        val group = this.zapGroup
        multiview.bind(first)
        multiview.groups[first] = group
        multiview.recalls[first] = if (first === this.main) this.recall else IptvRecall(null, null)
        multiview.st = MvState(listOf(first), first, null)
        // Audio, plate, usage and connection are set up before the add flow opens.
        multiview.applyAudio()
        multiview.flashPlate()
        multiview.flashUsage()
        multiview.refreshConn()
        // The hint is queued until it has been seen once.
        if (!this.prefs.p.getBoolean("mv_hint_seen", false)) {
            multiview.hintPending = true
        }
        multiview.maybeHint()
        // A sel different from the channel already playing goes straight into the add flow as the
        // next pane; otherwise the add flow opens with no channel chosen.
        if (current != null && id != current.id) {
            multiview.addFlow(sel)
            return
        }
        multiview.addFlow(null)
    }

    internal fun odDefaultTextTrack(
        tracks: List<OdTextTrack>,
        preferredSubtitleLanguage: String?,
        selectedAudioLanguage: String? = null,
        mode: Tv2SubtitleMode = Tv2SubtitleMode.FOREIGN_AUDIO,
        preferredLanguage: String = "eng",
    ): OdTextTrack? {
        // A track counts as the preferred language; an unlabelled track counts when it looks English.
        fun mine(track: OdTextTrack): Boolean {
            // A track counts as "mine" when its language matches the preferred one by either rule,
            // or when it is unlabelled but English and the preference is English.
            val language = track.language
            return tv2LanguageMatches(language, preferredLanguage) ||
                odSameLanguage(language, preferredLanguage) ||
                (language == null && tv2LanguageMatches("en", preferredLanguage) && track.isEnglish)
        }

        // An explicit subtitle preference wins: the first non-forced track whose language shares
        // its first two letters, preferring one that is not online. Example: the preference "en"
        // matches "eng" and "en-US".
        if (preferredSubtitleLanguage != null) {
            val explicitMatch = tracks
                .filter {
                    !it.forced &&
                        it.language?.take(2).equals(preferredSubtitleLanguage.take(2), ignoreCase = true)
                }
                .let { lang -> lang.firstOrNull { !it.online } ?: lang.firstOrNull() }
            if (explicitMatch != null) return explicitMatch
        }
        // Subtitles follow the audio when the audio language is known and is not the preferred
        // one, unless the mode is OFF. ALWAYS turns them on regardless.
        val audioMatchesPreference =
            tv2LanguageMatches(selectedAudioLanguage, preferredLanguage) ||
                odSameLanguage(selectedAudioLanguage, preferredLanguage)
        val followAudioPreference =
            odKnownLanguage(selectedAudioLanguage) != null && !audioMatchesPreference
        if (
            (followAudioPreference && mode != Tv2SubtitleMode.OFF) ||
            mode == Tv2SubtitleMode.ALWAYS
        ) {
            // Among non-forced tracks in the preferred language, a local track wins, then an
            // online one whose label starts with the check mark.
            val preferredSubtitle = tracks
                .filter { !it.forced && mine(it) }
                .let { lang ->
                    lang.firstOrNull { !it.online }
                        ?: lang.firstOrNull { it.online && it.label.startsWith("\u2713") }
                }
            if (preferredSubtitle != null) return preferredSubtitle
        }
        // Otherwise only forced tracks are offered: a local one in the preferred language, then
        // any in the preferred language, then any English one. Example: English audio, an English
        // preference and FOREIGN_AUDIO mode skip straight to here.
        return tracks.firstOrNull {
            it.forced && mine(it) && !it.online
        } ?: tracks.firstOrNull { it.forced && mine(it) }
            ?: tracks.firstOrNull { it.forced && it.isEnglish }
    }

    /** Matching includes media type and episode coordinates so a movie id can never
     *  hold an episode of the same number, and vice versa. */
    internal fun odIsHeld(
        entry: OdWatchEntry?,
        tmdbId: Int,
        mediaType: String,
        season: Int?,
        episode: Int?,
    ): Boolean =
        entry != null &&
            entry.tmdbId == tmdbId &&
            entry.mediaType == mediaType &&
            entry.season == season &&
            entry.episode == episode

    /**
     * Each online subtitle becomes a side-loaded SubRip track whose id is "nfonline:" plus its
     * position, so the first two are nfonline:0 and nfonline:1.
     */
    internal fun odMediaItem(streamUrl: String, subtitles: List<OdOnlineSubtitle>): MediaItem =
        MediaItem.Builder()
            .setUri(Uri.parse(streamUrl))
            .setSubtitleConfigurations(subtitles.mapIndexed { index, subtitle ->
                MediaItem.SubtitleConfiguration
                    .Builder(Uri.parse(subtitle.url))
                    .setId("nfonline:$index")
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setLanguage(subtitle.language)
                    .setLabel(subtitle.label)
                    .build()
            })
            .build()

    /**
     * Missing keys, JSON null, blank text and the literal "null" all give null.
     */
    internal fun odOptText(o: JSONObject, key: String?): String? =
        if (o.has(key) && !o.isNull(key)) o.optString(key, "").takeIf { it.isNotBlank() && it != "null" } else null

    /** Keeps selected tracks, tracks of unknown language, English tracks and tracks
     *  in the audio language. */
    internal fun odPanelSubtitles(audio: String?, tracks: List<OdTextTrack>): ArrayList<OdTextTrack> =
        tracks.filterTo(ArrayList()) { t ->
            t.selected ||
                odKnownLanguage(t.language) == null ||
                odSameLanguage(t.language, "en") ||
                odSameLanguage(t.language, audio)
        }

    /** Reads a string detail field, treating blank values and the literal "null" as absent. */
    private fun parseDetailStr(json: JSONObject, key: String): String? =
        json.optString(key, "").takeIf { it.isNotBlank() && it != "null" }

    /**
     * Missing sheets give an empty list.
     */
    internal fun odParseScrubManifest(o: JSONObject): OdScrubManifest {
        // Pre-sized to the array's true length with explicit nulls, so a
        // later-indexed-first / out-of-range entry can never resize the list
        // and misplace an earlier cell.
        val sheetsJson = o.optJSONArray("sheets") ?: JSONArray()
        // Each entry's own index decides its slot, defaulting to its position. Indexes outside the
        // array's length are dropped, and blank urls stay null.
        val sheets = MutableList<String?>(sheetsJson.length()) { null }
        for (i in 0 until sheetsJson.length()) {
            val sheetJson = sheetsJson.optJSONObject(i) ?: continue
            val index = sheetJson.optInt("index", i)
            val url = sheetJson.optString("url", "").takeIf { it.isNotBlank() && it != "null" }
            if (index in sheets.indices) sheets[index] = url
        }
        // Interval: missing, null or not above 0 becomes 10000 ms.
        val intervalRaw = if (o.isNull("intervalMs")) 0L else o.optLong("intervalMs", 0L)
        val interval = if (intervalRaw <= 0L) 10_000L else intervalRaw
        // Columns and rows default to 10 when missing and are floored at 1. Example: "cols": 0
        // gives 1.
        val colsRaw = if (o.isNull("cols")) 10 else o.optInt("cols", 10)
        val cols = if (colsRaw >= 1) colsRaw else 1
        val rowsRaw = if (o.isNull("rows")) 10 else o.optInt("rows", 10)
        val rows = if (rowsRaw >= 1) rowsRaw else 1
        // Frame sizes and duration default to 0, and odScrubCell treats any of them at 0 as no
        // thumbnails.
        val frameWidth = if (o.isNull("frameWidth")) 0 else o.optInt("frameWidth", 0)
        val frameHeight = if (o.isNull("frameHeight")) 0 else o.optInt("frameHeight", 0)
        val durationMs = if (o.isNull("durationMs")) 0L else o.optLong("durationMs", 0L)
        return OdScrubManifest(
            intervalMs = interval,
            cols = cols,
            rows = rows,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
            durationMs = durationMs,
            sheets = sheets,
            complete = o.optBoolean("complete", false),
            making = o.optBoolean("making", false),
        )
    }

    /**
     * No cell for a negative position or for a manifest without a frame size or duration.
     */
    internal fun odScrubCell(positionMs: Long, m: OdScrubManifest): OdScrubCell? {
        if (positionMs < 0L || m.frameWidth <= 0 || m.frameHeight <= 0 || m.durationMs <= 0L) return null
        // last is the index of the final frame. Example: a duration of 3,600,000 ms at 10,000 ms
        // per frame gives last 359.
        val last = ((m.durationMs - 1L) / m.intervalMs).coerceAtLeast(0L)
        // Positions past the end clamp to the last frame.
        val clamped = (positionMs / m.intervalMs).coerceAtMost(last)
        val perPage = m.cols * m.rows
        // Example: position 1,234,000 with 10 by 10 sheets and 160 by 90 frames gives frame 123,
        // page 1 and within 23, so left is (23 % 10) × 160 = 480 and top is (23 / 10) × 90 = 180.
        val page = (clamped / perPage).toInt()
        val within = (clamped % perPage).toInt()
        // (sheet, left, top, width, height, index)
        return OdScrubCell(
            page,
            (within % m.cols) * m.frameWidth,
            (within / m.cols) * m.frameHeight,
            m.frameWidth,
            m.frameHeight,
            clamped,
        )
    }

    internal fun odSleepChip(state: OdSleepState, now: Long): String? {
        // An inactive timer shows no chip; an end-of-episode timer shows a fixed label.
        if (!state.active) return null
        if (state.option == OdSleepOption.EndOfEpisode) return "Sleep · end"
        // Remaining time is rounded up to whole minutes and never goes below 0. Example: 61 s
        // gives 2, 59 s gives 1, and an expired timer gives 0 and "Sleep <1m".
        val minutes = (((state.deadlineMs - now).coerceAtLeast(0L)) + 59_999L) / 60_000L
        return if (minutes <= 0L) "Sleep <1m" else "Sleep ${minutes}m"
    }

    /**
     * Only an active end-of-episode timer is marked fired; any other state is returned unchanged.
     */
    internal fun odSleepEpisodeEnding(state: OdSleepState): OdSleepState =
        if (state.active && state.option == OdSleepOption.EndOfEpisode) state.copy(fired = true) else state

    /** Puts the held entry first and drops every other entry with the same coordinates. */
    internal fun odWithHeld(
        entries: List<OdWatchEntry>,
        held: OdWatchEntry?,
    ): List<OdWatchEntry> {
        // With no held entry, the list is returned as it is.
        if (held == null) return entries
        // odIsHeld, given the held entry's own fields, removes its duplicates before it is put at
        // the front.
        return listOf(held) + entries.filterNot {
            odIsHeld(held, it.tmdbId, it.mediaType, it.season, it.episode)
        }
    }

    internal fun openSystemSettings(context: Context) {
        // The TV settings action is tried first, then the generic settings screen. Both carry the
        // new-task flag, which starting an activity from a context that is not an Activity
        // requires.
        val candidates = listOf(
            Intent("com.android.tv.settings.MAIN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // any stops at the first intent that starts; an intent that throws counts as failed.
        val opened = candidates.any { intent ->
            runCatching { context.startActivity(intent); true }.getOrElse { false }
        }
        // A toast reports the failure only when both intents fail.
        if (!opened) {
            Toast.makeText(
                context,
                "Couldn't open system settings on this device.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * An unknown or null id gives the default choice.
     */
    internal fun parse(id: String?): OdStillWatching =
        OdStillWatching.CHOICES.firstOrNull { it.id == id } ?: OdStillWatching.DEFAULT

    /**
     * Hardware status is read directly on Android 10 and newer. Older releases judge by name,
     * treating the software codec name prefixes as not hardware.
     */
    private fun MediaCodecInfo.putVideoCodecsHardware(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isHardwareAccelerated
        else !name.startsWith("OMX.google.") && !name.startsWith("c2.android.")

    /**
     * With no profile, any hardware decoder of the MIME type counts; with a profile, that decoder
     * must also list it.
     */
    private fun ArrayList<MediaCodecInfo>.putVideoCodecsSupports(
        mime: String,
        profile: Int? = null,
    ): Boolean = any { codec ->
        codec.putVideoCodecsHardware() && codec.supportedTypes.any { type ->
            type.equals(mime, ignoreCase = true) && (
                profile == null ||
                    codec.getCapabilitiesForType(mime).profileLevels.any { it.profile == profile }
            )
        }
    }

    /** Falls back to all channels when the group is hidden in the catalog. */
    internal fun reconcileVisibleGroup(key: String, catalog: IptvCatalog?): String =
        if ((catalog?.hiddenSet ?: emptySet()).contains(key)) "All channels" else key

    /** Routes a remote key: OK goes to [ok], a d-pad key moves on key down and is consumed. */
    internal fun routeRemote(
        e: KeyEvent,
        ok: OkPress,
        onMove: (Int, Int) -> Unit,
        onPress: () -> Unit,
        onLongPress: () -> Unit,
    ): Boolean {
        // OK presses go wholly to the OkPress handler, which gets both callbacks.
        if (isOk(e)) {
            return ok.handle(e, onPress, onLongPress)
        }
        // Keys that are neither OK nor a d-pad direction are not consumed.
        val direction = dpad(e) ?: return false
        // Moves happen on key down only, but both down and up of a direction are consumed.
        if (e.type == KeyEventType.KeyDown) {
            onMove(direction.first, direction.second)
        }
        return true
    }

    /** Stores the session as the active account and records it among the saved profiles,
     *  keeping the theme skin of an existing profile for the same server and user. */
    internal fun save(context: Context, session: MelnerixSession) {
        // Mode 0 is the private mode. The session fields go to the account file that loadSession
        // reads.
        context.getSharedPreferences("melnerix_account", 0).edit()
            .putString("server_url", session.serverUrl)
            .putString("token", session.accessToken)
            .putString("user_id", session.userId)
            .putString("name", session.username)
            .apply()
        // A new profile has no theme skin of its own.
        val profile = SavedProfile(session.serverUrl, session.username, session.userId, session.accessToken, null)
        val list = ArrayList(loadSavedProfiles(context))
        // Profiles are matched by server URL and user name. A match is replaced but keeps its
        // theme skin; otherwise the profile is appended.
        val index = list.indexOfFirst {
            it.serverUrl == profile.serverUrl && it.username == profile.username
        }
        if (index >= 0) {
            list[index] = profile.copy(themeSkin = list[index].themeSkin)
        } else {
            list.add(profile)
        }
        writeSavedProfiles(context, list)
    }

    /**
     * Display and codec capability checks, saved-session and profile storage,
     * and the sport and channel actions.
     */

    // -- Capabilities --------------------------------------------------------

    /** Persist a feature flag map under "features_json". */
    fun saveFeatures(context: Context, map: Map<String, Boolean>) {
        // Keys and values are written as given; features reads back only the keys in
        // MelnerixFeatures.ALL.
        val obj = JSONObject(); for ((k, v) in map) obj.put(k, v)
        context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).edit().putString("features_json", obj.toString()).apply()
    }

    /** Store the subtitle size and background for a profile ("guest" when none). */
    fun saveLook(context: Context, profile: String?, look: OdSubtitleLook) {
        // Uses the same per-profile file name as loadLook, storing the enum names for size and
        // background.
        context.getSharedPreferences("melnerix_premium_player_" + (profile ?: "guest"), Context.MODE_PRIVATE).edit()
            .putString("sub_size", look.size.name).putString("sub_bg", look.background.name).apply()
    }

    /** Set the theme skin of the saved profile matching the server and user name. */
    fun saveProfileTheme(context: Context, serverUrl: String, username: String, themeSkin: String) {
        // Only a profile whose server URL and user name both match gets the new skin. With no
        // match the list is unchanged but still rewritten.
        val profiles = loadSavedProfiles(context)
        val updated = ArrayList<SavedProfile>(profiles.size)
        for (profile in profiles) {
            updated.add(if (profile.serverUrl == serverUrl && profile.username == username) profile.copy(themeSkin = themeSkin) else profile)
        }
        writeSavedProfiles(context, updated)
    }

    /** Write the saved profiles as a JSON array under "saved_profiles". */
    fun writeSavedProfiles(context: Context, list: ArrayList<SavedProfile>) {
        val array = JSONArray()
        for (profile in list) {
            val obj = JSONObject()
            // userId and themeSkin are written only when set; loadSavedProfiles reads their
            // absence back as null.
            obj.put("serverUrl", profile.serverUrl)
            obj.put("username", profile.username)
            profile.userId?.let { obj.put("userId", it) }
            profile.themeSkin?.let { obj.put("themeSkin", it) }
            array.put(obj)
        }
        context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).edit().putString("saved_profiles", array.toString()).apply()
    }

    /** The stored session, or null when any of its fields is missing. */
    fun loadSession(context: Context): MelnerixSession? {
        // Any one missing field makes the whole session null.
        val prefs = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        val userId = prefs.getString("user_id", null) ?: return null
        val name = prefs.getString("name", null) ?: return null
        return MelnerixSession(serverUrl, token, userId, name)
    }

    /** Draws a run-length sprite centred on ([cx], [cy]); each run is one row segment. */
    fun sprite(scope: DrawScope, sprite: InvadersArt.Sprite, color: Color, cx: Float, cy: Float, scale: Float) {
        // left and top centre the sprite's w by h cells on the given point. Example: width 12,
        // scale 4 and cx 100 give left 76.
        val left = cx - sprite.w * scale / 2
        val top = cy - sprite.h * scale / 2
        // Each run covers len cells of one row, starting at col.
        for ((row, col, len) in sprite.runs) {
            // Each run is drawn 0.6 px larger so neighbouring cells overlap.
            scope.drawRect(
                color = color,
                topLeft = Offset(col * scale + left, row * scale + top),
                size = Size(len * scale + 0.6f, scale + 0.6f)
            )
        }
    }

    /**
     * This device's display and codec capabilities as JSON (hdr10, dolbyVision, maxHeight, device,
     * hevc, hevc10, av1, vp9_4k). Computed once and cached for the process.
     */
    fun toJson(context: Context): JSONObject {
        // A cached result is returned at once. Two threads arriving together may each compute it,
        // and the last write wins.
        known?.let { return it }
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        val hdr = HashSet<Int>()
        if (display != null) {
            // Display-level HDR types are read on API 24 and newer; on API 34 and newer, each
            // mode's HDR types are added as well.
            if (Build.VERSION.SDK_INT >= 24) {
                display.hdrCapabilities?.supportedHdrTypes?.let { hdr.addAll(it.toList()) }
            }
            if (Build.VERSION.SDK_INT >= 34) {
                for (mode in display.supportedModes) hdr.addAll(mode.supportedHdrTypes.toList())
            }
        }
        // maxHeight is the largest short side among the display's modes. Example: a 3840 by 2160
        // mode gives 2160; no display gives 0 and the key is left out.
        val maxH = display?.supportedModes?.map { minOf(it.physicalWidth, it.physicalHeight) }?.maxOrNull() ?: 0
        val o = JSONObject()
        // HDR10 counts when the display reports either HDR10 or HDR10+.
        o.put("hdr10", hdr.any { it == Display.HdrCapabilities.HDR_TYPE_HDR10 || it == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS })
        o.put("dolbyVision", hdr.contains(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION))
        if (maxH > 0) o.put("maxHeight", maxH)
        o.put("device", Build.MANUFACTURER + " " + Build.MODEL)
        try {
            // The codec flags use hardware decoders only, except vp9_4k, whose predicate accepts
            // every decoder. A failure here leaves the codec keys out, and that result is still
            // cached.
            val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder }
            o.put("hevc", ArrayList(codecs).putVideoCodecsSupports("video/hevc", null))
            o.put("hevc10", ArrayList(codecs).putVideoCodecsSupports("video/hevc", MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10))
            o.put("av1", ArrayList(codecs).putVideoCodecsSupports("video/av01", null))
            o.put("vp9_4k", vp9At4k(ArrayList(codecs)) { true })
        } catch (e: Exception) { }
        known = o
        return o
    }

    // -- 4K "videos" features (premium trailer / theme song) ----------------

    /**
     * True when the display reaches 2160 lines and a decoder can play VP9 at 3840x2160.
     * Any failure counts as false. Memoised for the process.
     */
    fun trailers4k(context: Context): Boolean {
        // Cached after the first call, whether it succeeded or failed.
        trailers4kKnown?.let { return it }
        val can = try {
            val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
            val maxH = display?.supportedModes?.map { minOf(it.physicalWidth, it.physicalHeight) }?.maxOrNull() ?: 0
            // Needs both a display height of at least 2160 and a VP9 decoder able to do 3840 by
            // 2160; any exception gives false.
            maxH >= 2160 && vp9At4k(ArrayList(MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder })) { true }
        } catch (e: Exception) { false }
        trailers4kKnown = can
        return can
    }

    /** True when a decoder accepted by [predicate] supports VP9 at 3840x2160. */
    fun vp9At4k(list: ArrayList<MediaCodecInfo>, predicate: (MediaCodecInfo) -> Boolean): Boolean {
        // An empty list gives false.
        if (list.isEmpty()) return false
        for (ci in list) {
            if (!predicate(ci)) continue
            if (!ci.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_VP9, ignoreCase = true) }) continue
            // Calls isSizeSupported on the VP9 video capabilities; missing capabilities or an
            // exception count as no.
            val ok = runCatching {
                ci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_VP9).videoCapabilities?.isSizeSupported(3840, 2160) == true
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    // -- live sport ----------------------------------------------------------

    /** Follow or unfollow the selected sport event, scheduling or cancelling its alarm. */
    fun toggleSportFollow(model: IptvModel) {
        // Acts only when the events list has focus and an event is selected. Finished events are
        // refused with a toast.
        if (model.spFocus != IptvSportFocus.Events) return
        val event = model.sportEvents.getOrNull(model.spEvent) ?: return
        if (event.state == "post") {
            model.showToast("That one's finished")
            return
        }
        val context = model.context
        val profile = TrayStore.currentProfile(context)
        val now = System.currentTimeMillis()
        // An event that has already started is stamped with the time it was followed.
        val startedMs: Long? = if (now / 1000 >= event.startS) now else null
        val follow = FollowedSport(event.league, event.id, event.name, event.startS, event.sides, event.broadcasts, startedMs)
        // The read, toggle and save of follows happen under one lock on TrayStore, so two toggles
        // made through here cannot interleave. exists tells whether this call unfollowed.
        val already = synchronized(TrayStore) {
            val follows = TrayStore.follows(context, profile)
            val exists = follows.any { it.key == follow.key }
            val updated = if (exists) follows.filter { it.key != follow.key } else follows + follow
            TrayStore.saveFollows(context, profile, updated)
            exists
        }
        if (!already) {
            // A new follow schedules an alarm only when TrayLogic says SCHEDULE; unfollowing
            // cancels the alarm by key.
            if (TrayLogic.sportAction(follow, System.currentTimeMillis() / 1000) == TrayLogic.SportAction.SCHEDULE) {
                TrayAlarms.scheduleSport(context, profile, follow)
            }
        } else {
            TrayAlarms.cancelSport(context, profile, follow.key)
        }
        // The followed set is reread from the store, so the UI shows what was saved.
        model.spFollowed = TrayStore.follows(model.context, TrayStore.currentProfile(model.context)).map { it.key }.toSet()
        // The toast reports the change and, for a new follow, whether the event is already live.
        model.showToast(
            if (already) "Stopped following ${event.name}"
            else if (event.state == "in") "Following ${event.name} - it's on now"
            else "Following ${event.name} - you'll be told when it's live"
        )
        // Permission is asked for only on a new follow, and only when the context is an Activity.
        if (!already) {
            (model.context as? Activity)?.let { TrayAlarms.askPermissionOnce(it) }
        }
    }

    /** Tune to [channel] in the racing or sports group, falling back to "All channels". */
    fun watchSportChannel(model: IptvModel, channel: IptvChannel) {
        // Group choice: racing for leagues with race types, sports otherwise, used only if that
        // group exists; then the sports group, then "All channels".
        val key = (if (model.sportLeague.raceTypes.isNotEmpty()) IptvGenre.Racing else IptvGenre.Sports).key
            .takeIf { model.groupExists(it) }
            ?: IptvGenre.Sports.key.takeIf { model.groupExists(it) }
            ?: "All channels"
        model.toWatching()
        // When the channel is already playing, only the group is committed and the banner shown,
        // so playback is not restarted.
        if (channel.id == model.current?.id) {
            model.commitGroup(key)
            model.showBanner()
            return
        }
        model.tune(channel, group = key)
        model.showBanner()
    }

}
