package au.melnerix.tv

/** A piece in play: kind, where its rotation grid's top-left sits, and which rotation.
 *  [y] may be negative - pieces enter above the rim. */
data class BlocksPiece(val kind: BlocksKind, val rot: Int, val x: Int, val y: Int) {
    /**
     * Rotation cells are offsets from (x, y); rot must index kind.rotations.
     */
    fun cells() = kind.rotations[rot].map { BlocksCell(x + it.x, y + it.y) }
}

/**
 * The seven pieces, each on a [size]-square rotation grid: the cells of its first rotation, the
 * other three turned a quarter clockwise each within the grid (I on 4, O on 2, the rest on 3; the I
 * lies on its grid's second row, so it spawns one row higher).
 */
enum class BlocksKind(val size: Int, vararg first: Pair<Int, Int>) {
    I(4, 0 to 1, 1 to 1, 2 to 1, 3 to 1),
    O(2, 0 to 0, 1 to 0, 0 to 1, 1 to 1),
    T(3, 1 to 0, 0 to 1, 1 to 1, 2 to 1),
    S(3, 1 to 0, 2 to 0, 0 to 1, 1 to 1),
    Z(3, 0 to 0, 1 to 0, 1 to 1, 2 to 1),
    J(3, 0 to 0, 0 to 1, 1 to 1, 2 to 1),
    L(3, 2 to 0, 0 to 1, 1 to 1, 2 to 1);

    /** The cells of rotations 0 to 3 as offsets in the grid; a quarter turn takes (x, y) to
     *  (size - 1 - y, x). */
    val rotations: List<List<BlocksCell>> = generateSequence(first.map { BlocksCell(it.first, it.second) }) { cells ->
        cells.map { BlocksCell(size - 1 - it.y, it.x) }
    }.take(4).toList()
}
