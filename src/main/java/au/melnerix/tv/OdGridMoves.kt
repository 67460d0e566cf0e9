package au.melnerix.tv

import androidx.compose.ui.input.key.Key

/*
 * D-pad moves over rows of cells, as the on-demand key handler makes them. [widths] gives each
 * row's cell count; a move past an edge stays where it is.
 */

/** A plain grid: Left/Right along the row, Up/Down to the same column of the next row (clamped to it). */
internal fun moveGrid(pos: GridPos, widths: List<Int>, key: Key): GridPos {
    if (widths.isEmpty()) return pos
    val row = pos.row.coerceIn(0, widths.lastIndex)
    return when (key) {
        Key.DirectionLeft -> GridPos(row, (pos.col - 1).coerceAtLeast(0))
        Key.DirectionRight -> GridPos(row, (pos.col + 1).coerceAtMost(widths[row] - 1).coerceAtLeast(0))
        Key.DirectionUp, Key.DirectionDown -> {
            val next = (row + if (key == Key.DirectionUp) -1 else 1).coerceIn(0, widths.lastIndex)
            GridPos(next, pos.col.coerceIn(0, (widths[next] - 1).coerceAtLeast(0)))
        }
        else -> pos
    }
}

/**
 * Shelves: Left/Right along the shelf; Up/Down to the next shelf, where the column it was left at
 * ([colMemory], by row) comes back, else its first cell. The column of the shelf being left is kept.
 */
internal fun moveShelves(pos: GridPos, widths: List<Int>, key: Key, colMemory: MutableMap<Int, Int>): GridPos {
    if (widths.isEmpty()) return pos
    val row = pos.row.coerceIn(0, widths.lastIndex)
    return when (key) {
        Key.DirectionUp, Key.DirectionDown -> {
            val next = (row + if (key == Key.DirectionUp) -1 else 1).coerceIn(0, widths.lastIndex)
            if (next == row) return pos
            colMemory[row] = pos.col
            GridPos(next, (colMemory[next] ?: 0).coerceIn(0, (widths[next] - 1).coerceAtLeast(0)))
        }
        else -> moveGrid(pos, widths, key)
    }
}

/**
 * Whether a D-pad step may be taken now: a fresh press always, a held key's repeat only once
 * [stepMs] have passed since the last step taken ([lastStepAt]).
 */
internal fun odStepAllowed(repeatCount: Int, eventTime: Long, now: Long, lastStepAt: Long, stepMs: Long): Boolean =
    repeatCount == 0 || now - lastStepAt >= stepMs
