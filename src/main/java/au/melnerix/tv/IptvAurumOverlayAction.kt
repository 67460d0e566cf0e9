package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds snapshots of lists and maps plus shared state holders; it takes effect only by writing to
 * the MutableState and MutableIntState fields.
 */
private class IptvAurumOverlayAction(
    private val lineup: IptvLineup?,
    private val onFallback: () -> Unit,
    private val settingsOpen: MutableState<Boolean>,
    private val overlay: MutableState<OverlayAurum>,
    private val groups: List<*>,
    private val groupCounts: Map<*,*>,
    private val channels: List<*>,
    private val channelGuide: Map<*,*>,
    private val query: MutableState<*>,
    private val selectedGroup: MutableState<*>,
    private val selectedChannel: MutableState<*>,
    private val focusedIndex: MutableState<*>,
    private val expanded: MutableState<*>,
    private val groupIndex: MutableIntState,
    private val inChannels: MutableState<*>,
    private val favouriteList: List<*>,
    private val favourites: Set<*>,
    private val recent: List<*>,
    private val sports: List<*>,
    private val liveEvents: Map<*,*>,
    private val programsById: Map<*,*>,
    private val listOpenState: MutableState<*>,
    private val listFocusState: MutableState<*>,
    private val channelIndex: MutableIntState,
    private val listScrollState: MutableState<*>,
    private val resetIndex: MutableIntState
) : Function0<Unit> {
    /**
     * An open settings panel is closed first; the overlay switch runs only when settingsOpen is
     * already false.
     */
    override fun invoke() {
        // branches follow the declaration order of OverlayAurum's entries
        if (settingsOpen.value) { settingsOpen.value = false } else when (overlay.value.ordinal) {
            // With no lineup, ordinal 0 calls onFallback instead of opening the list; openList
            // also receives overlay so it can change it.
            0 -> { if (lineup == null) { onFallback() } else { openList(groups, groupCounts, channels, channelGuide, query, selectedGroup, selectedChannel, focusedIndex, expanded, groupIndex,
                    inChannels, favouriteList, favourites, recent, sports, liveEvents, programsById, listOpenState, listFocusState, channelIndex, listScrollState, overlay) } }
            2, 3, 6 -> { overlay.value = OverlayAurum.List }
            4 -> overlay.value = OverlayAurum.Settings
            // Ordinal 1 leaves overlay as it is, zeroes resetIndex and opens the settings panel on
            // top.
            1 -> { resetIndex.intValue = 0; settingsOpen.value = true }
            // As with ordinal 0, ordinal 5 needs a lineup; without one overlay stays unchanged.
            5 -> { if (lineup == null) { onFallback() } else { overlay.value = OverlayAurum.Settings } }
        }
    }
}
