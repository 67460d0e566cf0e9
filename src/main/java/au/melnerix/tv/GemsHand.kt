package au.melnerix.tv

/**
 * What a turn of the hand did. [GemsUi.react] sounds and animates each by its place in this order:
 * a cursor step ([MOVED]) that may be blocked at the edge, a kept swap, a swap that springs back,
 * a gem picked up.
 */
enum class GemsMove { QUEUED, MOVED, LET_GO, DROPPED, SWAPPED, BOUNCED, PICKED }

/** The player's hand on a Gems board: the cursor, the gem picked up, and the swap being played out. */
class GemsHand(val game: GemsGame, var cursor: Int) {
    /** The cell of the gem picked up to swap, or null. */
    var selected: Int? = null
    /** True from a kept swap until its cascade has settled. */
    var playing = false
    /** A swap asked for while a cascade plays; it goes ahead when the board settles. */
    var queued: GemsQueued? = null
    /** The two cells of the last swap tried, for its slide. */
    var lastSwap: Pair<Int, Int>? = null

    /** Puts the picked gem back; true if one was held. */
    fun letGo(): Boolean = (selected != null).also { selected = null }

    /**
     * Swaps two neighbouring gems. The swap stays if it makes a match (the board then cascades) and
     * is undone if not; while the board is still moving it is queued with the kinds the cells hold.
     */
    fun swap(from: Int, to: Int): GemsMove {
        if (!game.adjacent(from, to)) return GemsMove.DROPPED
        selected = null
        val cells = game.cells
        if (playing || game.stage != GemsStage.SETTLED) {
            queued = GemsQueued(from, to, cells[from], cells[to])
            return GemsMove.QUEUED
        }
        lastSwap = from to to
        cells[to] = cells[from].also { cells[from] = cells[to] }
        if (game.findMatches().isEmpty()) {
            cells[to] = cells[from].also { cells[from] = cells[to] }
            return GemsMove.BOUNCED
        }
        // A new move starts its combo count afresh.
        game.combo = 0
        game.stage = GemsStage.MATCHED
        playing = true
        return GemsMove.SWAPPED
    }
}
