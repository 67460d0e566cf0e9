package au.melnerix.tv

import kotlin.random.Random

/** A slide of the board, toward one edge. */
enum class Slide { UP, DOWN, LEFT, RIGHT }

/** State of a 2048 game on a 4x4 board. */
class Twenty48Game(val random: Random) {
    var tiles: List<Twenty48Tile> = emptyList()
    var score = 0
    var undoTiles: ArrayList<Twenty48Tile>? = null
    var undoScore = 0
    var moves = 0
    var nextId = 1
    var keepGoing = false
    var ghosts: List<Twenty48Tile> = emptyList()

    val maxTile get() = tiles.maxOfOrNull { it.value } ?: 0
    /**
     * Over when no cell is empty and no cell equals its right or lower neighbour; together these
     * cover every adjacent pair.
     */
    val over get() = grid().let { g -> (0..3).none { r -> (0..3).any { c -> val v = g[r * 4 + c]
        v == 0 || (c < 3 && g[r * 4 + c + 1] == v) || (r < 3 && g[(r + 1) * 4 + c] == v) } } }

    /** (row, column) of the [pos]-th cell of [line], counted from the edge that [slide] moves toward. */
    fun cellOf(slide: Slide, line: Int, pos: Int): Pair<Int, Int> = when (slide) {
        Slide.UP -> Pair(pos, line)
        // Cells are counted from the bottom: for DOWN, pos 0 is row 3.
        Slide.DOWN -> Pair(3 - pos, line)
        Slide.LEFT -> Pair(line, pos)
        Slide.RIGHT -> Pair(line, 3 - pos)
    }

    /**
     * Cells without a tile stay 0; index is r*4+c.
     */
    fun grid(): IntArray = IntArray(16).also { g -> tiles.forEach { g[it.r * 4 + it.c] = it.value } }
    fun setGrid(cells: IntArray) {
        require(cells.size == 16)
        // Ids continue from nextId so they never repeat; undo and ghosts point at the old board
        // and are cleared.
        tiles = cells.withIndex().mapNotNull { (i, v) -> if (v > 0) Twenty48Tile(nextId++, v, i / 4, i % 4) else null }
        ghosts = emptyList(); undoTiles = null
    }
    /**
     * Slides every tile toward [slide]'s edge; two equal tiles that meet merge once into one of
     * twice the value, which scores that value. Tiles that merged away stay as [ghosts] for the
     * slide's animation. A slide that moves nothing changes nothing and returns false; otherwise
     * the previous board is kept for one undo and a new tile spawns.
     */
    fun slide(slide: Slide): Boolean {
        val at = HashMap<Pair<Int, Int>, Twenty48Tile>().also { m -> tiles.forEach { m[it.r to it.c] = it } }
        val moved = ArrayList<Twenty48Tile>()
        val gone = ArrayList<Twenty48Tile>()
        var gained = 0
        var changed = false
        for (line in 0..3) {
            var pos = 0
            var last: Twenty48Tile? = null   // the tile last placed in this line, if it may still merge
            for (from in 0..3) {
                val t = at[cellOf(slide, line, from)] ?: continue
                val prev = last
                if (prev != null && prev.value == t.value) {
                    // Merges into the tile before it, which takes the doubled value.
                    val (r, c) = cellOf(slide, line, pos - 1)
                    moved[moved.lastIndex] = Twenty48Tile(nextId++, t.value * 2, r, c, prev.fromR, prev.fromC, Twenty48Tile.Kind.MERGED)
                    gone += Twenty48Tile(prev.id, prev.value, r, c, prev.fromR, prev.fromC, Twenty48Tile.Kind.MOVED)
                    gone += Twenty48Tile(t.id, t.value, r, c, t.r, t.c, Twenty48Tile.Kind.MOVED)
                    gained += t.value * 2
                    changed = true
                    last = null
                } else {
                    val (r, c) = cellOf(slide, line, pos++)
                    if (r != t.r || c != t.c) changed = true
                    val placed = Twenty48Tile(t.id, t.value, r, c, t.r, t.c, if (r != t.r || c != t.c) Twenty48Tile.Kind.MOVED else Twenty48Tile.Kind.STILL)
                    moved += placed
                    last = placed
                }
            }
        }
        if (!changed) return false
        undoTiles = ArrayList(tiles.map { Twenty48Tile(it.id, it.value, it.r, it.c) })
        undoScore = score
        tiles = moved
        ghosts = gone
        score += gained
        moves++
        spawn()
        return true
    }

    fun spawn() {
        val g = grid()
        val empty = g.indices.filter { g[it] == 0 }
        // A full board gets no new tile.
        if (empty.isEmpty()) return
        val i = empty[random.nextInt(empty.size)]
        // One chance in ten of a 4, otherwise a 2.
        tiles = tiles + Twenty48Tile(nextId++, if (random.nextInt(10) == 0) 4 else 2, i / 4, i % 4, kind = Twenty48Tile.Kind.NEW)
    }
}
