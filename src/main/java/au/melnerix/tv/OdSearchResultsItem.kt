/*
 * Renders one row of the search results grid as evenly spaced cards, deciding for each card
 * whether it is focused and whether it gets the active preview. Focus comes from the nullable grid
 * position and is turned off for every card while navFocused is true. The preview sound flag and
 * the resolve callback are passed unchanged to each card.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OdSearchResultsItem(
    private val items: List<List<OdItem>>,
    private val navFocused: Boolean,
    private val at: GridPos?,
    private val preview: OdPreviewTarget?,
    private val previewSound: Boolean,
    private val resolvePreview: suspend (OdItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        rowIndex: Int,
    ) {
        val row = items.get(rowIndex)
        // Only the first row gets extra space above it, while every row gets 24dp below, matching
        // the horizontal gap between cards.
        val topPadding = if (rowIndex == 0) 12.dp else 0.dp
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            modifier = Modifier.padding(top = topPadding, bottom = 24.dp),
            content = {
                row.forEachIndexed { colIndex, it ->
                    val focused = !navFocused && at != null && at.row == rowIndex && at.col == colIndex
                    // Only the focused card gets the preview, and only when it targets this card's title.
                    val matchingPreview = if (preview != null && focused && preview.tmdbId == it.tmdbId && preview.mediaType == it.mediaType) {
                        preview
                    } else {
                        // A mismatch in either tmdbId or mediaType gives null, so a preview meant
                        // for a different title is not passed to this card.
                        null
                    }
                    // resolvePreview is handed to every card, not just the focused one.
                    OdSearchCard(
                        it,
                        focused,
                        matchingPreview,
                        previewSound,
                        resolvePreview,
                    )
                }
            }
        )
    }

}
