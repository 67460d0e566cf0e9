package au.melnerix.tv

/**
 * Ranking selectors for the mosaic nav graph: each returns a sort key for a
 * candidate cell relative to [cell], lower meaning a better neighbour.
 */

/** 0 when the candidate's column span covers [cell]'s column, else 1. */
internal fun colOverlapRank(cell: MosaicCell): (IndexedValue<MosaicCell>) -> Int = {
    val other = it.value
    if (cell.col < other.colEnd && other.col <= cell.col) 0 else 1
}

/** 0 when the candidate spans [cell]'s row, else 1. */
internal fun rowRank(cell: MosaicCell): (IndexedValue<MosaicCell>) -> Int = {
    if (hasRow(it.value, cell.row)) 0 else 1
}

/** Distance between [cell] and the candidate. */
internal fun gapRank(cell: MosaicCell): (IndexedValue<MosaicCell>) -> Int = {
    gap(cell, it.value)
}
