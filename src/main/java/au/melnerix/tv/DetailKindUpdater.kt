/*
 * Stores a key for the focused detail row in detailKind[0].
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

class DetailKindUpdater(
    private val detailRows: List<OdDetailRow>,
    private val detailKind: Array<Any?>,
    private val detailPos: MutableState<GridPos>,
) {
  suspend fun run() {
    val row = detailRows.getOrNull(detailPos.value.row)
    // Action rows are keyed by their button and other rows by their class; a row index out of
    // range stores null.
    detailKind[0] = (row as? OdDetailRow.Action)?.button ?: row?.let { it::class }
  }
}
