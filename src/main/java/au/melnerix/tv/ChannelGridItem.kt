/*
 * Draws one channel tile in a lazy grid by index. It looks up the program on air at now from that
 * channel's guide entry, then passes focus, playing, favourite and live-event state to
 * AurumChannelTile.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer

private class ChannelGridItem(
    private val items: List<IptvChannel>,
    private val guide: Map<String,List<IptvProgram>>,
    private val now: Long,
    private val hasFocus: Boolean,
    private val inChannels: Boolean,
    private val chanIdx: Int,
    private val playingId: String?,
    private val favourites: Set<String>,
    private val events: Map<String,IptvLiveEvent>
) : Function4<LazyGridItemScope?, Int, Composer?, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope?, index: Int, composer: Composer?, state: Int) {
        val chan = items[index]
        val prog = iptvAt(now, guide[chan.id])
        // Focus needs the grid itself to be active through inChannels, not just the panel. The
        // index must also equal chanIdx.
        val focused = hasFocus && inChannels && index == chanIdx
        val selected = chan.id == playingId
        val isFav = chan.id in favourites
        val event = events[chan.id]
        AurumChannelTile(channel = chan, program = prog, now = now, focused = focused,
            selected = selected, isFavourite = isFav, event = event) }
}
