/*
 * Draws one frame of the block well into a Compose DrawScope. BlocksCanvas is a function object
 * that is called with the scope. Draw order sets the layering, so later calls paint over earlier
 * ones: grid lines, settled cells, the optional ghost, the live piece, the white flash over listed
 * rows, and a red fade once the game is over. Every position is a multiple of one cell size taken
 * from the canvas width.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class BlocksCanvas(
    index: Int,
    val game: BlocksGame,
    val showGhost: Boolean,
    val flash: Float,
    val flashRows: List<Int>,
) : (DrawScope) -> Unit {

    override fun invoke(scope: DrawScope): Unit = with(scope) {
        // The cell size comes from the width alone, so a 300 px wide canvas with 10 columns gives
        // 30 px cells, and the height is expected to match game.height cells.
        val cell = size.width / game.width
        // Starting at 1 skips the outer edges, so 10 columns give 9 inner lines.
        for (col in 1 until game.width) drawLine(
            BlocksColors.grid,
            Offset(col * cell, 0f),
            Offset(col * cell, size.height),
            strokeWidth = 1.5f
        )
        for (row in 1 until game.height) drawLine(
            BlocksColors.grid,
            Offset(0f, row * cell),
            Offset(size.width, row * cell),
            strokeWidth = 1.5f
        )
        // Well cells hold 0 for empty, otherwise the kind's ordinal + 1
        for (row in 0 until game.height) for (col in 0 until game.width) {
            val v = game.well[row][col]
            (if (v == 0) null else BlocksKind.entries[v - 1])?.let { k ->
                val c = BlocksColors.of(k)
                // Settled cells dim to 55% alpha once the game is over.
                block(col * cell, row * cell, cell, if (game.alive) 1f else 0.55f, c)
            }
        }
        if (game.alive) {
            val c = BlocksColors.of(game.piece.kind)
            if (showGhost) {
                // The ghost is the piece moved down by dropDistance. Cells with y below 0 sit
                // above the top of the canvas and are dropped.
                val landed =
                    game.piece.copy(y = game.piece.y + game.dropDistance()).cells().filter { it.y >= 0 }
                for (g in landed) {
                    val pad = cell * 0.08f
                    drawRoundRect(
                        c, Offset(g.x * cell + pad, g.y * cell + pad), Size(cell - 2 * pad, cell - 2 * pad),
                        CornerRadius(cell * 0.16f), alpha = 0.14f
                    )
                    // The outline is drawn over the faint fill of the same rectangle.
                    drawRoundRect(
                        c, Offset(g.x * cell + pad, g.y * cell + pad), Size(cell - 2 * pad, cell - 2 * pad),
                        CornerRadius(cell * 0.16f), Stroke(3f), alpha = 0.6f
                    )
                }
            }
            // The live piece is drawn after the ghost, so it covers the ghost where the two
            // overlap.
            for (g in game.piece.cells().filter { it.y >= 0 }) {
                block(
                    g.x * cell,
                    g.y * cell,
                    cell,
                    1f,
                    c
                )
            }
        }
        // The alpha follows the flash value, so a flash of 1 gives 0.85 and a flash of 0.5 gives
        // 0.425.
        if (flash > 0f) for (row in flashRows) drawRect(
            Color.White,
            Offset(0f, row * cell),
            Size(size.width, cell),
            alpha = 0.85f * flash
        )
        // With no size given, the gradient fills the whole canvas, red at the top fading to
        // transparent at the bottom.
        if (!game.alive) drawRect(
            Brush.verticalGradient(
                listOf(
                    Color(0x66FF2020),
                    Color.Transparent
                )
            )
        )
    }
}

/** One block at (x, y), [cell] square: the kind's colour in a rounded square with a lighter top
 *  edge, at [alpha]. */
private fun DrawScope.block(x: Float, y: Float, cell: Float, alpha: Float, color: Color) {
    // The padding is 6% of the cell on each side, so a 30 px cell gives a pad of 1.8 and a 26.4 px
    // square.
    val pad = cell * 0.06f
    drawRoundRect(color, Offset(x + pad, y + pad), Size(cell - 2 * pad, cell - 2 * pad), CornerRadius(cell * 0.16f), alpha = alpha)
    // The highlight is a strip 22% of the cell tall along the top, drawn at a quarter of the
    // block's alpha.
    drawRoundRect(Color.White, Offset(x + pad, y + pad), Size(cell - 2 * pad, cell * 0.22f), CornerRadius(cell * 0.16f), alpha = 0.25f * alpha)
}
