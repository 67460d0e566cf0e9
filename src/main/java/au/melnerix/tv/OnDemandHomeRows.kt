package au.melnerix.tv

import androidx.compose.runtime.MutableState

// When the home rows of the same tab and category are rebuilt, carry each row's remembered column
// over to its new index (matched by row key) and re-anchor the cursor.
private fun syncHomeRowsAndPosition(
    prevHomeRows: Array<Pair<String, List<OdRow>>?>,
    homeRows: List<OdRow>,
    homeColMemory: MutableMap<Int, Int>,
    activeTabId: MutableState<String>,
    openCategory: MutableState<OdCategory?>,
    screen: MutableState<String>,
    pos: MutableState<GridPos>,
) {
    val key = "${activeTabId.value}|${openCategory.value?.name}"
    // Rows cached under another tab or category are ignored, so their columns are not carried
    // over.
    val prevRows: List<OdRow>? = prevHomeRows[0]?.takeIf {it.first == key}?.second
    // Updated before the screen check, so rows rebuilt off the home screen still become the next
    // baseline.
    prevHomeRows[0] = key to homeRows

    if (screen.value == "home" && homeRows.isNotEmpty()) {
        // Move the remembered columns from the old row indices to the new ones, matched by row key.
        if (prevRows != null && prevRows !== homeRows) {
            // A remembered column 3 at old index 2 moves to index 0 if that row's key now comes
            // first; rows whose key is gone lose theirs.
            val backup = prevRows.mapIndexedNotNull { h, r -> homeColMemory[h]?.let {odRowKey(r) to it} }.toMap()
            homeColMemory.clear()
            homeRows.forEachIndexed { i, r -> backup[odRowKey(r)]?.let {homeColMemory[i] = it} }
        }
        // Re-anchor the cursor from the previous rows to the new ones.
        val landed = if (prevRows != null) odReanchor(prevRows, homeRows, pos.value) else odReanchor(homeRows, homeRows, pos.value)
        if (landed != pos.value) {
            pos.value = landed
        }
    }
}

/** A home row's identity across rebuilds: its kind, and for a shelf its kind and title. */
internal fun odRowKey(row: OdRow): String = when (row) {
    is OdRow.Continue -> "continue"
    is OdRow.Categories -> "categories"
    is OdRow.Billboard -> "billboard"
    is OdRow.KidsHero -> "kids-hero"
    is OdRow.Shelf -> "shelf:${row.shelf.kind}:${row.shelf.title}"
    is OdRow.MyList -> "my-list"
    is OdRow.Note -> "note:${row.text}"
}

/**
 * The cursor [pos] on [prevRows] carried to [rows]: the row with the same key (else the same index,
 * clamped), the column clamped to that row's width.
 */
internal fun odReanchor(prevRows: List<OdRow>, rows: List<OdRow>, pos: GridPos): GridPos {
    if (rows.isEmpty()) return pos
    val key = prevRows.getOrNull(pos.row)?.let { odRowKey(it) }
    val row = rows.indexOfFirst { odRowKey(it) == key }.takeIf { it >= 0 } ?: pos.row.coerceIn(0, rows.lastIndex)
    return GridPos(row, pos.col.coerceIn(0, rows[row].odRowWidth() - 1))
}
