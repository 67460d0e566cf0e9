package au.melnerix.tv

import androidx.compose.runtime.Composable

/** Recomposition entry that re-invokes [BlocksWell] with its captured well state. */
class BlocksWellContent(
    val game: BlocksGame,
    val index: Int,
    val showGhost: Boolean,
    val rows: List<Int>,
    val flash: Float,
    unused: Int,
) : @Composable () -> Unit {
    /**
     * Forwards the captured well state to BlocksWell on each recomposition.
     */
    @Composable
    override fun invoke() = BlocksWell(game, index, showGhost, rows, flash)
}
