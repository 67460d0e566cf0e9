package au.melnerix.tv

import kotlin.collections.ArrayDeque
import kotlin.random.Random

/** One run of Snake: the board, the moving parts, and the rules. */
class SnakeGame(val mode: SnakeMode, val start: SnakeStart) {
    val width = 30
    val height = 17
    val random: Random = Random.Default

    var body = listOf(SnakeCell(9, 8), SnakeCell(8, 8), SnakeCell(7, 8))
    var dir = SnakeDir.RIGHT
    var apple = SnakeCell(width - 1, height - 1)
    var golden: SnakeCell? = null
    var goldenUntil = 0
    var alive = true
    var won = false

    var score = 0

    /** Apples eaten this run; the level is derived from it. */
    var apples = 0
    var growing = 0
    var lastEvent = Event.NONE

    var ticks = 0

    /** Pending turns, at most two buffered. */
    val turns = ArrayDeque<SnakeDir>()

    init {
        // If no free cell exists, the apple keeps its corner default.
        freeCell(null)?.let { apple = it }
    }

    /** A random empty cell, optionally keeping clear of one more cell. */
    fun freeCell(other: SnakeCell?): SnakeCell? {
        // The optional extra cell keeps a new item from landing on an existing one.
        val taken = HashSet<SnakeCell>().also { s -> s += body; other?.let { s += it } }
        val total = width * height - taken.size
        // A full board returns null rather than throwing.
        if (total <= 0) return null
        // n picks the nth free cell in row-major order, so every free cell is equally likely. With
        // a three-cell body, n ranges over 507 cells.
        var n = random.nextInt(total)
        for (y in 0 until height) for (x in 0 until width) {
            val cell = SnakeCell(x, y)
            if (cell !in taken) {
                if (n == 0) return cell
                n--
            }
        }
        return null
    }

    fun turn(d: SnakeDir) {
        // A dead snake ignores input, and at most two turns wait in the queue.
        if (!alive || turns.size >= 2) return
        // Checking against the last queued turn blocks reversing in two quick presses, and repeats
        // are dropped.
        val effective = turns.lastOrNull() ?: dir
        if (d != effective && d != when (effective) {
                SnakeDir.UP -> SnakeDir.DOWN
                SnakeDir.DOWN -> SnakeDir.UP
                SnakeDir.LEFT -> SnakeDir.RIGHT
                SnakeDir.RIGHT -> SnakeDir.LEFT
            }) turns.addLast(d)
    }

    enum class Event { NONE, APPLE, GOLDEN, DIED, WON }
}
