package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** One row of a game menu or panel: its label, an optional value shown beside it, and what
 *  choosing it does; [onSelect] gets the direction, 1 for OK or right and -1 for left. */
class GameMenuRow(val label: String, val value: String? = null, val onSelect: (dir: Int) -> Unit)

/** The focused row of a game menu or panel. */
class CalmMenu {
    var idx by mutableIntStateOf(0)

    /** Moves the focus [d] rows within [size] rows, wrapping at the ends. */
    fun move(d: Int, size: Int) {
        if (size > 0) idx = (idx + d).mod(size)
    }

    /** A D-pad step in a menu of [rows]: up and down move the focus, left and right change the
     *  focused row's value (rows without a value ignore them). */
    fun dpad(rows: List<GameMenuRow>, dx: Int, dy: Int) {
        if (dy != 0) move(dy, rows.size)
        else if (dx != 0) rows.getOrNull(idx)?.takeIf { it.value != null }?.onSelect?.invoke(dx)
    }

    /** OK on the focused row. */
    fun ok(rows: List<GameMenuRow>) {
        rows.getOrNull(idx)?.onSelect?.invoke(1)
    }
}
