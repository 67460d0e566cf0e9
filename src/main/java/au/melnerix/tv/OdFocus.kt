package au.melnerix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    @Volatile var refocus: (() -> Unit)? = null

    /**
     * Volatile so a value written on one thread is seen by readers on others. It is null until
     * set.
     */
    @Volatile var known: JSONObject? = null

    /** Eight code entry boxes with a dash after the fourth; the box for the next character is highlighted. */
    @Composable
    fun CodeBoxes(entry: String) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (i in 0 until 8) {
                // The dash is drawn before the fifth box and is not counted as a box, so the
                // indices still map one to one onto entry.
                if (i == 4) Text(
                    "-",
                    color = MelnerixColors.secondary,
                    fontSize = 26.sp,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
                // getOrNull leaves boxes past the end of entry empty, and characters beyond the
                // eighth are never shown.
                val cell = entry.getOrNull(i)
                // The box at index entry.length is the next one to fill: box 0 for an empty entry,
                // and no box once entry has eight or more characters.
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
        // Indexing throws if which is outside the dragons list.
        val field = MahjongColors.dragons[which]
        Canvas(Modifier.size(vMin * 0.70f)) {
            // 60% of the way from the field colour to black, used for outlines.
            val dark = lerp(field, Color.Black, 0.6f)
            // All coordinates are fractions of the shorter side, so the face keeps its
            // proportions. For example, vMin = 100dp gives a 70dp canvas, an 8% stroke of 5.6dp
            // and lw of 3.85dp.
            val s = size.minDimension
            val stroke = Stroke(width = s * 0.08f)
            val teal = Color(0xFF2BA48A)
            val lw = s * 0.055f
            // Only index 0 takes this branch; every other index takes the else branch.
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
                // As above, the fixed colours apply to every index other than 1.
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
                drawRect(g, topLeft = Offset(s * 0.13f, s * 0.80f),
                    size = Size(s * 0.74f, s * 0.05f))
                drawPath(Path().apply {
                    moveTo(s * 0.21f, s * 0.90f); lineTo(s * 0.36f, s * 0.90f)
                    // These feet reach y = s, the bottom edge of the canvas.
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
        // Back presses go to onBack rather than the default back behaviour while this screen is
        // shown.
        BackHandler(onBack = onBack)
        val focus = remember { FocusRequester() }
        // Keyed on Unit, so focus is requested only on first composition, not on recomposition.
        LaunchedEffect(Unit) {
            // runCatching keeps a failed focus request from throwing out of the effect. The box is
            // then shown without focus and gets no keys.
            runCatching { focus.requestFocus() }
        }
        // focusRequester sits before focusable so the request reaches this node. Without focusable
        // the box cannot take focus and onKeyEvent would receive nothing. Returning true from
        // onKey consumes the event.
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
        Column(
            modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            hero()
            // The wordmark is always shown uppercased, whatever case the caller passes.
            Text(
                text = wordmark.uppercase(), color = colors.text, fontSize = 92.sp,
                fontWeight = FontWeight.Black, letterSpacing = 12.sp,
            )
            Text(tagline, color = colors.dim, fontSize = 28.sp)
            Spacer(Modifier.height(28.dp))
            // The rows column is itself centred by the outer column, and its rows line up at its
            // start edge.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,  // rows align to the start
            ) {
                // A row is highlighted only when focus equals its index, so an out-of-range focus
                // highlights none.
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

}
