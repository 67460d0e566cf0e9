package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Lays a [cols] by [rows] grid of square cells over [fill] of the canvas, centred: the cell size
 * and the grid's top-left corner.
 */
fun grid(d: DrawScope, cols: Int, rows: Int, fill: Float): Pair<Float, Offset> {
    val cs = minOf(d.size.width * fill / cols, d.size.height * fill / rows)
    return cs to Offset((d.size.width - cs * cols) / 2f, (d.size.height - cs * rows) / 2f)
}

/** Paints cell ([x], [y]) of a grid at [o] with cells [cs] wide, inset by [inset] of a cell on
 *  each side, corners rounded by [corner] of a cell. */
fun cellRect(d: DrawScope, o: Offset, cs: Float, x: Int, y: Int, color: Color, inset: Float, corner: Float) {
    d.drawRoundRect(
        color,
        topLeft = Offset(o.x + (x + inset) * cs, o.y + (y + inset) * cs),
        size = Size(cs * (1f - 2f * inset), cs * (1f - 2f * inset)),
        cornerRadius = CornerRadius(cs * corner),
    )
}

/** Glow Maze: hedges round a lit path of seeds, a moonflower and the glowing mover. */
fun glowMazeScene(d: DrawScope, tint: Color) {
    val (cs, o) = grid(d, 9, 6, 0.9f)
    for (y in 0 until 6) for (x in 0 until 9) {
        val wall = y == 0 || y == 5 || x == 0 || x == 8 || (y == 2 && x in 2..4) || (y == 3 && x in 5..6)
        if (wall) cellRect(d, o, cs, x, y, Color(0xFF1F5A3A), 0.04f, 0.25f)
        else d.drawCircle(Color(0xFFFFF3B0), cs * 0.08f, Offset(o.x + (x + 0.5f) * cs, o.y + (y + 0.5f) * cs))
    }
    d.drawCircle(Color(0xFFB9A7F0), cs * 0.3f, Offset(o.x + 6.5f * cs, o.y + 1.5f * cs))
    val me = Offset(o.x + 2.5f * cs, o.y + 4.5f * cs)
    d.drawCircle(tint.copy(alpha = 0.25f), cs * 0.8f, me)
    d.drawCircle(tint, cs * 0.36f, me)
}

/** Blocks: a well with a few settled pieces and one falling. */
fun blocksScene(d: DrawScope) {
    val (cs, o) = grid(d, 8, 10, 0.9f)
    val cells = listOf(
        Triple(3, 1, Color(0xFF8B7CFF)), Triple(4, 1, Color(0xFF8B7CFF)), Triple(4, 2, Color(0xFF8B7CFF)), Triple(5, 2, Color(0xFF8B7CFF)),
        Triple(0, 9, Color(0xFF5CD1E8)), Triple(1, 9, Color(0xFF5CD1E8)), Triple(2, 9, Color(0xFF5CD1E8)), Triple(3, 9, Color(0xFF5CD1E8)),
        Triple(4, 9, Color(0xFFF2C744)), Triple(5, 9, Color(0xFFF2C744)), Triple(4, 8, Color(0xFFF2C744)), Triple(5, 8, Color(0xFFF2C744)),
        Triple(6, 9, Color(0xFFE0457B)), Triple(7, 9, Color(0xFFE0457B)), Triple(7, 8, Color(0xFFE0457B)), Triple(7, 7, Color(0xFFE0457B)),
        Triple(0, 8, Color(0xFF5BD178)), Triple(0, 7, Color(0xFF5BD178)), Triple(1, 8, Color(0xFF5BD178)), Triple(2, 8, Color(0xFFF28B44)),
    )
    for ((x, y, c) in cells) cellRect(d, o, cs, x, y, c, 0.05f, 0.12f)
}

/** Deep Shaft: the strata going down and the pod drilling into them. */
fun deepShaftScene(d: DrawScope, tint: Color) {
    val h = d.size.height
    val bands = DeepColors.strata
    bands.forEachIndexed { i, (_, c) ->
        d.drawRect(c, topLeft = Offset(0f, h * (0.25f + 0.75f * i / bands.size)), size = Size(d.size.width, h * 0.75f / bands.size + 1f))
    }
    d.drawRect(DeepColors.grass, size = Size(d.size.width, h * 0.05f), topLeft = Offset(0f, h * 0.22f))
    val x = d.size.width * 0.5f
    d.drawRect(DeepColors.tunnel(60), topLeft = Offset(x - h * 0.07f, h * 0.25f), size = Size(h * 0.14f, h * 0.4f))
    d.drawRoundRect(tint, topLeft = Offset(x - h * 0.09f, h * 0.55f), size = Size(h * 0.18f, h * 0.14f), cornerRadius = CornerRadius(h * 0.04f))
    d.drawCircle(DeepColors.glass, h * 0.03f, Offset(x, h * 0.6f))
    DeepColors.ore.take(4).forEachIndexed { i, c -> d.drawCircle(c, h * 0.025f, Offset(d.size.width * (0.15f + 0.2f * i), h * (0.8f + 0.04f * (i % 2)))) }
}

