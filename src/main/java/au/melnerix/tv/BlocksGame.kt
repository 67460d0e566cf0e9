package au.melnerix.tv

import kotlin.random.Random

/** Falling-blocks game state: a 10-wide, 20-tall well and the piece in play. */
class BlocksGame(val startLevel: Int) {
    val width = 10
    val height = 20
    val random: Random = Random.Default

    /** Locked cells, indexed [row][x]; 0 is empty, otherwise kind ordinal + 1. */
    val well = Array(height) { IntArray(width) }

    val bag = ArrayDeque<BlocksKind>()

    /**
     * Must stay above [piece]: property initializers run in order, and spawnPiece takes from this
     * bag.
     */
    init {
        // Adds whole shuffled sets until more than 7 are queued, so removeFirst never meets an
        // empty bag.
        while (bag.size <= 7) bag.addAll(BlocksKind.entries.shuffled(random))
    }

    var piece = spawnPiece(bag.removeFirst())
    var score = 0
    var lines = 0
    var alive = true

    var fallMs = 0L

    /** Rest time of the current piece; cleared on spawn and by a move. */
    var restMs = 0L

    /** Times a move has cleared [restMs] for the current piece; capped at 15. */
    var restResets = 0

    /** Outcome of the most recent lock. */
    var lastEvent = Event.NONE

    /** Row indices cleared by the most recent lock. */
    var lastCleared: List<Int> = emptyList()

    /**
     * One level per 10 lines. For example, start level 1 with 23 lines gives 1 + 2 = 3.
     */
    val level get() = startLevel + lines / 10

    /** True if every cell of [piece] lies in bounds and on empty well space. */
    fun fits(piece: BlocksPiece): Boolean = piece.cells().all { c ->
        c.x in 0 until width && c.y < height && (c.y < 0 || well[c.y][c.x] == 0)
    }

    /** Rows the piece can still fall before it rests. */
    fun dropDistance(): Int {
        var d = 0
        // Stops at the first row that does not fit, so a piece already resting gives 0.
        while (fits(piece.copy(y = piece.y + d + 1))) d++
        return d
    }

    /** Create a piece of [kind] centred at the top and reset the timers. */
    fun spawnPiece(kind: BlocksKind): BlocksPiece {
        fallMs = 0L
        restMs = 0L
        restResets = 0
        return BlocksPiece(kind, 0, (width - kind.size) / 2, if (kind == BlocksKind.I) -1 else 0)
    }

    /** True if the piece cannot fall one more row. */
    fun resting(): Boolean = !fits(piece.copy(y = piece.y + 1))

    /** Shift sideways. A move while resting clears the rest time (bounded). */
    fun move(d: Int) {
        if (!alive) return
        val moved = piece.copy(x = piece.x + d)
        if (fits(moved)) {
            piece = moved
            // Only a move made while rest time has built up counts; after 15 such resets, moves no
            // longer clear it.
            if (restMs > 0 && restResets < 15) {
                restMs = 0
                restResets++
            }
        }
    }

    /** Turn a quarter ([dir] 1 clockwise, -1 back), trying the [KICKS] offsets in order; a turn
     *  that fits nowhere does nothing. A turn while resting clears the rest time like a move. */
    fun rotate(dir: Int) {
        if (!alive) return
        val turned = piece.copy(rot = (piece.rot + dir).mod(4))
        val kicked = KICKS.map { (dx, dy) -> turned.copy(x = turned.x + dx, y = turned.y + dy) }.firstOrNull { fits(it) }
            ?: return
        piece = kicked
        if (restMs > 0 && restResets < 15) {
            restMs = 0
            restResets++
        }
    }

    /** One row down now (soft drop); false when the piece already rests. */
    fun stepDown(): Boolean {
        if (!alive || resting()) return false
        piece = piece.copy(y = piece.y + 1)
        fallMs = 0
        return true
    }

    /** Drop the piece to where it rests (hard drop); with its rest time used up, the game loop
     *  locks it on its next frame, where the lock's events are seen. */
    fun hardDrop() {
        if (!alive) return
        piece = piece.copy(y = piece.y + dropDistance())
        fallMs = 0
        restMs = 500
    }

    /** Lock the piece into the well, clear lines, and release the next piece from the bag. */
    fun lock() {
        val cells = piece.cells()
        // Cells above the rim are skipped here, but the visible ones are still written before the
        // game ends.
        cells.filter { it.y >= 0 }
            .forEach { well[it.y][it.x] = piece.kind.ordinal + 1 }
        if (cells.any { it.y < 0 }) {      // part of the piece locked above the rim - topped out
            alive = false
            lastEvent = Event.OVER
            return
        }
        // Full rows come out in ascending order, top to bottom.
        val full = (0 until height).filter { y -> well[y].all { it != 0 } }
        if (full.isNotEmpty()) {
            // Taken before lines grows, so the score uses the old level and a level-up can be
            // detected.
            val priorLevel = level
            // Collapse the cleared rows: keep the remaining rows, pad empty at the top
            val kept = (0 until height).filter { it !in full }
            val shifted = kept.map { well[it].copyOf() }
            for (y in 0 until height) {
                // With full = [18, 19], rows 0 and 1 become empty and row y takes kept row y - 2.
                val fromBottom = y - full.size
                well[y] = if (fromBottom >= 0) shifted[fromBottom] else IntArray(width)
            }
            lines += full.size
            // For example, four lines at level 3 score 800 * 3 = 2400.
            score += LINE_POINTS[full.size] * priorLevel
            lastCleared = full
            // A level-up is reported over a four-line clear.
            lastEvent = when {
                level > priorLevel -> Event.LEVEL_UP
                full.size == 4 -> Event.FOUR
                else -> Event.CLEARED
            }
        } else {
            lastEvent = Event.LOCKED
        }
        // Topping up before taking leaves at least 7 queued after the new piece is removed.
        while (bag.size <= 7) bag.addAll(BlocksKind.entries.shuffled(random))
        piece = spawnPiece(bag.removeFirst())
        // A spawn that overlaps the well ends the game without locking the new piece.
        if (!fits(piece)) {
            alive = false
            lastEvent = Event.OVER
        }
    }

    /** Outcomes reported in [lastEvent]. */
    enum class Event { NONE, LOCKED, CLEARED, FOUR, LEVEL_UP, OVER }

    companion object {
        /** Points per cleared line count (1-4), times the level at the time. */
        val LINE_POINTS = intArrayOf(0, 100, 300, 500, 800)

        /** Wall-kick offsets (dx, dy). */
        val KICKS = listOf(0 to 0, -1 to 0, 1 to 0, 0 to -1, -1 to -1, 1 to -1)
    }
}
