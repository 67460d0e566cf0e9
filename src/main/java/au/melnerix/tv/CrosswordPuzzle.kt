package au.melnerix.tv

/**
 * A puzzle is a list of equal-length rows; '#' marks a black block and
 * any other character is the answer letter of a cell. Clues are keyed by
 * the exact answer string, so one clue serves every entry that repeats it.
 */
class CrosswordPuzzle(
    val id: String,
    val title: String,
    val rows: List<String>,
    val clues: Map<String, String>
) {
    val height = rows.size
    /**
     * Assumes a non-empty row list.
     */
    val width = rows.first().length
    val size = width * height
    /** Display numbers over cells; 0 = no entry starts here. */
    val numbers = IntArray(size)
    val entries: List<CrosswordEntry>

    /**
     * Cells are row-major: with width 5, index 7 is row 1, column 2.
     */
    fun isBlock(index: Int) = rows[index / width][index % width] == '#'

    fun letter(index: Int) = rows[index / width][index % width]

    fun entryAt(cell: Int, across: Boolean) =
        entries.firstOrNull { it.across == across && cell in it.cells }

    init {
        val startsAcross = mutableListOf<CrosswordEntry>()
        val startsDown = mutableListOf<CrosswordEntry>()
        var number = 0
        for (i in 0 until size) {
            if (isBlock(i)) continue
            val r = i / width
            val c = i % width
            // A run of one open cell starts no entry, so it has no number.
            val atStartAcross = (c == 0 || isBlock(i - 1)) &&
                    (c + 1 < width && !isBlock(i + 1))
            val atStartDown = (r == 0 || isBlock(i - width)) &&
                    (r + 1 < height && !isBlock(i + width))
            if (atStartAcross || atStartDown) {
                // A cell starting both directions gets one shared number.
                number++
                numbers[i] = number
                if (atStartAcross) startsAcross += entryFrom(number, i, true)
                if (atStartDown) startsDown += entryFrom(number, i, false)
            }
        }
        // Across entries come before down entries.
        entries = startsAcross + startsDown
    }

    fun entryFrom(number: Int, start: Int, across: Boolean): CrosswordEntry {
        val step = if (across) 1 else width
        val cells = mutableListOf<Int>()
        var i = start
        // Across entries must stay on their row.
        while (i < size && !isBlock(i) && (i == start || !across || i % width != 0)) {
            cells += i
            i += step
        }
        val answer = cells.joinToString("") { letter(it).toString() }
        // An answer with no clue gets an empty clue.
        val clue = clues[answer] ?: ""
        return CrosswordEntry(number, across, cells, answer, clue)
    }
}

/** One answer of a puzzle: its number, direction, cells in order, answer and clue. */
class CrosswordEntry(
    val number: Int,
    val across: Boolean,
    val cells: List<Int>,
    val answer: String,
    val clue: String,
)

/** The Crossword screen's phases, in the order its Back action reads them. */
enum class CrosswordPhase { MENU, PLAYING, PICKING, PAUSED, SOLVED }
