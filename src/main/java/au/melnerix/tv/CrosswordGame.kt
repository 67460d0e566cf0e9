/*
 * Holds the player's letters for a puzzle by row-major cell index, plus the cells flagged wrong or
 * revealed; the cursor and across flag select the current entry, which advance and erase stay
 * within.
 */
package au.melnerix.tv

/**
 * Crossword play state: cursor and across/down direction, erasing and
 * advancing within the current entry, check, reveal, and solved detection.
 */
class CrosswordGame(val puzzle: CrosswordPuzzle) {
    val letters = CharArray(puzzle.size) { ' ' }
    val wrong = HashSet<Int>()
    val revealed = HashSet<Int>()
    /**
     * Starts on the first non-block cell and throws if every cell is a block.
     */
    var cursor = (0 until puzzle.size).first { !puzzle.isBlock(it) }
    var across = true
    var seconds = 0L

    val entry: CrosswordEntry
        get() = puzzle.entryAt(cursor, across) ?: puzzle.entryAt(cursor, !across)!!

    val solved: Boolean
        get() = (0 until puzzle.size).all {
            puzzle.isBlock(it) || letters[it] == puzzle.letter(it)
        }

    fun check(cells: List<Int>): Int {
        var errors = 0
        cells.forEach {
            // Blank cells never count as errors.
            if (letters[it] != ' ' && letters[it] != puzzle.letter(it)) {
                wrong += it
                errors++
            }
        }
        return errors
    }

    fun reveal(cells: List<Int>) {
        cells.forEach {
            if (letters[it] != puzzle.letter(it)) {
                letters[it] = puzzle.letter(it)
                revealed += it
                wrong -= it
            }
        }
    }

    fun advance() {
        val cells = entry.cells
        val rest = cells.drop(cells.indexOf(cursor) + 1)
        // Prefers the next blank cell after the cursor, else the next cell, else stays put at the
        // entry's end.
        cursor = rest.firstOrNull { letters[it] == ' ' } ?: rest.firstOrNull() ?: cursor
    }

    fun erase() {
        if (cursor in revealed) return
        // On a blank cell, erase steps back one cell first and clears that one instead.
        if (letters[cursor] == ' ') {
            val cells = entry.cells
            val i = cells.indexOf(cursor)
            if (i > 0) cursor = cells[i - 1]
        }
        if (cursor in revealed) return
        letters[cursor] = ' '
        wrong -= cursor
    }

    fun allCells(): ArrayList<Int> = (0 until puzzle.size).filterTo(ArrayList()) { !puzzle.isBlock(it) }
}