/** Bricks: the wall in its row colours, the ball and the paddle. */
fun bricksScene(d: DrawScope, tint: Color) {
    val (cs, o) = grid(d, 8, 8, 0.9f)
    for (y in 0 until 4) for (x in 0 until 8) {
        d.drawRoundRect(BricksColors.rows[y * 2], topLeft = Offset(o.x + x * cs + cs * 0.05f, o.y + y * cs * 0.5f + cs * 0.05f),
            size = Size(cs * 0.9f, cs * 0.4f), cornerRadius = CornerRadius(cs * 0.08f))
    }
    d.drawCircle(BricksColors.ball, cs * 0.2f, Offset(o.x + 4.6f * cs, o.y + 5f * cs))
    d.drawRoundRect(tint, topLeft = Offset(o.x + 3f * cs, o.y + 7.2f * cs), size = Size(2.4f * cs, cs * 0.3f), cornerRadius = CornerRadius(cs * 0.15f))
}

/** Paper Round: a row of houses over the lawn and the road, a paper in flight. */
fun paperRoundScene(d: DrawScope, tint: Color) {
    val w = d.size.width
    val h = d.size.height
    d.drawRect(PaperColors.lawn, topLeft = Offset(0f, h * 0.55f), size = Size(w, h * 0.2f))
    d.drawRect(PaperColors.road, topLeft = Offset(0f, h * 0.75f), size = Size(w, h * 0.25f))
    for (i in 0 until 3) {
        val x = w * (0.08f + 0.32f * i)
        d.drawRect(PaperColors.walls[i], topLeft = Offset(x, h * 0.3f), size = Size(w * 0.22f, h * 0.25f))
        d.drawRect(PaperColors.roofs[i], topLeft = Offset(x - w * 0.01f, h * 0.22f), size = Size(w * 0.24f, h * 0.08f))
        d.drawRect(PaperColors.doors[i], topLeft = Offset(x + w * 0.09f, h * 0.42f), size = Size(w * 0.04f, h * 0.13f))
    }
    d.drawRoundRect(PaperColors.paper, topLeft = Offset(w * 0.55f, h * 0.62f), size = Size(w * 0.06f, h * 0.03f), cornerRadius = CornerRadius(h * 0.01f))
    d.drawCircle(tint, h * 0.05f, Offset(w * 0.45f, h * 0.85f))
}

/** River Run: the river between its banks, a fuel depot and the craft. */
fun riverRunScene(d: DrawScope) {
    val w = d.size.width
    val h = d.size.height
    d.drawRect(RiverColors.land)
    d.drawRect(RiverColors.water, topLeft = Offset(w * 0.28f, 0f), size = Size(w * 0.44f, h))
    d.drawRect(RiverColors.waterDeep, topLeft = Offset(w * 0.42f, 0f), size = Size(w * 0.16f, h))
    for (i in 0 until 4) d.drawCircle(RiverColors.tree, h * 0.05f, Offset(w * (0.08f + (i % 2) * 0.82f), h * (0.2f + 0.2f * i)))
    d.drawRect(RiverColors.fuel, topLeft = Offset(w * 0.55f, h * 0.25f), size = Size(w * 0.06f, h * 0.14f))
    d.drawRect(RiverColors.bridge, topLeft = Offset(w * 0.28f, h * 0.08f), size = Size(w * 0.44f, h * 0.05f))
    d.drawCircle(RiverColors.craft, h * 0.06f, Offset(w * 0.47f, h * 0.78f))
}

/** Burrow: the soil layers under the grass, a tunnel and the mole in it. */
fun burrowScene(d: DrawScope, tint: Color) {
    val w = d.size.width
    val h = d.size.height
    d.drawRect(BurrowColors.sky, size = Size(w, h * 0.2f))
    d.drawRect(BurrowColors.grass, topLeft = Offset(0f, h * 0.2f), size = Size(w, h * 0.06f))
    BurrowColors.soils.forEachIndexed { i, (light, _) ->
        d.drawRect(light, topLeft = Offset(0f, h * (0.26f + 0.185f * i)), size = Size(w, h * 0.19f))
    }
    d.drawRect(BurrowColors.tunnel, topLeft = Offset(w * 0.2f, h * 0.5f), size = Size(w * 0.6f, h * 0.12f))
    d.drawCircle(BurrowColors.mole, h * 0.07f, Offset(w * 0.62f, h * 0.56f))
    d.drawCircle(BurrowColors.snout, h * 0.025f, Offset(w * 0.68f, h * 0.56f))
    d.drawCircle(tint.copy(alpha = 0.6f), h * 0.03f, Offset(w * 0.3f, h * 0.85f))
}

