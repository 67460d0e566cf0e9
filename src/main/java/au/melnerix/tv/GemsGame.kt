/*
 * Holds an 8 by 8 row-major board of six kinds, where negative cells count as empty, plus score
 * and combo counters. fill deals a board with no run of three and at least one move. findMatches
 * collects runs of three or more, and hint tests each swap in place and undoes it.
 */
package au.melnerix.tv

import kotlin.math.abs
import kotlin.random.Random

class GemsGame {
    val w = 8
    val h = 8
    val kinds = 6
    val random: Random = Random.Default

    val size = w * h

    val cells = IntArray(size)

    /** Rows each cell fell in its last gravity move. */
    val fell = IntArray(size)

    var score = 0
    var combo = 0
    var bestCombo = 0
    var stage = GemsStage.SETTLED

    init {
        fill()
    }

    fun adjacent(a: Int, b: Int): Boolean {
        if (a !in 0 until size || b !in 0 until size) return false
        val ra = a / w
        val ca = a % w
        val rb = b / w
        val cb = b % w
        // Comparing rows and columns stops a row's last cell counting as next to the first cell of
        // the next row. Out-of-range indices also fail here.
        return (ra == rb && abs(ca - cb) == 1) || (ca == cb && abs(ra - rb) == 1)
    }

    fun fill() {
        do {
            (0 until size).forEach { i ->
                val r = i / w
                val c = i % w
                var k: Int
                do {
                    k = random.nextInt(kinds)
                } while ((c >= 2 && cells[i - 1] == k && cells[i - 2] == k) ||
                    (r >= 2 && cells[i - w] == k && cells[i - w * 2] == k))
                cells[i] = k
            }
        } while (hint() == null)
        fell.fill(0)
        stage = GemsStage.SETTLED
    }

    fun findMatches(): HashSet<Int> {
        val out = HashSet<Int>()
        fun scan(line: List<Int>, index: (Int) -> Int) {
            var run = 1
            // n goes one past the end so that a closing run is still flushed. For 2,2,2,5 the
            // break at n = 3 adds indices 0 to 2.
            for (n in 1..line.size) {
                run = if (n < line.size && line[n] == line[n - 1] && line[n] >= 0) run + 1 else {
                    if (run >= 3 && line[n - 1] >= 0) for (k in n - run until n) out.add(index(k))
                    1
                }
            }
        }
        repeat(h) { r -> scan((0 until w).map { cells[r * w + it] }) { r * w + it } }
        repeat(w) { c -> scan((0 until h).map { cells[it * w + c] }) { it * w + c } }
        return out
    }

    fun hint(): Pair<Int, Int>? {
        repeat(size) { a ->
            listOf(a + 1, a + w).forEach { b ->
                if (adjacent(a, b)) {
                    val t = cells[a]
                    cells[a] = cells[b]
                    cells[b] = t
                    val hit = findMatches().isNotEmpty()
                    // Restores both cells before returning, so the board is left unchanged.
                    cells[b] = cells[a].also { cells[a] = t }
                    if (hit) return a to b
                }
            }
        }
        return null
    }
}
