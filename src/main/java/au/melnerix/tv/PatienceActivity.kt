/*
 * Draws the Klondike table and its menu in Compose from the state held by PatienceGame and
 * PatienceUi, sized for a 1920x1080 design canvas. PatienceScreen picks the menu or the table by
 * ui.phase and lays the paused and won panels over the table. PatienceTable places each pile by
 * the pile ids PatienceGame uses: 0 stock, 1 waste, 2..5 foundations and 6..12 tableau columns.
 * Each pile reads ui.frame so it is redrawn after a move. CardAt draws every card as a vector back
 * or face, marked when it is under the cursor or held, with card ids read as suit * 13 + (rank -
 * 1).
 */
package au.melnerix.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Landscape solitaire drawn on a fixed 1920x1080 ScreenFit canvas. */
class PatienceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while a game is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ScreenFit(1920f, 1080f, PatienceColors.bg) {
                // finish() closes this activity when the screen asks to exit.
                PatienceScreen(onExit = { finish() })
            }
        }
    }
}

/**
 * Gives the six top-row pile ids 0..5, which PatienceTable draws in this order.
 */
val TOP_PILES = listOf(0, 1) + (0 until 4).map { it + 2 } // 0 stock, 1 waste, 2..5 foundations

@Composable
fun PatienceScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one prefs object, one sound player and one PatienceUi across recompositions;
    // without it each redraw would build fresh ones and lose the game in progress.
    val prefs = remember { PatiencePrefs(context, "patience") }
    // The sound player starts muted or not from the saved sound preference.
    val sounds = remember { CalmSounds().also { it.on = prefs.sound } }
    // Frees the sound player when this screen leaves composition.
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val ui = remember { PatienceUi(prefs, sounds, onExit) }
    val phase = ui.phase
    // Keyed on phase, so ui.onPhase() runs once on entry and again on each phase change, not on
    // every recomposition.
    LaunchedEffect(phase) { ui.onPhase() }
    val palette = PatienceColors.palette
    OdFocus.GameKeyBox(PatienceColors.bg, ui::onKey, ui::back) {
        if (ui.phase == PatiencePhase.MENU) {
            PatienceMenu(ui, prefs)
        } else {
            // Every phase but the menu has a game.
            val game = ui.game ?: return@GameKeyBox
            Row(Modifier.fillMaxSize()) {
                PatienceSide(ui, game, Modifier.fillMaxHeight().padding(start = 18.dp, top = 22.dp, bottom = 18.dp))
                PatienceTable(ui, game)
            }
            if (ui.phase == PatiencePhase.WON) OdFocus.GameHelp("All 52 cards home", palette)
            // The paused and won panels, as PatienceScreenContent draws them.
            when (ui.phase) {
                PatiencePhase.PAUSED -> OdFocus.GamePanel("Paused", ui.panelRows(), ui.panel.idx, palette, "Your game is saved")
                // The win line counts wins for this game's draw count only, e.g. "87 moves · 4 won
                // with draw three".
                PatiencePhase.WON -> OdFocus.GamePanel("All home!", ui.panelRows(), ui.panel.idx, palette,
                    "${game.moves} moves  \u00b7  ${prefs.wins(game.drawCount)} won with draw ${if (game.drawCount == 3) "three" else "one"}")
                else -> {}
            }
        }
    }
}

@Composable
fun PatienceMenu(ui: PatienceUi, prefs: PatiencePrefs) {
    OdFocus.GameMenuScreen(
        "Patience",
        "Klondike solitaire. Build each suit from ace to king.",
        ui.menuRows(),
        ui.menu.idx,
        PatienceColors.palette,
        listOf(
            "Games won: draw one ${prefs.wins(1)}  \u00b7  draw three ${prefs.wins(3)}",
            "OK picks up and puts down  \u00b7  Hold OK sends a card home  \u00b7  Hold OK on the stock to undo",
        ),
    ) {
        // Suit 0 is the spade pip in drawSuit.
        SuitIcon(0, 120.dp)
    }
}

