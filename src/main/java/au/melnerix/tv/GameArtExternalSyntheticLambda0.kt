/*
 * Draws static game preview art and handles a few small callbacks, all behind one Function1 whose
 * classId decides how the two captured values and the argument are read. Branch 0 treats captured
 * as a scene name and arg0 as a DrawScope: it paints a dark gradient backdrop and then that scene,
 * using capturedLong as a packed tint colour. Branch 1 draws a single invaders sprite. Branch 2
 * reacts to the result list of a Wi-Fi action on a QuickWifi. Branch 3 writes the time elapsed
 * since a start value into a MutableLongState.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.lifecycle.lifecycleScope
import au.melnerix.tv.OdFocus.sprite
import kotlinx.coroutines.launch

// Shared lambda body; classId picks a game art scene, an invader sprite, a Wi-Fi command result or an elapsed-time update.
class GameArtExternalSyntheticLambda0(private val classId: Int, @JvmField val capturedLong: Long, @JvmField val captured: Any?) : kotlin.jvm.functions.Function1<Any?, Any?> {

    /**
     * Fixes classId at 3, so the start time goes into capturedLong and the state into captured,
     * which is the layout invoke3 casts to.
     */
    constructor(start: Long, state: MutableLongState) : this(3, start, state)

    /**
     * Each branch casts captured and arg0 to the types its classId expects, so pairing a classId
     * with the wrong captured value fails with ClassCastException at the cast.
     */
    override fun invoke(arg0: Any?): Any? {
        when (classId) {
            0 -> return invoke0(arg0)
            1 -> return invoke1(arg0)
            2 -> return invoke2(arg0)
            else -> return invoke3(arg0)
        }
    }

    private fun invoke0(arg0: Any?): Any? {
        val scene = this.captured as String
        val d = arg0 as DrawScope
        // The gradient fills the whole canvas before the scene switch, so every scene and the
        // fallback circle start from the same dark backdrop.
        d.drawRect(
            brush = Brush.verticalGradient(listOf(Color(0xFF151B26), Color(0xFF0B0F16))),
        )
        // capturedLong holds a Compose Color's packed bits, and wrapping them as a ULong rebuilds
        // that same colour.
        val tint = Color(capturedLong.toULong())
        when (scene) {
            "invaders" -> {
                val w = d.size.width
                val h = d.size.height
                for (r in 0 until 3) {
                    for (c in 0 until 7) {
                        // Seven columns are spaced 0.1w apart from 0.2w, so column 6 sits at 0.8w,
                        // and the three rows sit at 0.18h, 0.32h and 0.46h.
                        val ix = (c * 0.1f + 0.2f) * w
                        val iy = (r * 0.14f + 0.18f) * h
                        val sz = 0.045f * h
                        val colors = listOf(Color(0xFFFF6BD6), Color(0xFF4DD8FF), Color(0xFF6BE06B))
                        // colors has exactly one entry per row, so r in 0..2 always indexes it.
                        val body = colors[r]
                        // The body is 2sz wide and 1.2sz tall, centred on (ix, iy).
                        d.drawRoundRect(body, topLeft = Offset(ix - sz, iy - 0.6f * sz), size = Size(sz * 2, 1.2f * sz), cornerRadius = CornerRadius(sz * 0.3f))
                        // two legs under the body
                        d.drawRect(body, topLeft = Offset(ix - 1.2f * sz, iy + sz * 0.4f), size = Size(sz * 0.4f, sz * 0.5f))
                        // The legs start 0.4sz below the centre line. The left leg spans ix-1.2sz
                        // to ix-0.8sz and this one mirrors it from ix+0.8sz to ix+1.2sz.
                        d.drawRect(body, topLeft = Offset(0.8f * sz + ix, iy + sz * 0.4f), size = Size(sz * 0.4f, sz * 0.5f))
                    }
                }
                // the player's cannon and its shot
                val gunX = 0.46f * w
                // The cannon base runs from 0.84h to 0.90h, the barrel above it from 0.79h to
                // 0.85h, and the white shot floats alone at 0.55h to 0.63h, all centred on gunX.
                d.drawRoundRect(tint, topLeft = Offset(gunX - 0.07f * h, h * 0.84f), size = Size(h * 0.14f, h * 0.06f), cornerRadius = CornerRadius(0.02f * h))
                d.drawRect(tint, topLeft = Offset(gunX - 0.012f * h, 0.79f * h), size = Size(0.024f * h, h * 0.06f))
                d.drawRect(Color.White, topLeft = Offset(gunX - 0.006f * h, h * 0.55f), size = Size(0.012f * h, h * 0.08f))
                return Unit
            }
            "glowmaze" -> {
                glowMazeScene(d, tint)
                return Unit
            }
            "blocks" -> {
                blocksScene(d)
                return Unit
            }
            "deepshaft" -> {
                deepShaftScene(d, tint)
                return Unit
            }
            "bricks" -> {
                bricksScene(d, tint)
                return Unit
            }
            "paperround" -> {
                paperRoundScene(d, tint)
                return Unit
            }
            "riverrun" -> {
                riverRunScene(d)
                return Unit
            }
            "burrow" -> {
                burrowScene(d, tint)
                return Unit
            }
            "four" -> {
                fourScene(d)
                return Unit
            }
            "gems" -> {
                // As used here, the pair's first value is the square cell size and its second the
                // grid's top-left origin.
                val off = grid(d, 8, 6, 0.9f)
                val cs = off.first
                val o = off.second
                val pal = listOf(Color(0xFFE0457B), Color(0xFF45B0E0), Color(0xFF5BD178), Color(0xFFF2C744), Color(0xFFA572E8))
                for (yy in 0 until 6) for (xx in 0 until 8) {
                    // The modulo in xx * yy % 3 binds only to the product. For example xx=2 and
                    // yy=1 give 6 + 2 + 2 = 10, which is 0 mod 5, so that gem takes the first
                    // palette colour.
                    val c = pal[(xx * 3 + yy * 2 + xx * yy % 3) % pal.size]
                    val cx = o.x + (xx + 0.5f) * cs
                    val cy = o.y + (yy + 0.5f) * cs
                    val r = cs * 0.36f
                    val diamond = Path().apply {
                        moveTo(cx, cy - r); lineTo(cx + r, cy); lineTo(cx, cy + r); lineTo(cx - r, cy); close()
                    }
                    d.drawPath(diamond, c)
                    // The small translucent white dot sits up and left of the diamond's centre.
                    d.drawCircle(Color.White.copy(alpha = 0.35f), r * 0.22f, Offset(cx - r * 0.25f, cy - r * 0.3f))
                }
                // outline around two neighbouring gems
                d.drawRoundRect(Color.White, topLeft = Offset(o.x + cs * 3, o.y + cs * 2), size = Size(cs * 2, cs), cornerRadius = CornerRadius(cs * 0.15f), style = Stroke(width = cs * 0.06f))
                return Unit
            }
            "mahjong" -> {
                val w = d.size.width
                val h = d.size.height
                // Tile width is the smaller of the width limit for 8 columns and the height limit
                // for 4 rows of 1.22-tall tiles. For 800x450 that is min(84, 71.9) = 71.9, so th =
                // 87.8, ox = 112.3 and oy = 49.5.
                val tw = minOf(w * 0.84f / 8f, h * 0.78f / (4f * 1.22f))
                val th = tw * 1.22f
                val ox = (w - tw * 8f) / 2f
                val oy = (h - th * 4f) / 2f
                val pips = listOf(Color(0xFF1F63B5), Color(0xFF1E8A4C), Color(0xFFC0322B))
                // Column 4 is a hole in all four rows, which leaves the open lane that the link
                // path below runs through.
                val holes = setOf(2 to 0, 3 to 0, 4 to 0, 4 to 1, 4 to 2, 4 to 3, 5 to 3, 0 to 3, 7 to 0, 6 to 1)
                // the highlighted pair, joined by a path below
                val selected = setOf(1 to 0, 6 to 3)
                for (ty in 0 until 4) for (tx in 0 until 8) {
                    if ((tx to ty) in holes) continue
                    val px = tx * tw + ox
                    val py = ty * th + oy
                    val tileSize = Size(tw * 0.88f, th * 0.88f)
                    val depth = tw * 0.08f
                    val corner = CornerRadius(tw * 0.12f)
                    // The darker copy is drawn first, offset down-right by depth, so the face
                    // drawn next leaves it showing as a shadow edge.
                    d.drawRoundRect(Color(0xFF8E6F3E), topLeft = Offset(px + depth, py + depth), size = tileSize, cornerRadius = corner)
                    d.drawRoundRect(if ((tx to ty) in selected) Color(0xFFFFF3C9) else Color(0xFFF7EEDA), topLeft = Offset(px, py), size = tileSize, cornerRadius = corner)
                    if ((tx to ty) in selected) {
                        d.drawRoundRect(Color(0xFFFFC94D), topLeft = Offset(px, py), size = tileSize, cornerRadius = corner, style = Stroke(width = depth))
                    }
                    // Selected tiles always take the third pip colour. The others cycle by (tx*2 +
                    // ty) % 3.
                    val pip = if ((tx to ty) in selected) pips[2] else pips[(tx * 2 + ty) % 3]
                    d.drawCircle(pip, tw * 0.2f, Offset(tileSize.width / 2f + px, tileSize.height / 2f + py))
                }
                // The helper returns a point 0.44 of a slot in from its corner, which is the
                // centre of the 0.88-sized tile face drawn above.
                val centre = GameArtExternalSyntheticLambda2(ox, tw, oy, th)
                val link = Path()
                val start = centre.invoke(1, 0)
                link.moveTo(start.x, start.y)
                // The polyline goes (1,0) to (4,0) to (4,3) to (6,3). Its corners and the vertical
                // run all lie in hole slots, so the line crosses empty space between the two
                // selected tiles.
                for (p in listOf(centre.invoke(4, 0), centre.invoke(4, 3), centre.invoke(6, 3))) {
                    link.lineTo(p.x, p.y)
                }
                d.drawPath(link, Color(0xFFFFD86B), style = Stroke(width = tw * 0.1f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                return Unit
            }
            "mines" -> {
                minesScene(d)
                return Unit
            }
            "atari" -> {
                atariScene(d)
                return Unit
            }
            "crossword" -> {
                val off = grid(d, 7, 7, 0.9f)
                val cs = off.first
                val o = off.second
                // A black block pattern with one across answer in a highlighted band.
                val blocks = setOf(0 to 0, 6 to 0, 3 to 3, 0 to 6, 6 to 6, 2 to 1, 4 to 5, 1 to 4, 5 to 2)
                // The full 7x7 grid is drawn first and the answer band is painted over it
                // afterwards. Row 0 holds only the blocks (0,0) and (6,0), so all five band cells
                // from column 1 to 5 are repainted.
                for (yy in 0 until 7) for (xx in 0 until 7) {
                    val isBlack = (xx to yy) in blocks
                    cellRect(
                        d, o, cs, xx, yy,
                        if (isBlack) Color(0xFF1C222C) else Color(0xFFF4F1E8),
                        0.03f, 0.05f,
                    )
                }
                // The selected across answer occupies row 0, columns 1-5.
                for (xx in 1..5) if ((xx to 0) !in blocks) cellRect(d, o, cs, xx, 0, tint.copy(alpha = 0.55f), 0.03f, 0.05f)
                return Unit
            }
            "snake" -> {
                val off = grid(d, 16, 9, 0.86f)
                val cs = off.first
                val o = off.second
                // The path lists 12 adjacent cells from tail (2,6) to head (10,3). Its order
                // decides the colour ramp below.
                val path = listOf(2 to 6, 3 to 6, 4 to 6, 5 to 6, 6 to 6, 6 to 5, 6 to 4, 7 to 4, 8 to 4, 9 to 4, 10 to 4, 10 to 3)
                // Each segment blends by i / 11, so the tail gets the darker green and the head at
                // index 11 the brighter one.
                path.forEachIndexed { i, xy ->
                    val c = lerp(Color(0xFF1F9E5B), Color(0xFF7CFF6B), i / path.lastIndex.toFloat())
                    cellRect(d, o, cs, xy.first, xy.second, c, 0.06f, 0.3f)
                }
                // apple, with a soft glow in the tint colour
                val apple = Offset(o.x + 13.5f * cs, o.y + 3.5f * cs)
                d.drawCircle(Color(0xFFFF4B4B), cs * 0.38f, apple)
                // The glow is drawn after the apple at 15% alpha and 0.9 cells radius, so it tints
                // the apple and its surroundings.
                d.drawCircle(tint.copy(alpha = 0.15f), cs * 0.9f, apple)
                return Unit
            }
            "wordguess" -> {
                val off = grid(d, 5, 4, 0.9f)
                val cs = off.first
                val o = off.second
                // Three scored guesses; the fourth row is empty and only outlined.
                val rows = listOf(listOf(0, 1, 0, 0, 2), listOf(2, 0, 1, 0, 2), listOf(2, 2, 2, 2, 2))
                // Row values 0, 1 and 2 index this palette. The third row is all 2s, so it shows
                // one colour across.
                val pal = listOf(Color(0xFF3A4150), Color(0xFFE2B93B), Color(0xFF5AAE61))
                rows.forEachIndexed { yy, row ->
                    row.forEachIndexed { xx, v ->
                        cellRect(d, o, cs, xx, yy, pal[v], 0.06f, 0.1f)
                    }
                }
                for (xx in 0 until 5) {
                    // An inset of 0.06 on each side plus a 0.88 box fills exactly one cell, so the
                    // outlines line up with the filled rows above.
                    val inset = cs * 0.06f
                    d.drawRoundRect(
                        Color(0xFF3A4150),
                        topLeft = Offset(o.x + xx * cs + inset, o.y + 3 * cs + inset),
                        size = Size(cs * 0.88f, cs * 0.88f),
                        cornerRadius = CornerRadius(cs * 0.1f),
                        style = Stroke(width = cs * 0.04f),
                    )
                }
                return Unit
            }
            "patience" -> {
                val cw = d.size.height * 0.17f
                // Seven cards leave eight equal gaps, one before each column and one after the
                // last.
                val gap = (d.size.width - 7 * cw) / 8
                for (col in 0 until 7) {
                    val x = (cw + gap) * col + gap
                    // face-down cards stacked under the top card
                    for (k in 0 until col) {
                        // Column col stacks col face-down cards, each 0.18 card widths lower than
                        // the last, starting at 0.12h.
                        card(d, x, k * cw * 0.18f + d.size.height * 0.12f, cw, false, false)
                    }
                    // The top card lands at the next step below its stack, so column 0 shows a
                    // single card at 0.12h. Its last flag is true on odd columns.
                    card(d, x, col * cw * 0.18f + d.size.height * 0.12f, cw, true, col % 2 == 1)
                }
                return Unit
            }
            "twenty48" -> {
                val off = grid(d, 4, 4, 0.9f)
                val cs = off.first
                val o = off.second
                // The backing board starts 0.05 cells before the origin and is 4.1 cells wide,
                // leaving a 0.05-cell margin on every side.
                d.drawRoundRect(
                    Color(0xFF3B3328),
                    topLeft = Offset(o.x - 0.05f * cs, o.y - 0.05f * cs),
                    size = Size(4.1f * cs, 4.1f * cs),
                    cornerRadius = CornerRadius(0.12f * cs),
                )
                // Values are row-major, so index i is column i % 4 and row i / 4, and 2048 ends up
                // in the bottom-right cell.
                val values = listOf(2, 0, 4, 0, 8, 16, 0, 2, 32, 64, 128, 4, 256, 512, 1024, 2048)
                values.forEachIndexed { i, v ->
                    val colour = when (v) {
                        0 -> Color(0xFF51463A)
                        2 -> Color(0xFFEEE4DA)
                        4 -> Color(0xFFEDE0C8)
                        8 -> Color(0xFFF2B179)
                        16 -> Color(0xFFF59563)
                        32 -> Color(0xFFF67C5F)
                        64 -> Color(0xFFF65E3B)
                        128 -> Color(0xFFEDCF72)
                        256 -> Color(0xFFEDCC61)
                        512 -> Color(0xFFEDC850)
                        1024 -> Color(0xFFEDC53F)
                        else -> Color(0xFFEDC22E)
                    }
                    // 2048 has no case of its own and takes the else colour.
                    cellRect(d, o, cs, i % 4, i / 4, colour, 0.07f, 0.1f)
                }
                return Unit
            }
            "sudoku" -> {
                sudokuScene(d, tint)
                return Unit
            }
            else -> {
                // Unknown scene names get a half-alpha tint circle, centred, with a radius of a
                // quarter of the shorter side.
                d.drawCircle(tint.copy(alpha = 0.5f), radius = d.size.minDimension / 4, center = d.center)
                return Unit
            }
        }
    }

    private fun invoke1(arg0: Any?): Any? {
        val art = this.captured as InvadersArt.Sprite
        val d = arg0 as DrawScope
        val w = d.size.width
        val h = d.size.height
        // The sprite is placed at the canvas centre, with h / 9 passed as its last argument.
        sprite(d, art, Color(capturedLong.toULong()), w / 2, h / 2, h / 9)
        return Unit
    }

    private fun invoke2(arg0: Any?): Any? {
        val q = this.captured as QuickWifi
        val result = arg0 as List<*>?
        if (result != null) {
            // Only the first element is read, as the message text, and it is checked for either
            // access-denied wording.
            val ex = result[0] as String
            if (ex.contains("does not have access") ||
                ex.contains("SecurityException")) {
                // Loading is cleared and the note is set before the settings screen opens, so the
                // sheet shows the explanation rather than a spinner. This branch also skips the
                // refresh below.
                q.loading = false
                q.note = "This TV only lets its own settings do that. Opening them."
                q.openNetworkSettings()
                return Unit
            }
        }
        // The generation is read here, when the result arrives, and handed to refreshAfterAct with
        // capturedLong, rather than being read later inside the coroutine.
        val gen = q.generation
        q.activity.lifecycleScope.launch { q.refreshAfterAct(capturedLong, gen) }
        return Unit
    }

    private fun invoke3(arg0: Any?): Any? {
        val state = this.captured as MutableLongState
        // The frame time minus the captured start gives the elapsed time. For example, a start of
        // 1000 and an argument of 1750 store 750.
        val elapsed = (arg0 as Long) - capturedLong
        val family = Star4000
        state.longValue = elapsed
        return Unit
    }
}
