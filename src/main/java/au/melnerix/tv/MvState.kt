package au.melnerix.tv

/**
 * Pure state machine for the multi-view grid: the open slots, the active slot and
 * the last focused small slot. Every method is pure.
 */
data class MvState(
    val slots: List<IptvStream> = emptyList(),
    val active: IptvStream? = null,
    val lastSmall: IptvStream? = null,
) {
    /** Index of the slot reached from [focusedColumn] when moving in [dir]. */
    fun neighbour(focusedColumn: Int, dir: MvDir): Int {
        val n = slots.size
        // A missing or stale lastSmall counts as slot 1.
        val small = lastSmall?.let { slots.indexOf(it).takeIf { i -> i == 1 || i == 2 } } ?: 1
        return when {
            // An out-of-range column is clamped into the slot indices; with no slots this gives 0.
            n < 1 || focusedColumn !in slots.indices -> (n - 1).coerceAtLeast(0).let { focusedColumn.coerceIn(0, it) }
            n == 1 -> 0
            n == 2 -> when (dir) { MvDir.Left -> 0; MvDir.Right -> 1; MvDir.Up -> focusedColumn; MvDir.Down -> focusedColumn }
            n == 3 -> when (focusedColumn) {
                0 -> when (dir) {
                    MvDir.Left -> 0; MvDir.Up -> 0
                    // From the big slot, Right goes back to the small slot focused last.
                    MvDir.Right -> if (small == 2) 2 else 1
                    MvDir.Down -> 0
                }
                1 -> when (dir) {
                    MvDir.Left -> 0; MvDir.Right -> 1; MvDir.Up -> 1; MvDir.Down -> 2
                }
                else -> when (dir) { // column 2
                    MvDir.Left -> 0; MvDir.Right -> 2; MvDir.Up -> 1; MvDir.Down -> 2
                }
            }
            else -> when (focusedColumn) { // 2x2 grid
                0 -> when (dir) { MvDir.Right -> 1; MvDir.Down -> 2; else -> 0 }
                1 -> when (dir) { MvDir.Left -> 0; MvDir.Down -> 3; MvDir.Right -> 1; MvDir.Up -> 1 }
                2 -> when (dir) { MvDir.Up -> 0; MvDir.Right -> 3; MvDir.Left -> 2; MvDir.Down -> 2 }
                else -> when (dir) { MvDir.Up -> 1; MvDir.Left -> 2; MvDir.Down -> 3; MvDir.Right -> 3 }
            }
        }
    }

    /** Enforces the invariants: active ∈ slots, lastSmall a small slot. */
    fun reconcile(): MvState {
        if (slots.isEmpty()) return MvState()
        val a = active?.takeIf { it in slots } ?: slots.first()
        // A stored lastSmall survives only in the three-slot layout; otherwise slot 1 is used, or
        // null with one slot.
        val s = lastSmall?.takeIf { ls -> slots.size == 3 && slots.indexOf(ls) in 1..2 }
            ?: slots.getOrNull(1)
        return copy(active = a, lastSmall = s)
    }

    fun remove(index: Int): MvState {
        val removed = slots.getOrNull(index) ?: return this
        val ns = slots.filterIndexed { i, _ -> i != index }
        if (ns.isEmpty()) return MvState() // last tile closed
        // The slot that slides into the removed index becomes active, else the new last one:
        // removing active index 2 from [A, B, C] makes B active.
        val a = if (active == removed || active == null) ns[index.coerceAtMost(ns.size - 1)] else active
        val s = lastSmall?.takeUnless { it == removed }
        return MvState(ns, a, s).reconcile()
    }
}