/** Four in a Row: the board with a game under way. */
fun fourScene(d: DrawScope) {
    val (cs, o) = grid(d, 7, 6, 0.9f)
    d.drawRoundRect(FourColors.board, topLeft = o, size = Size(7 * cs, 6 * cs), cornerRadius = CornerRadius(cs * 0.2f))
    val discs = mapOf(38 to 1, 39 to 2, 31 to 1, 32 to 2, 40 to 1, 25 to 2, 24 to 1, 37 to 2, 17 to 1)
    for (i in 0 until 42) {
        val c = when (discs[i]) { 1 -> FourColors.you; 2 -> FourColors.tv; else -> FourColors.hole }
        d.drawCircle(c, cs * 0.38f, Offset(o.x + (i % 7 + 0.5f) * cs, o.y + (i / 7 + 0.5f) * cs))
    }
}

/** Mines: a half-opened field with a flag and a mine. */
fun minesScene(d: DrawScope) {
    val (cs, o) = grid(d, 8, 6, 0.9f)
    for (y in 0 until 6) for (x in 0 until 8) {
        val open = x + y < 7 && !(x == 2 && y == 1)
        cellRect(d, o, cs, x, y, if (open) (if ((x + y) % 2 == 0) MinesColors.open else MinesColors.openAlt)
            else (if ((x + y) % 2 == 0) MinesColors.hidden else MinesColors.hiddenAlt), 0.04f, 0.1f)
    }
    d.drawCircle(MinesColors.flag, cs * 0.22f, Offset(o.x + 5.5f * cs, o.y + 3.5f * cs))
    d.drawCircle(MinesColors.mine, cs * 0.25f, Offset(o.x + 2.5f * cs, o.y + 1.5f * cs))
}

/** The Arcade: a joystick beside a cartridge. */
fun atariScene(d: DrawScope) {
    val w = d.size.width
    val h = d.size.height
    d.drawRoundRect(Color(0xFF2B2B30), topLeft = Offset(w * 0.15f, h * 0.55f), size = Size(w * 0.3f, h * 0.25f), cornerRadius = CornerRadius(h * 0.04f))
    d.drawRect(Color(0xFF1A1A1E), topLeft = Offset(w * 0.285f, h * 0.25f), size = Size(w * 0.03f, h * 0.32f))
    d.drawCircle(Color(0xFFE0453B), h * 0.06f, Offset(w * 0.3f, h * 0.25f))
    d.drawCircle(Color(0xFFE0453B), h * 0.04f, Offset(w * 0.21f, h * 0.62f))
    d.drawRoundRect(Color(0xFF3A3A40), topLeft = Offset(w * 0.55f, h * 0.3f), size = Size(w * 0.28f, h * 0.45f), cornerRadius = CornerRadius(h * 0.03f))
    d.drawRect(Color(0xFFFF7A3C), topLeft = Offset(w * 0.58f, h * 0.36f), size = Size(w * 0.22f, h * 0.16f))
}

/** Sudoku: the 9x9 board with its boxes and a few digits' cells lit in the tint. */
fun sudokuScene(d: DrawScope, tint: Color) {
    val (cs, o) = grid(d, 9, 9, 0.9f)
    for (y in 0 until 9) for (x in 0 until 9) {
        val given = (x * 4 + y * 7) % 5 == 0
        cellRect(d, o, cs, x, y, if (given) tint.copy(alpha = 0.7f) else if ((x / 3 + y / 3) % 2 == 1) SudokuColors.boardAlt else SudokuColors.board, 0.05f, 0.1f)
    }
}

/** A playing card [cw] wide at ([x], [y]): a patterned back, or a face with a red or black pip. */
fun card(d: DrawScope, x: Float, y: Float, cw: Float, faceUp: Boolean, red: Boolean) {
    val ch = cw * 1.4f
    val corner = CornerRadius(cw * 0.08f)
    if (!faceUp) {
        d.drawRoundRect(PatienceColors.back, topLeft = Offset(x, y), size = Size(cw, ch), cornerRadius = corner)
        d.drawRoundRect(PatienceColors.backLine, topLeft = Offset(x + cw * 0.1f, y + cw * 0.1f),
            size = Size(cw * 0.8f, ch - cw * 0.2f), cornerRadius = corner, style = androidx.compose.ui.graphics.drawscope.Stroke(cw * 0.03f))
        return
    }
    d.drawRoundRect(PatienceColors.face, topLeft = Offset(x, y), size = Size(cw, ch), cornerRadius = corner)
    d.drawCircle(if (red) PatienceColors.red else PatienceColors.black, cw * 0.16f, Offset(x + cw / 2f, y + ch / 2f))
}
