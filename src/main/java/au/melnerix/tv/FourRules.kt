@file:JvmName("FourRules")

package au.melnerix.tv

/** The row a disc dropped in [col] lands on (row 5 is the bottom), or -1 when the column is full. */
fun landingRow(cells: IntArray, col: Int): Int {
    for (r in 5 downTo 0) if (cells[r * 7 + col] == 0) return r
    return -1
}

/**
 * The cells of a line of four or more of the disc at [at] through [at], along one of
 * FourGame.DIRS, or null when it makes none.
 */
fun winningLine(cells: IntArray, at: Int): List<Int>? {
    val who = cells[at]
    if (who == 0) return null
    val r0 = at / 7
    val c0 = at % 7
    for (dir in FourGame.DIRS) {
        val (dr, dc) = dir as Pair<*, *>
        val line = ArrayList<Int>()
        line += at
        for (sign in intArrayOf(-1, 1)) {
            var r = r0 + sign * (dr as Int)
            var c = c0 + sign * (dc as Int)
            while (r in 0..5 && c in 0..6 && cells[r * 7 + c] == who) {
                line += r * 7 + c
                r += sign * dr
                c += sign * dc
            }
        }
        if (line.size >= 4) return line.sortedBy { it }
    }
    return null
}
