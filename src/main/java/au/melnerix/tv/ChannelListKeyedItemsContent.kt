/*
 * Adds one lazy item per channel but supplies a key function, so each row keeps its identity when
 * channels move. The key function, the content-type value and the item body are all built from the
 * same channels list, so the index Compose passes to each one refers to the same channel.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl
import au.melnerix.tv.tv2.SettingsScreenRowsPaneItemsIndexed
import coil.util.ContinuationCallback

/**
 * Lazy column content for the channel list, with item keys.
 */
internal class ChannelListKeyedItemsContent(
    private val channels: List<AvailableChannel>,
    private val enabled: Boolean,
    private val index: Int,
    private val lookup: Map<Long, List<EpgProgramme>>,
    private val id: Long,
    private val names: Map<Long, String>,
    private val title: String,
    private val ids: Set<Long>,
) : (LazyListIntervalContent) -> Unit {
    override fun invoke(scope: LazyListIntervalContent) {
        val keys = IptvModelFunction(22)
        // The key function wraps IptvModelFunction(22) together with the channel list. Compose
        // matches rows across recompositions by its result for each index, so keys must be unique
        // within the list.
        val keyIndexes = ContinuationCallback(keys, 8, channels)
        val rowItems = SettingsScreenRowsPaneItemsIndexed(channels, 10)
        val channelItems = ChannelListPanelKeyedItemsIndexed(channels, enabled, index, lookup, id, names, title, ids)
        scope.items(channels.size, keyIndexes, rowItems, ComposableLambdaImpl(2039820996, true, channelItems))
    }
}
