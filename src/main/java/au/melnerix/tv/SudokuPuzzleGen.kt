package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlin.random.Random

/** Disarms a pending remove. */
fun removeArmedAurum(removeArmed: MutableState<Boolean>) {
    removeArmed.value = false
}

fun removeArmedClassic(removeArmed: MutableState<Boolean>) {
    removeArmed.value = false
}

fun resetOnDemandState(state: MutableState<Int>) {
    state.value = 0
}

fun generateSudoku(level: MutableState<SudokuLevel>): SudokuGame {
    val lv = level.value
    val rng = Random.Default
    val sol = IntArray(81).also { fillRandom(it, 0, rng) }
    val p = sol.copyOf()
    // Reduce in a random order, but symmetric (a cell together with its 180° mirror)
    // whenever both can be removed keeping the target count.
    val order = (0..80).shuffled(rng)
    var clues = 81
    for (i in order) {
        if (clues <= lv.clues) break
        if (p[i] == 0) continue
        // This is the 180° mirror: 0 pairs with 80, and the centre cell 40 mirrors itself.
        val m = 80 - i
        // A pair is removed only when it cannot drop the count below the target.
        val pair = m != i && p[m] != 0 && clues - 2 >= lv.clues
        val vi = p[i]
        val vm = p[m]
        p[i] = 0
        if (pair) p[m] = 0
        // A limit of 2 is enough to tell a unique puzzle from an ambiguous one.
        if (countSolutions(p.copyOf(), 2) == 1) {
            clues -= if (pair) 2 else 1
            continue
        }
        // The pair broke uniqueness even though the single might not — retry singly.
        if (pair) {
            // Restore the mirror and keep the single removal only if it stays unique.
            p[m] = vm
            if (countSolutions(p.copyOf(), 2) == 1) clues -= 1
            else p[i] = vi
        } else {
            p[i] = vi
        }
    }
    // The loop can end above the target count when no further removal keeps the solution unique.
    val fixed = BooleanArray(81) { p[it] != 0 }
    return SudokuGame(lv, sol, fixed, p, IntArray(81))
}

/** Whether [v] may go in cell [i] of [g]: not already in its row, column or box. */
private fun sudokuFits(g: IntArray, i: Int, v: Int): Boolean {
    val r = i / 9
    val c = i % 9
    val br = r / 3 * 3
    val bc = c / 3 * 3
    for (k in 0 until 9) {
        if (g[r * 9 + k] == v || g[k * 9 + c] == v) return false
        if (g[(br + k / 3) * 9 + bc + k % 3] == v) return false
    }
    return true
}

/**
 * Fills [g] from cell [at] on with a random complete solution by backtracking, digits tried in a
 * random order; false (and the cells from [at] left empty) when none fits.
 */
fun fillRandom(g: IntArray, at: Int, rng: Random): Boolean {
    if (at == 81) return true
    if (g[at] != 0) return fillRandom(g, at + 1, rng)
    for (v in (1..9).shuffled(rng)) {
        if (!sudokuFits(g, at, v)) continue
        g[at] = v
        if (fillRandom(g, at + 1, rng)) return true
    }
    g[at] = 0
    return false
}

/** The number of solutions of [g] (0 = empty), counting no further than [limit]; [g] is used as
 *  scratch. */
fun countSolutions(g: IntArray, limit: Int): Int {
    val at = g.indexOfFirst { it == 0 }
    if (at < 0) return 1
    var n = 0
    for (v in 1..9) {
        if (!sudokuFits(g, at, v)) continue
        g[at] = v
        n += countSolutions(g, limit - n)
        g[at] = 0
        if (n >= limit) break
    }
    return n
}
