package au.melnerix.tv

/** One tile: (r,c) after the move, where it came from, and what kind of move animation it plays. */
class Twenty48Tile(
    val id: Int, val value: Int, val r: Int, val c: Int,
    val fromR: Int = r, val fromC: Int = c, val kind: Kind = Kind.STILL,
) { enum class Kind { STILL, MOVED, MERGED, NEW } }
