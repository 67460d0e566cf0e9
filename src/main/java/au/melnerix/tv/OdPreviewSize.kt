/*
 * Pairs preview size labels with heights by position; the observed index starts at 1, "Large"
 * (540).
 */
package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object OdPreviewSize {
    @JvmField
    val LABELS: List<String> = listOf("Standard", "Large", "Huge")
    @JvmField
    val HEIGHTS: List<Int> = listOf(460, 540, 600)
    var index by mutableIntStateOf(1)
}
