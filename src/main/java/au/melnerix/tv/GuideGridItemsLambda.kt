/*
 * Supplies the rows of a programme guide as a lambda over LazyListScope. Invoking it with a lazy
 * list's scope adds one full-width row per channel id in items, each rowHeight tall. Each row
 * holds a fixed-width channel cell, colWidth wide, that shows the channel's display name taken
 * from labels.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class GuideGridItemsLambda(
    private val items: List<String>,
    private val index: Int,
    private val colWidth: Float,
    private val dayWidth: Float,
    private val msWidth: Float,
    private val title: String,
    private val labels: Map<String, ChannelLabels>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val now: Long,
    private val slotEnd: Long,
    private val rowHeight: Float,
) : (LazyListScope) -> Unit {
    override fun invoke(p: LazyListScope) {
        // Each channel id is its own key, so ids in items must be unique, because lazy lists
        // reject repeated keys; the key also lets a row keep its state when the list is reordered.
        p.itemsIndexed(items, key = { _, tvg -> tvg }) { _, tvg ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(rowHeight.dp),
            ) {
                // channel cell
                Row(
                    modifier =
                        Modifier
                            .width(colWidth.dp)
                            .fillMaxHeight()
                            .background(AurumColors.surface)
                            .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Uses the raw id when labels has no entry for it, and cuts a long name to one
                    // line ending in an ellipsis.
                    Text(
                        labels[tvg]?.primary ?: tvg,
                        style = AurumType.subhead,
                        color = AurumColors.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
