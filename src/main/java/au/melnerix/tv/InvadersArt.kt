package au.melnerix.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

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
