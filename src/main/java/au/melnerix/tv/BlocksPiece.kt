package au.melnerix.tv

/** A piece in play: kind, where its rotation grid's top-left sits, and which rotation.
 *  [y] may be negative - pieces enter above the rim. */
data class BlocksPiece(val kind: BlocksKind, val rot: Int, val x: Int, val y: Int) {
    /**
     * Rotation cells are offsets from (x, y); rot must index kind.rotations.
     */
    fun cells() = kind.rotations[rot].map { BlocksCell(x + it.x, y + it.y) }
}
