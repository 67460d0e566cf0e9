package au.melnerix.tv

import kotlin.math.sqrt
import kotlin.random.Random

class GemsFx(val w: Int, val h: Int) {
    val random = Random.Default
    val fallRows = IntArray(w * h)   // rows of fall per cell from its last move; 0 = at rest
    var fallStart = 0L               // when the current fall began
    var squash = 0f                  // squash of the gem being drawn (negative = stretch)
    var swapA = -1                   // gems mid-swap slide (-1 = none)
    var swapB = -1
    var swapStart = 0L
    var swapBack = false
    val pops = ArrayList<GemsPop>()
    val labels = ArrayList<GemsLabel>()
    var lastNanos = 0L
    val sparks = GemsSparks()

    var now = 0L

    /** Millis until the slowest falling gem lands and finishes its bounce. */
    fun fallMs(): Long {
        // 0 when no cell is falling.
        val maxRows = (fallRows.maxOrNull() ?: 0).takeIf { it != 0 } ?: return 0
        // Uses the same physics as drawBoardGems. A 3-row drop gives 251 + 170 = 421 ms.
        return ((2f * maxRows / 95f).let { sqrt(it) } * 1000f).toLong() + 170L
    }
}
