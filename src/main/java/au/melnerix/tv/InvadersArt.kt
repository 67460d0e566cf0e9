package au.melnerix.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The Invaders pixel art: the cannon, the UFO and two march poses of each invader kind. */
object InvadersArt {
    /** Units across the HUD's ship icons ([drawHi]). */
    const val PIXELS = 16

    /** Units across the menu's cast ([draw]). */
    const val SIZE = 12

    /** A sprite as runs of lit cells: (row, col, len), each one row segment. */
    class Sprite(val w: Int, val h: Int, val runs: List<Triple<Int, Int, Int>>)

    /** Builds a sprite from rows of text, '#' for a lit cell. */
    fun sprite(vararg rows: String): Sprite {
        val runs = ArrayList<Triple<Int, Int, Int>>()
        rows.forEachIndexed { row, line ->
            var col = 0
            while (col < line.length) {
                if (line[col] != '#') { col++; continue }
                val start = col
                while (col < line.length && line[col] == '#') col++
                runs += Triple(row, start, col - start)
            }
        }
        return Sprite(rows.maxOf { it.length }, rows.size, runs)
    }

    val ship = sprite(
        "......#......",
        ".....###.....",
        ".....###.....",
        ".###########.",
        "#############",
        "#############",
        "#############",
        "#############",
    )

    val ufo = sprite(
        ".....######.....",
        "...##########...",
        "..############..",
        ".##.##.##.##.##.",
        "################",
        "..###..##..###..",
        "...#........#...",
    )

    val squid = listOf(
        sprite(
            "...##...",
            "..####..",
            ".######.",
            "##.##.##",
            "########",
            "..#..#..",
            ".#.##.#.",
            "#.#..#.#",
        ),
        sprite(
            "...##...",
            "..####..",
            ".######.",
            "##.##.##",
            "########",
            ".#.##.#.",
            "#......#",
            ".#....#.",
        ),
    )

    val crab = listOf(
        sprite(
            "..#.....#..",
            "...#...#...",
            "..#######..",
            ".##.###.##.",
            "###########",
            "#.#######.#",
            "#.#.....#.#",
            "...##.##...",
        ),
        sprite(
            "..#.....#..",
            "#..#...#..#",
            "#.#######.#",
            "###.###.###",
            "###########",
            ".#########.",
            "..#.....#..",
            ".#.......#.",
        ),
    )

    val octopus = listOf(
        sprite(
            "....####....",
            ".##########.",
            "############",
            "###..##..###",
            "############",
            "...##..##...",
            "..##.##.##..",
            "##........##",
        ),
        sprite(
            "....####....",
            ".##########.",
            "############",
            "###..##..###",
            "############",
            "..###..###..",
            ".##..##..##.",
            "..##....##..",
        ),
    )

    /** Draws [art] from the scope's top-left corner, one cell per [scale] pixels. */
    fun draw(scope: DrawScope, scale: Float, color: Color, art: Sprite) {
        for ((row, col, len) in art.runs) {
            scope.drawRect(color, Offset(col * scale, row * scale), Size(len * scale, scale))
        }
    }

    /** As [draw], but each run is drawn 0.6 px larger so neighbouring cells overlap without seams. */
    fun drawHi(scope: DrawScope, scale: Float, color: Color, art: Sprite) {
        for ((row, col, len) in art.runs) {
            scope.drawRect(color, Offset(col * scale, row * scale), Size(len * scale + 0.6f, scale + 0.6f))
        }
    }
}

/**
 * The Invaders field on the 1600 by 860 arena, scaled to the canvas: the starfield, the bunkers, the march, the
 * saucer, shots and bombs, blasts (a saucer's with its points) and the cannon, which blinks while it respawns.
 */
fun invadersFieldDraw(
    tick: Int,
    stars: List<Triple<Float, Float, Float>>,
    game: InvadersGame,
    textMeasurer: TextMeasurer,
): DrawScope.() -> Unit = {
    scale(size.width / 1600f, pivot = Offset.Zero) {
        // Each star twinkles at its own phase; the third value sets its brightness and size.
        for ((x, y, b) in stars) {
            val twinkle = 0.6f + 0.4f * sin(tick * 0.15f + x * 40f)
            drawCircle(Color.White.copy(alpha = (0.15f + 0.6f * b) * twinkle), 1f + 2f * b, Offset(x * 1600f, y * 860f))
        }
        for (bunker in 0 until 4) {
            val cells = game.shields[bunker]
            for (i in cells.indices) {
                if (cells[i]) drawRect(InvadersColors.shield, Offset(InvadersGame.shieldX(bunker) + i % 22 * 7f, 636f + i / 22 * 7f), Size(7f, 7f))
            }
        }
        for (row in 0 until 5) {
            val kind = InvadersGame.kindOf(row)
            val art = when (kind) {
                InvaderKind.SQUID -> InvadersArt.squid
                InvaderKind.CRAB -> InvadersArt.crab
                InvaderKind.OCTOPUS -> InvadersArt.octopus
            }[game.pose]
            for (col in 0 until 11) {
                // 5.5 per cell fits the widest sprite, 12 cells, into the 66-wide invader cell.
                if (game.isAlive(row, col)) OdFocus.sprite(this, art, InvadersColors.of(kind), game.invaderX(col) + 33f, game.invaderY(row) + 22f, 5.5f)
            }
        }
        game.ufo?.let { OdFocus.sprite(this, InvadersArt.ufo, InvadersColors.ufo, it.x, 60f, 5.5f) }
        for (shot in game._shots) {
            shot as InvadersShot
            drawRect(InvadersColors.shot, Offset(shot.x - 2f, shot.y), Size(4f, 24f))
        }
        for (bomb in game._bombs) {
            bomb as InvadersBomb
            // Styles 1 and 2 zigzag, in opposite phase; style 0 falls straight.
            val wiggle = if (bomb.style == 0) 0f else if ((tick + bomb.style) % 2 == 0) -3f else 3f
            drawRect(InvadersColors.bomb, Offset(bomb.x - 3f + wiggle, bomb.y), Size(6f, 20f))
        }
        for (blast in game._blasts) {
            blast as InvadersBlast
            if (blast.kind == `InvadersBlast$Kind`.UFO) {
                val label = textMeasurer.measure(blast.points.toString(), TextStyle(color = InvadersColors.ufo, fontSize = 36.sp, fontWeight = FontWeight.Bold))
                drawText(label, topLeft = Offset(blast.x - label.size.width / 2f, 60f - label.size.height / 2f))
            } else {
                // A ring of eight sparks spreading as the blast ages; the cannon's is twice the size.
                val reach = (if (blast.kind == `InvadersBlast$Kind`.PLAYER) 12f else 6f) * (blast.age + 1)
                for (k in 0 until 8) {
                    val a = k * PI.toFloat() / 4f
                    drawCircle(InvadersColors.boom, 5f, Offset(blast.x + cos(a) * reach, blast.y + sin(a) * reach))
                }
            }
        }
        if (game.respawn <= 0 || game.respawn / 4 % 2 == 0) {
            OdFocus.sprite(this, InvadersArt.ship, InvadersColors.cannon, game.playerX, 786f, 6f)
        }
        drawLine(InvadersColors.edge, Offset(0f, 820f), Offset(1600f, 820f), 3f)
    }
}