// Left info panel: title, draw count, moves, cards home, and what is being held.
@Composable
fun PatienceSide(ui: PatienceUi, g: PatienceGame, modifier: Modifier) {
    val c = PatienceColors.palette
    val frame = ui.frame // read so the panel recomposes after every move
    Column(modifier.width(300.dp)) {
        Text("PATIENCE", color = c.accent, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
        Text(if (g.drawCount == 3) "Draw three" else "Draw one", color = c.dim, fontSize = 26.sp)
        Spacer(Modifier.height(24.dp))
        OdFocus.GameStat("Moves", "${g.moves}", c)
        // Counts all cards on the four foundations, so a won game shows "52 of 52".
        OdFocus.GameStat("Home", "${g.foundations.sumOf { it.size }} of 52", c)
        Text("IN HAND", color = c.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        // The held run as rank and suit of its first card, plus how many more follow.
        val carry = ui.held?.let { g.runAt(it, ui.heldIdx) }?.let { run ->
            val id = run.first()
            // Card ids run 0..51, so id / 13 is 0..3 and picks one of the four names.
            val suitName = listOf("spades", "hearts", "diamonds", "clubs")[id / 13]
            val rank = id % 13 + 1
            // E.g. a held run from id 26 of three cards gives suit 2 and rank 1, shown as "A
            // diamonds +2".
            val rankLabel = when (rank) { 1 -> "A"; 11 -> "J"; 12 -> "Q"; 13 -> "K"; else -> "$rank" }
            "$rankLabel $suitName${if (run.size > 1) " +${run.size - 1}" else ""}"
        } ?: "-"
        Text(carry, color = c.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // The key help switches between pick-up and put-down hints depending on whether a run is
        // in hand.
        OdFocus.GameHelp(if (ui.held == null) "OK: pick up\nHold OK: send home\nHold OK on stock:\nundo\nBack: pause" else "OK: put down here\nOK on same pile:\nput back\nHold OK: send home\nBack: put back", c)
    }
}

// One top pile: stock, waste or a foundation, along the top row.
@Composable
fun PatienceTopPile(ui: PatienceUi, g: PatienceGame, pile: Int) {
    // Read only so this pile recomposes with each frame.
    val frame = ui.frame
    val slot = 220.dp
    // Foundations skip one column, so pile 2 lands in column 3 at 50 + 220 * 3 = 710 dp while the
    // stock and waste sit at 50 and 270 dp.
    val colIdx = when (pile) { 0 -> 0; 1 -> 1; in 2..5 -> pile + 1; else -> pile - 6 }
    val px = 50.dp + slot * colIdx
    val cards = g.pile(pile)
    val hot = ui.focus == pile
    // True only when the held run came from this very top pile.
    val holding = ui.held?.let { it == pile } ?: false
    if (pile == 1) {
        // Fan of up to the draw count.
        val shown = cards.takeLast(if (g.drawCount == 3) 3 else 1)
        if (shown.isEmpty()) EmptySlot(px, 40.dp, "", hot)
        shown.forEachIndexed { k, id ->
            val top = k == shown.lastIndex
            val mark = when { top && holding -> CardMark.HELD; top && hot -> CardMark.FOCUS; else -> CardMark.NONE }
            CardAt(px + 34.dp * k, 40.dp, id, mark)
        }
    } else if (pile == 0) {
        // The stock shows one face-down back whatever its size; when empty, its slot shows a glyph
        // only while focused.
        if (cards.isEmpty()) EmptySlot(px, 40.dp, if (hot) "\u21ba" else "", hot)
        else CardAt(px, 40.dp, null, if (hot) CardMark.FOCUS else CardMark.NONE) // one stock back
    } else {
        // A foundation shows only its top card, or an empty slot marked "A" since only an ace can
        // start it.
        if (cards.isEmpty()) EmptySlot(px, 40.dp, "A", hot)
        else CardAt(px, 40.dp, cards.last(), if (holding) CardMark.HELD else if (hot) CardMark.FOCUS else CardMark.NONE)
    }
}

// One tableau column: face-down backs overlap, face-up cards are laid `fan` dp below the previous.
@Composable
fun PatienceTableauPile(ui: PatienceUi, g: PatienceGame, col: Int) {
    val frame = ui.frame
    val slot = 220.dp
    // Tableau column col is pile id 6 + col in PatienceGame, and focus uses the same numbering.
    val focusId = 6 + col
    val px = 50.dp + slot * col
    val cards = g.tableau[col]
    val down = g.down[col]
    val py = 344.dp
    val hot = ui.focus == focusId
    // An empty column shows a "K" slot because canPlace accepts only a king there.
    if (cards.isEmpty()) { EmptySlot(px, py, "K", hot); return }
    // The face-up fan shrinks (within 30..74) so the whole column keeps within a fixed height.
    val bottom = 444f
    val faceUp = cards.size - down
    // E.g. 3 backs and 4 face-up cards give (444 - 78) / 3 = 122, clamped to 74; 6 backs and 12
    // face-up give 288 / 11 ≈ 26.2, raised to 30; a single face-up card uses 74.
    val fan = if (faceUp > 1) ((bottom - 26f * down) / (faceUp - 1)).coerceIn(30f, 74f) else 74f
    // Cards are drawn bottom to top, so each later card covers most of the one before and only its
    // fanned strip stays visible.
    cards.forEachIndexed { k, id ->
        val mark = when {
            // Every card from the held start index down to the bottom of the column is raised as
            // part of the held run.
            ui.held?.let { it == focusId && k >= ui.heldIdx } == true -> CardMark.HELD
            // While holding, the column's last card is marked as the drop target instead of the
            // cursor index.
            hot && (k == ui.focusIdx || (ui.held != null && k == cards.lastIndex)) -> CardMark.FOCUS
            else -> CardMark.NONE
        }
        // E.g. with 3 backs and fan 74, card 5 sits at 344 + 78 = 422 dp plus 74 * 2, so 570 dp.
        val base = py + 26.dp * minOf(k, down)      // face-down backs overlap, face-up cards fan
        val y = base + fan.dp * (k - down).coerceAtLeast(0).toFloat()
        // Indices below down[col] are drawn as backs by passing null.
        CardAt(px, y, if (k >= down) id else null, mark)
    }
}

@Composable
fun PatienceTable(ui: PatienceUi, g: PatienceGame) {
    Box(Modifier.fillMaxSize()) {
        TOP_PILES.forEach { p -> PatienceTopPile(ui, g, p) }
        for (c in 0 until 7) { PatienceTableauPile(ui, g, c) }
    }
}

/** How a card is marked: not at all, under the cursor, or in hand. */
enum class CardMark { NONE, FOCUS, HELD }

// A card at a position: a back when `card` is null, else its face; raised and ringed when held.
@Composable
fun CardAt(x: Dp, y: Dp, card: Int?, mark: CardMark) {
    // A held card is drawn 22 dp higher than its slot so it reads as picked up.
    val lift = if (mark == CardMark.HELD) (-22).dp else 0.dp
    val ring = when (mark) {
        CardMark.FOCUS -> PatienceColors.focus
        CardMark.HELD -> PatienceColors.held
        else -> Color(0x33000000)
    }
    // The lift is added to y only, so held cards rise straight up without shifting sideways.
    Box(Modifier.offset(x = x, y = lift + y).size(190.dp, 262.dp)
        .clip(RoundedCornerShape(16.dp))
        .border(if (mark != CardMark.NONE) 7.dp else 2.dp, ring, RoundedCornerShape(16.dp))) {
        if (card == null) CardBack() else CardFace(card)
    }
}

// An empty pile outline with a faint glyph.
@Composable
fun EmptySlot(x: Dp, y: Dp, glyph: String, hot: Boolean) {
    Box(Modifier.offset(x = x, y = y).size(190.dp, 262.dp)
        .clip(RoundedCornerShape(16.dp)).background(PatienceColors.slot)
        .border(if (hot) 7.dp else 2.dp, if (hot) PatienceColors.focus else Color(0x55FFFFFF), RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center) {
        Text(glyph, color = Color(0x88FFFFFF), fontSize = 72.sp, fontWeight = FontWeight.Bold)
    }
}

// Card back: a fine line weave over the back colour, with an inset frame ring.
@Composable
fun CardBack() {
    Canvas(Modifier.fillMaxSize().background(PatienceColors.back)) {
        val f = 9
        val u = 9f
        // Weight by position pr along an edge band: 0.62 in the middle, 0.72 easing down to 0.62
        // over 0.08..0.20, 0.62 rising to 0.72 over 0.80..0.92, and 0.62 or 0.38 at the very ends;
        // e.g. pr 0.14 gives 0.67.
        fun edge(pr: Float) = when {
            pr < 0.08f -> 0.62f
            pr > 0.92f -> 0.38f
            pr < 0.20f -> 0.72f - (pr - 0.08f) / 0.12f * 0.10f
            pr > 0.80f -> 0.62f + (pr - 0.80f) / 0.12f * 0.10f
            else -> 0.62f
        }
        fun shear(xx: Float, yy: Float): Offset {
            var x = xx; var y = yy
            val aL = 4.5f; val aR = 4.5f; val aT = 2.4f; val aB = 2.4f
            // Within 4.5 px of the top, x moves left by up to 4.5 * edge, scaled down to nothing
            // at half the width; e.g. the point (0, 0) moves 2.79 px left.
            if (y < aL) x -= aL * edge(y / aL) * (1f - (x / (size.width * .5f)).coerceIn(0f, 1f))
            if (y > size.height - aR) x += aR * edge((size.height - y) / aR) * (1f - ((size.width - x) / (size.width * .5f)).coerceIn(0f, 1f))
            if (x < aT) y -= aT * edge(x / aT) * (1f - (y / (size.height * .5f)).coerceIn(0f, 1f))
            if (x > size.width - aB) y += aB * edge((size.width - x) / aB) * (1f - ((size.height - y) / (size.height * .5f)).coerceIn(0f, 1f))
            return Offset(x, y)
        }
        val l = Path()
        // With f = 9, r runs 0..18 and c runs 0..13, and each pair picks its own set of lines.
        for (r in 0..2 * f) for (c in 0..3 * f / 2) {
            val j0 = maxOf(0, (size.height / u - 3f * (c / 3f)).toInt())
            val j1 = (u * (4f * f) / 3f + 1f).toInt()
            val i0 = maxOf(0, (size.width / u - 3f * (r / 6f)).toInt())
            val i1 = (u * (8f * f) / 3f + 1f).toInt()
            // Only rows whose index satisfies (j + 3r) mod 54 == 2c mod 36 get a line, which thins
            // the weave.
            for (j in j0..j1) { if ((j + 3 * r) % (6 * f) != (2 * c) % (4 * f)) continue
                val y0 = u * j + u * 3f * (c / 3f)
                val p0 = shear(0f, y0); var started = false
                var x = 0f
                while (x <= size.width) {
                    if (x >= 0f) { val pt = shear(x, y0); if (!started) started = true else {
                        l.moveTo(p0.x, p0.y); l.lineTo(pt.x, pt.y) } }
                    // With u = 9 the step is always 0.3 px, so each line is traced in many short
                    // segments through shear.
                    x += 0.3f.coerceAtMost(u * 0.3f).coerceAtLeast(0.05f)
                }
            }
            for (i in i0..i1) { if ((i + 3 * r) % (6 * f) != (2 * c) % (4 * f)) continue
                val x0 = u * (8f * f) / 3f - u * i
                val p0 = shear(x0, 0f); var started = false
                var y = 0f
                while (y <= size.height) {
                    if (y >= 0f) { val pt = shear(x0, y); if (!started) started = true else {
                        l.moveTo(p0.x, p0.y); l.lineTo(pt.x, pt.y) } }
                    y += 0.3f.coerceAtMost(u * 0.3f).coerceAtLeast(0.05f)
                }
            }
        }
        // All segments go into one Path and are stroked once with round caps and joins.
        drawPath(l, PatienceColors.backLine, style = Stroke(width = 1.3f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // inset frame ring
        val frameDp = 6.dp.toPx()
        // The ring is inset 6 dp from each side, so its size is the card size less 12 dp each way.
        drawRoundRect(PatienceColors.backLine, androidx.compose.ui.geometry.Offset(frameDp, frameDp), androidx.compose.ui.geometry.Size(size.width - 2f * frameDp, size.height - 2f * frameDp), androidx.compose.ui.geometry.CornerRadius(8.dp.toPx()), style = androidx.compose.ui.graphics.drawscope.Stroke(1.4f.dp.toPx()))
    }
}

// Face: rank and a small pip along the top, a big pip at the bottom, all vector — no image assets.
@Composable
fun CardFace(id: Int) {
    val suit = id / 13
    // Suits 1 and 2 are red, matching the colour rule canPlace uses.
    val red = suit == 1 || suit == 2
    val col = if (red) PatienceColors.red else PatienceColors.black
    val rank = id % 13 + 1
    // E.g. id 37 gives suit 2 and rank 12, so a red "Q" with a diamond pip.
    val label = when (rank) { 1 -> "A"; 11 -> "J"; 12 -> "Q"; 13 -> "K"; else -> "" + (rank) }
    Box(Modifier.fillMaxSize().background(PatienceColors.face).padding(horizontal = 14.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = col, fontSize = 58.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(6.dp))
            SuitIcon(suit, 40.dp)
        }
        // The large pip is pinned to the bottom centre, 20 dp above the padded edge.
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp)) { SuitIcon(suit, 104.dp) }
    }
}

// Crisp vector suit pips, drawn (no fonts): spade, heart, diamond, club.
@Composable
fun SuitIcon(suit: Int, size: Dp) {
    val color = if (suit == 1 || suit == 2) PatienceColors.red else PatienceColors.black
    Canvas(Modifier.size(size)) { drawSuit(suit, color) }
}

// Fills the canvas with the pip of `suit`, built from triangles (and circles for clubs).
private fun DrawScope.drawSuit(suit: Int, color: Color) {
    // All drawSuit coordinates are fractions of the canvas, so one shape scales to any icon size.
    val w = size.width
    val h = size.height
    fun tri(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float) {
        val path = Path()
        path.moveTo(ax * w, ay * h)
        path.lineTo(bx * w, by * h)
        path.lineTo(cx * w, cy * h)
        path.close()
        drawPath(path, color)
    }
    when (suit) {
        0 -> { // spade: two lobes + stem (triangles approximate the lobes)
            tri(.5f, 0f, .18f, .45f, .82f, .45f)   // upper lobe
            tri(.5f, .30f, .18f, .72f, .82f, .72f) // lower lobe
            tri(.5f, .30f, .36f, 1f, .64f, 1f)     // stem
        }
        1 -> { // heart: two lobes + point
            // The two top triangles meet on the centre line, and the third gives the lower point.
            tri(.50f, .18f, .18f, .56f, .50f, .62f)
            tri(.50f, .18f, .50f, .62f, .82f, .56f)
            tri(.50f, .42f, .30f, 1f, .70f, 1f)
        }
        2 -> { // diamond
            tri(.5f, 0f, .18f, .5f, .82f, .5f)
            tri(.5f, 1f, .18f, .5f, .82f, .5f)
        }
        else -> { // club: three lobes + stem
            // Three circles of radius 0.22 * width form the club's lobes, with a triangle stem
            // beneath.
            drawCircle(color, w * .22f, Offset(.5f * w, .25f * h))
            drawCircle(color, w * .22f, Offset(.28f * w, .62f * h))
            drawCircle(color, w * .22f, Offset(.72f * w, .62f * h))
            tri(.5f, .42f, .34f, 1f, .66f, 1f)
        }
    }
}
