package au.melnerix.tv

import kotlin.random.Random

/** One Patience (Klondike) position: pure game logic, shuffled from a [Random]. */
class PatienceGame {
    var moves = 0

    val drawCount: Int
    val stock = ArrayList<Int>()
    val waste = ArrayList<Int>()
    val foundations = List(4) { ArrayList<Int>() }
    val tableau = List(7) { ArrayList<Int>() }
    // First face-up index per tableau column; every card at/above it is face-up.
    val down = IntArray(7)

    val history = ArrayDeque<String>()

    /** @param random shuffles a fresh deal; null leaves the piles empty for [restore]. */
    constructor(drawCount: Int, random: Random?) {
        this.drawCount = drawCount
        if (random == null) return // snapshot/restore path fills the piles itself
        val deck = (0 until 52).shuffled(random).toMutableList()
        for (col in 0 until 7) {
            repeat(col + 1) { tableau[col].add(deck.removeAt(deck.lastIndex)) }
            down[col] = col
        }
        stock.addAll(deck) // rest face-down: draw order = deck order
    }

    fun pile(id: Int): MutableList<Int> = when (id) {
        0 -> stock
        1 -> waste
        in 2..5 -> foundations[id - 2]
        else -> tableau[id - 6]
    }

    /** The contiguous face-up run starting at [startIndex], or null if not movable/draggable. */
    fun runAt(id: Int, startIndex: Int): List<Int>? {
        val p = pile(id)
        if (p.isEmpty() || startIndex !in p.indices) return null
        return when (id) {
            0 -> null                       // stock is face-down: nothing to drag
            1, in 2..5 -> if (startIndex == p.lastIndex) listOf(p.last()) else null
            else -> if (startIndex >= down[id - 6]) p.subList(startIndex, p.size).toList() else null
        }
    }

    // A card is suit * 13 + (rank - 1); suits 1 and 2 are red.
    fun canPlace(targetId: Int, cards: List<Int>): Boolean {
        if (cards.isEmpty()) return false
        val bottom = cards.first()
        val target = pile(targetId)
        return when (targetId) {
            in 2..5 -> {
                cards.size == 1 && (if (target.isEmpty()) bottom % 13 + 1 == 1
                else bottom / 13 == target.last() / 13 && bottom % 13 + 1 == target.last() % 13 + 2)
            }
            in 6..12 -> {
                if (target.isEmpty()) bottom % 13 + 1 == 13
                else (target.last() / 13 in 1..2) != (bottom / 13 in 1..2) &&
                    bottom % 13 + 1 == target.last() % 13
            }
            else -> false
        }
    }

    /** Foundation the top card can go to, or null when the top is unplayable/empty. */
    fun foundationFor(id: Int): Int? {
        val p = pile(id)
        if (p.isEmpty() || runAt(id, p.lastIndex) == null) return null
        val top = p.last()
        return (2..5).firstOrNull { canPlace(it, listOf(top)) }
    }

    fun move(fromId: Int, startIndex: Int, toId: Int): Boolean {
        if (fromId == toId) return false
        val cards = runAt(fromId, startIndex) ?: return false
        if (!canPlace(toId, cards)) return false
        history.addLast(snapshot())
        if (history.size > 300) history.removeFirst()
        val from = pile(fromId)
        repeat(cards.size) { from.removeAt(from.lastIndex) }
        pile(toId).addAll(cards)
        if (fromId in 6..12) {
            val c = fromId - 6
            if (down[c] >= from.size) down[c] = (from.size - 1).coerceAtLeast(0)
        }
        moves++
        return true
    }

    val won: Boolean get() = foundations.all { it.size == 13 }

    fun snapshot(): String = buildString {
        append(moves)
        append(';')
        append(stock.joinToString(","))
        append(';')
        append(waste.joinToString(","))
        for (f in foundations) { append(';'); append(f.joinToString(",")) }
        for (t in tableau) { append(';'); append(t.joinToString(",")) }
        append(';')
        append(down.joinToString(","))
    }

    fun restore(saved: String) {
        val sections = saved.split(";")
        fun cards(i: Int) = sections[i].split(",").filter { it.isNotEmpty() }.map { it.toInt() }
        moves = sections[0].toInt()
        stock.clear(); stock.addAll(cards(1))
        waste.clear(); waste.addAll(cards(2))
        for (i in 0 until 4) { foundations[i].clear(); foundations[i].addAll(cards(3 + i)) }
        for (i in 0 until 7) { tableau[i].clear(); tableau[i].addAll(cards(7 + i)) }
        sections[14].split(",").forEachIndexed { i, v -> down[i] = v.toInt() }
    }
}
