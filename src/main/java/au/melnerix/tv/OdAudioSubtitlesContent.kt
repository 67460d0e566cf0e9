/*
 * Fills a lazy list with one item per entry in rows, giving every item the same current index,
 * audioMode flag, title and labels through a single OdAudioSubtitlesItem body.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl
import au.melnerix.tv.tv2.IndexedItemContentType

class OdAudioSubtitlesContent(
    val rows: List<*>,
    val current: Int,
    val audioMode: Boolean,
    val title: String,
    val allLabel: String,
    val autoLabel: String,
    val noneLabel: String
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(content: LazyListIntervalContent) {
        val list = rows
        val size: Int = list.size
        val contentType = IndexedItemContentType(list, 16)
        val itemContent = OdAudioSubtitlesItem(list, current, audioMode, title, allLabel, autoLabel, noneLabel)
        // Null is passed as the key factory, so items are keyed by position; an empty rows list
        // adds no items.
        content.items(size, null, contentType, ComposableLambdaImpl(itemContent, true, 2039820996))
    }
}
