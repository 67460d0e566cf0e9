package au.melnerix.tv

import kotlin.random.Random

/**
 * One board of Mines: a grid and the rules for opening a tile.
 *
 * The mines are laid on the first reveal, kept off the opened tile and, where the rest of the
 * board has room for them all, off its neighbours too.
 */
class MinesGame(val level: MinesLevel) {
    enum class Result { NOTHING, OPENED, BOOM, WON }

    val w = level.w
    val h = level.h
    val mineCount = level.mines
    val random: Random = Random.Default

    val size = w * h
    val open = BooleanArray(size)
    val flag = BooleanArray(size)

    val mine = BooleanArray(size)
    val count = IntArray(size)
    var laid = false
        private set
    var boom = -1
        private set
    var opened = 0
        private set

    var lost = false
        private set
    /**
     * Opened never counts a mine, so a 9x9 board with 10 mines is won at 71 open tiles.
     */
    val won: Boolean get() = laid && !lost && opened == size - mineCount
    val over: Boolean get() = lost || won

    var seconds: Long = 0L

    /**
     * Returns up to 8 row-major indices; edge tiles get fewer, e.g. a corner gets 3.
     */
    fun neighbours(at: Int): List<Int> {
        val y = at / w
        val x = at % w
        val out = ArrayList<Int>(8)
        for (dy in -1..1) for (dx in -1..1) {
            if (dx == 0 && dy == 0) continue
            val ny = y + dy
            val nx = x + dx
            if (ny !in 0 until h || nx !in 0 until w) continue
            out += ny * w + nx
        }
        return out
    }

    /** Opens a tile. The first call lays the mines, keeping the opened tile clear. */
    fun reveal(at: Int): Result {
        // A finished game, an open tile or a flagged tile gives NOTHING; at must lie in 0 until
        // size.
        if (over || open[at] || flag[at]) return Result.NOTHING

        if (!laid) {
            val safe = buildSet {
                add(at)
                addAll(neighbours(at))
            }
            // When the tiles outside the opened one's neighbourhood cannot hold every mine,
            // only the opened tile itself is kept clear.
            val keep: Set<Int> = if (size - safe.size >= mineCount) safe else setOf(at)
            val free = (0 until size).filter { it !in keep }
            mine.fill(false)
            free.shuffled(random).take(mineCount).forEach { mine[it] = true }
            // Counts are worked out once, right after laying, and never change afterwards.
            for (i in 0 until size) count[i] = neighbours(i).count { mine[it] }
            laid = true
        }

        if (mine[at]) {
            lost = true
            boom = at
            return Result.BOOM
        }

        // Opening a blank tile opens everything reachable from it through other blank tiles.
        val queue = ArrayDeque<Int>()
        queue.addLast(at)
        while (queue.isNotEmpty()) {
            val i = queue.removeFirst()
            // Flagged tiles stop the spread and stay closed; a tile queued twice is opened only
            // once.
            if (open[i] || flag[i] || mine[i]) continue
            open[i] = true
            opened += 1
            if (count[i] == 0) neighbours(i).forEach { if (!open[it]) queue.addLast(it) }
        }
        return if (won) Result.WON else Result.OPENED
    }
}
