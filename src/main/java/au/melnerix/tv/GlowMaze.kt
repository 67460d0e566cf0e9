package au.melnerix.tv

/**
 * A maze parsed from rows of text, one character per cell.
 */
class GlowMaze(val name: String, val rows: List<String>) {
    /**
     * Width comes from the first row, and init requires every other row to match it.
     */
    val width = rows[0].length
    val height = rows.size


    init {
        if (rows.isNotEmpty()) {
            require(rows.all { it.length == width }) {
                "$name: rows differ in length"
            }
        }
    }
    /**
     * single() throws unless the maze holds exactly one 'P' and exactly one '-'.
     */
    val start: Pair<Int, Int> = find('P').single()
    val gate: Pair<Int, Int> = find('-').single()
    val hollow: ArrayList<Pair<Int, Int>> = find('H')

    /** The cell just above the gate. */
    val door: Pair<Int, Int> = Pair(gate.first, gate.second - 1)

    /** The first open cell in the gate's column, starting two rows below the gate. */
    val  bonusSpot: Pair<Int, Int> = ((gate.second + 2) until height)
        .map { y -> Pair(gate.first, y) }
        .first { open(it.first, it.second) }

    /** Rows that are open at both the left and the right edge. */

    val tunnelRows = (0 until height).filter { y -> open(0, y) && open(width - 1, y) }



    /** The cell at (x, y); x wraps around, rows outside the maze read as wall. */
        fun ch(x: Int, y: Int): Char =
            if (y in 0 until height) rows[y][x.mod(width)] else '#'

    fun find(c: Char): ArrayList<Pair<Int,Int>> = ArrayList<Pair<Int,Int>>().also{ list ->
        for (y in 0 until height)
            for (x in 0 until width)
                // Cells are listed row by row, left to right, as (x, y) pairs.
                if (rows[y][x] == c) list.add(x to y) }

    /** Any cell that can be walked on. */
    fun open(x: Int, y: Int) = ch(x, y) in ".o P"

    /** Like [open], but the hollow and the gate are open too when [homing] is set.
     */
    fun openToHunter(x: Int, y: Int, homing: Boolean) = when (ch(x, y)) {
        in ".o P" -> true
        'H', '-'  -> homing
        else      -> false
    }

}
