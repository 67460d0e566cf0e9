package au.melnerix.tv

import androidx.compose.runtime.MutableState

class DetailPositionClamper(
    private val detailRows: List<OdDetailRow>,
    private val detailKind: Array<Any?>,
    private val detailPos: MutableState<GridPos>,
) {
  suspend fun run() {
    // With no rows, lastIndex is -1 and coerceIn would throw, so the position is left alone.
    if (detailRows.isEmpty()) return
    // Follow the element, not the slot: a re-render that moves this row moves the cursor with it.
    // One that removed it has nothing to follow, so it holds the slot instead.
    val row = detailRows.indexOfFirst {
      ((it as? OdDetailRow.Action)?.button ?: it::class) == detailKind[0]
    }
    val idx = if (row >= 0) row else detailPos.value.row.coerceIn(0, detailRows.lastIndex)
    // Column too, clamped to the width of the row now under it.
    val col = detailPos.value.col.coerceIn(0, detailRows[idx].odDetailRowWidth() - 1)
    // Assigns only on change, so an unchanged position causes no state write.
    if (idx != detailPos.value.row || col != detailPos.value.col) detailPos.value =
            GridPos(idx, col)
  }
}
