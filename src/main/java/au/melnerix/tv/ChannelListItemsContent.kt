/*
 * Adds the channel list's rows to a lazy column without keys. Invoking it with a
 * LazyListIntervalContent registers one item per channel, with a per-row value built from the same
 * list in the content-type position and the item body from ChannelListPanelItemsIndexed.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl
import au.melnerix.tv.tv2.SettingsScreenRowsPaneItemsIndexed

/**
 * Lazy column content for the channel list, without item keys.
 */
internal class ChannelListItemsContent(
    private val channels: List<AvailableChannel>,
    private val index: Int,
    private val enabled: Boolean,
    private val lookup: Map<Long, List<EpgProgramme>>,
    private val active: Boolean,
) : (LazyListIntervalContent) -> Unit {
    override fun invoke(scope: LazyListIntervalContent) {
        val rowItems = SettingsScreenRowsPaneItemsIndexed(channels, 9)
        val channelItems = ChannelListPanelItemsIndexed(channels, index, enabled, lookup, active)
        // A null key function means items are keyed by position, so a row's remembered state stays
        // with its index when the list changes.
        scope.items(channels.size, null, rowItems, ComposableLambdaImpl(2039820996, true, channelItems))
    }
}
