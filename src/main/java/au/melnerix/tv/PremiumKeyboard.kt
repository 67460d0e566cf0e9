package au.melnerix.tv

import androidx.compose.ui.input.key.Key
import au.melnerix.tv.tv2.Tv2Keyboard
import kotlin.math.abs

/** tv2 grid: action row (SPACE/DELETE), alpha rows, then VOICE + CLEAR. */
object PremiumKeyboard {
    internal val width = Tv2Keyboard.rows.maxOf { it.length }

    // SPACE and DELETE each span half the width.
    private val actionRow = listOf(
        K(0f, width / 2f, "SPACE"),
        K(width / 2f, width / 2f, "DELETE")
    )

    private val alphaRows = Tv2Keyboard.rows.map { row ->
        val offset = (width - row.length) / 2f
        row.mapIndexed { index: Int, char: Char -> K(offset + index, 1f, char.toString()) }
    }

    private val bottomRow = listOf(
        K(0f, width - 2f, "VOICE"),
        K(width - 2f, 2f, "CLEAR")
    )

    val rows: List<List<K>> = buildList {
        add(actionRow)
        addAll(alphaRows)
        add(bottomRow)
    }

    /**
     * Row 1 is the first alpha row, because row 0 is the action row.
     */
    val home = GridPos(row = 1, col = 0)

    fun move(pos: GridPos, key: Key): GridPos? {
        val row = pos.row
        val column = pos.col
        val keys = rows.getOrNull(row) ?: return home
        val current = keys.getOrNull(column) ?: return home
        return when (key) {
            // Left wraps to the row's last key, while Right at the row's end returns null.
            Key.DirectionLeft -> GridPos(row, if (column == 0) keys.lastIndex else column - 1)
            Key.DirectionRight -> if (column < keys.lastIndex) GridPos(row, column + 1) else null
            Key.DirectionUp, Key.DirectionDown -> {
                val target = row + if (key == Key.DirectionUp) -1 else 1
                // Null means no move past the top or bottom row, and a bad position resets to
                // home.
                if (target < 0 || target >= rows.size) return null
                val target_row = rows[target]
                // Prefer the key lying under the current key's centre, else the nearest one.
                val under = target_row.indexOfFirst {
                    // The range is half-open, so a centre on a shared edge picks only the
                    // right-hand key.
                    current.centre >= it.x && current.centre < it.x + it.units
                }
                val nearest = if (under >= 0) under else (target_row.indices.minByOrNull { index: Int ->
                    abs(
                        target_row[index].centre - current.centre
                    )
                } ?: 0)
                GridPos(target, nearest)
            }
            else -> pos
        }
    }

    fun type(query: String, key: String): String = when (key) {
        "VOICE" -> query
        "SPACE" -> if (query.isEmpty() || query.endsWith(" ")) query else (query + " ").take(40)
        "DELETE" -> query.dropLast(1)
        "CLEAR" -> ""
        else -> (query + key).take(40)
    }

    class K(val x: Float, val units: Float, val label: String) {
        val centre get() = x + units / 2f
        override fun equals(other: Any?) =
            other is K && label == other.label && x.compareTo(other.x) == 0 && units.compareTo(other.units) == 0

        override fun hashCode() = (31 * label.hashCode() + x.hashCode()) * 31 + units.hashCode()
        override fun toString() = "K(label=$label, x=$x, units=$units)"
    }
}
