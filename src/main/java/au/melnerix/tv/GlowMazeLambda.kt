/*
 * Paints one frame of the maze game onto a canvas, reading the maze layout and the live game state
 * and changing nothing but fs[0]. The order of the draw calls sets the stacking: background glow,
 * two passes of hedge walls, hollow tiles, the gate, seeds and moonflowers, the bonus, hunters,
 * the firefly player, text popups, and then full-screen tints for game over and clearing. Motion
 * comes from game.frames turned into seconds, while counters on the game such as bonusLeft,
 * dazzle, dying and dashLeft drive blinking, fading and trails. The tile size comes from the
 * canvas width alone, so the maze height in tiles times tile must fit the canvas for nothing to be
 * clipped.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the maze canvas. list holds one leaf list per cell, read at y * width + x, and fs[0]
 * carries the drawn heading in degrees from frame to frame.
 */
class GlowMazeLambda(
    private val maze: GlowMaze,
    private val game: GlowMazeGame,
    private val list: List<List<Triple<Float, Float, Float>>>,
    private val fs: FloatArray,
    private val measurer: TextMeasurer,
) : (DrawScope) -> Unit {
    override fun invoke(it: DrawScope) {
    val w = it.size.width
    val g = maze.width
    val h = maze.height
    // Tiles are square and sized from the width only, e.g. a 1200 px canvas over a 20-cell maze
    // gives 60 px tiles.
    val tile = w / g
    // seconds elapsed, at 60 frames per second
    val time = game.frames / 60f
    val lit = GlowColors.groundLit
    it.drawRect(brush = Brush.radialGradient(colors = listOf(lit, Color.Transparent), center = Offset(w * 0.8f, 0f), radius = w * 0.7f))
    // layer 0 is the hedge base, layer 1 the raised top with leaves
    var layer = 0
    while (layer < 2) {
      // The inset shrinks each block from its cell edge; with a 60 px tile, layer 0 insets 3.6 px
      // (a 52.8 px block) and layer 1 insets 16.8 px (a 26.4 px block), so the top sits inside the
      // base.
      val drop = if (layer == 0) tile * 0.06f else tile * 0.28f
      val color = if (layer == 0) GlowColors.hedge else GlowColors.hedgeTop
      val radius = if (layer == 0) tile * 0.30f else tile * 0.20f
      for (y in 0 until h) for (x in 0 until g) if (hedgeWall(maze, x, y)) {
        val px = x * tile
        val py = y * tile
        it.drawRoundRect(color = color, topLeft = Offset(px + drop, py + drop), size = Size(tile - (drop * 2f), tile - (drop * 2f)), cornerRadius = CornerRadius(radius, radius))
        // A bar from this cell's centre one tile long joins it to a wall on the right; only right
        // and down are checked, because the left and upper neighbours already drew their bars
        // towards this cell.
        if (hedgeWall(maze, x + 1, y)) it.drawRect(color = color, topLeft = Offset(px + (tile / 2f), py + drop), size = Size(tile, tile - (drop * 2f)))
        if (hedgeWall(maze, x, y + 1)) it.drawRect(color = color, topLeft = Offset(px + drop, py + (tile / 2f)), size = Size(tile - (drop * 2f), tile))
        // Leaf coordinates map 0 to 15% and 1 to 85% across the tile, and third scales the radius
        // from 0.04 up to 0.08 of a tile.
        if (layer == 1) for (leaf in list[(y * g) + x]) it.drawCircle(color = GlowColors.leaf, radius = (0.04f + 0.04f * leaf.third) * tile, center = Offset(px + ((0.15f + (0.7f * leaf.first)) * tile), py + ((0.15f + (0.7f * leaf.second)) * tile)), alpha = 0.7f)
      }
      layer += 1
    }
    // Hollow tiles are painted after the hedges, so they cover any hedge drawn on the same cell.
    for (tile2 in maze.hollow) it.drawRect(color = GlowColors.hollow, topLeft = Offset(tile2.first * tile, tile2.second * tile), size = Size(tile, tile))
    val gate = maze.gate
    val half = tile / 2
    // The gate is a horizontal stroke across the middle of its tile, inset 4 px at each end.
    it.drawLine(color = GlowColors.vine, start = Offset((gate.first * tile) + 4f, (gate.second * tile) + half), end = Offset((gate.first * tile) + tile - 4f, (gate.second * tile) + half), strokeWidth = 6f, cap = StrokeCap.Round, alpha = 0.8f)
    for (y in 0 until h) for (x in 0 until g) {
      val c = Offset((x * tile) + half, (y * tile) + half)
      // The sine term makes the scale pulse between 0.6 and 1.0, with the phase offset by position
      // so neighbouring seeds are out of step.
      if (game.seed[(y * game.maze.width) + x.mod(game.maze.width)]) drawSeed(it, c, tile / 60f, (sin((y * 1.3f) + ((x * 0.7f) + (3f * time))) * 0.2f) + 0.8f)
      // Moonflowers all pulse together, with a scale between 0.7 and 1.0.
      if (game.flower[(y * game.maze.width) + x.mod(game.maze.width)]) drawMoonflower(it, c, tile * 0.36f, (sin(time * 4f) * 0.15f) + 0.85f)
    }
    val bonus = game.bonus
    // the bonus blinks while it is about to vanish
    if (bonus != null && (game.bonusLeft > 120 || (game.bonusLeft / 8) % 2 == 0)) {
      val bp = maze.bonusSpot
      val bc = Offset((bp.first * tile) + half, (bp.second * tile) + half)
      val br = tile * 0.36f
      it.drawCircle(brush = Brush.radialGradient(colors = listOf(GlowColors.gold.copy(alpha = 0.35f), Color.Transparent), center = bc, radius = br * 1.8f), radius = br * 1.8f, center = bc)
      // The bonus kind's ordinal selects one of five shapes, all centred on the bonus spot and
      // sized from br.
      when (bonus.ordinal) {
        // teardrop with a highlight
        0 -> {
          val drop = Path()
          drop.moveTo(bc.x, bc.y - br)
          drop.quadraticTo(bc.x + (br * 0.9f), bc.y + (br * 0.2f), bc.x, bc.y + (br * 0.8f))
          drop.quadraticTo(bc.x - (br * 0.9f), bc.y + (br * 0.2f), bc.x, bc.y - br)
          it.drawPath(path = drop, color = Color(0xFF8FE3FF))
          it.drawCircle(color = Color.White, radius = br * 0.15f, center = bc + Offset(-br * 0.2f, br * 0.15f))
        }
        // three berries on a stem
        1 -> {
          for (off in listOf(Pair(-0.35f, 0.2f), Pair(0.35f, 0.2f), Pair(0f, -0.25f))) it.drawCircle(color = Color(0xFFE0407A), radius = br * 0.42f, center = bc + Offset(off.first * br, off.second * br))
          it.drawLine(color = Color(0xFF5FBF5A), start = bc + Offset(0f, -br * 0.6f), end = bc + Offset(br * 0.4f, -br), strokeWidth = br * 0.15f, cap = StrokeCap.Round)
        }
        // oval body under a rounded cap
        2 -> {
          it.drawOval(color = Color(0xFFC98A45), topLeft = bc + Offset(-br * 0.55f, -br * 0.3f), size = Size(br * 1.1f, br * 1.2f))
          it.drawRoundRect(color = Color(0xFF7A5230), topLeft = bc + Offset(-br * 0.7f, -br * 0.6f), size = Size(br * 1.4f, br * 0.5f), cornerRadius = CornerRadius(br * 0.25f, br * 0.25f))
        }
        // outlined hexagon
        3 -> {
          val hexagon = Path()
          for (i in 0 until 6) {
            // 0.017453292 is pi / 180, turning degrees into radians, so the six corners lie 60
            // degrees apart, starting at the right.
            val ang = (i * 60f) * 0.017453292f
            val p = bc + (Offset(cos(ang), sin(ang)) * br)
            if (i == 0) hexagon.moveTo(p.x, p.y) else hexagon.lineTo(p.x, p.y)
          }
          hexagon.close()
          it.drawPath(path = hexagon, color = GlowColors.gold)
          // The gold fill is drawn first and the darker outline over it, so the outline stays
          // visible.
          it.drawPath(path = hexagon, color = Color(0xFFB3801E), style = Stroke(width = br * 0.15f))
        }
        // five-pointed star
        4 -> {
          val star = Path()
          for (i in 0 until 10) {
            // Ten points alternate between the full radius and 0.45 of it, starting at -90 degrees
            // so the first tip points straight up.
            val ang = ((i * 36f) - 90f) * 0.017453292f
            val rr = if (i % 2 == 0) br else br * 0.45f
            val p = bc + (Offset(cos(ang), sin(ang)) * rr)
            if (i == 0) star.moveTo(p.x, p.y) else star.lineTo(p.x, p.y)
          }
          star.close()
          it.drawPath(path = star, color = Color(0xFFFFF1A8))
        }
        else -> throw NoWhenBranchMatchedException()
      }
    }
    for (hunter in game.hunters) {
      val mover = hunter.mover
      val kind = hunter.kind
      val mode = hunter.mode
      // dazzled hunters blink while the dazzle runs out
      val blink = mode == HunterMode.DAZZLED && game.dazzle < 120 && (game.dazzle / 10) % 2 == 0
      // hollow hunters bob up and down
      val bob = if (mode == HunterMode.HOLLOW) sin((5f * time) + kind.ordinal) * 0.15f else 0f
      // One hunter is drawn for each x position that wrapCopies returns for its fractional column.
      for (x in wrapCopies(g, mover.fx)) {
        val center = Offset((x * tile) + half, ((mover.fy + bob) * tile) + half)
        // The kind's ordinal times 0.37 is added to the time, so hunters of different kinds
        // animate out of step.
        drawHunter(it, kind, hunter.mode, center, tile * 0.42f, (kind.ordinal * 0.37f) + time, blink, mover.dir)
      }
    }
    val player = game.player
    val moveDeg = when (player.dir) {
      GlowDir.RIGHT -> 0f
      GlowDir.LEFT -> 180f
      GlowDir.DOWN -> 90f
      GlowDir.UP -> 270f
    }
    // ease the drawn heading towards the movement direction along the shorter way round
    val turn = ((((moveDeg - fs[0]) % 360f) + 540f) % 360f) - 180f
    // Each frame covers 35% of the remaining turn, and the extra 360 keeps the result
    // non-negative; from 350 with a turn of 10 the new heading is (3.5 + 350 + 360) % 360 = 353.5.
    // Turns under 1 degree stop, leaving the heading within 1 degree of the target.
    fs[0] = (((if (abs(turn) < 1f) 0f else turn) * 0.35f) + fs[0] + 360f) % 360f
    // While dying, fade falls with the counter, e.g. dying 45 gives 0.5, which draws the firefly
    // at 0.7 of its full size.
    val fade = if (game.dying > 0) game.dying / 90f else 1f
    if (fade > 0f) {
      for (x in wrapCopies(g, player.fx)) {
        val center = Offset((x * tile) + half, (player.fy * tile) + half)
        // While dazzle runs, a soft halo 2.2 tiles wide surrounds the player.
        if (game.dazzle > 0) it.drawCircle(brush = Brush.radialGradient(colors = listOf(GlowColors.moon.copy(alpha = 0.35f), Color.Transparent), center = center, radius = tile * 2.2f), radius = tile * 2.2f, center = center)
        if (game.dashLeft > 0) {
          val dir = player.dir
          // The dash trail points backwards, 1.1 tiles against the current direction.
          it.drawLine(color = GlowColors.accent.copy(alpha = 0.35f), start = center, end = center + Offset(-dir.dx * tile * 1.1f, -dir.dy * tile * 1.1f), strokeWidth = tile * 0.35f, cap = StrokeCap.Round)
        }
        drawFirefly(fs[0], (0.4f + 0.6f * fade) * tile * 0.42f, time, fade, center, it)
      }
    }
    for (popup in game._popups) {
      // Each popup fades and rises over 60 counts of age; at age 30 it is half transparent and
      // half a tile above its cell.
      val s = 1f - (popup.age / 60f)
      val layout = measurer.measure(text = popup.text, style = TextStyle(color = GlowColors.gold, fontSize = 30.sp, fontWeight = FontWeight.Black))
      // The measured layout size is used to centre the text on the popup's cell.
      it.drawText(layout, topLeft = Offset((popup.x * tile) + half - (layout.size.width / 2f), ((popup.y - (popup.age / 60f)) * tile) + half - (layout.size.height / 2f)), alpha = s)
    }
    // On game over, a red tint fades in towards the bottom of the screen.
    if (game.over) it.drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color(0x55FF4030))), size = it.size)
    // While the level is clearing, the whole canvas flashes with an alpha between 0.02 and 0.14.
    if (game.clearing > 0) it.drawRect(color = GlowColors.accent.copy(alpha = (sin(time * 10f) * 0.06f) + 0.08f), size = it.size)
  }
}
