/*
 * Moves the overlay state one step on each call. An open settings panel is closed first, and
 * otherwise the ordinal of the current OverlayAurum value picks the next overlay. Entry 0 passes
 * all the list-related state to openList, or calls onFallback when there is no lineup. Entries 2,
 * 3 and 6 return to List, entry 4 goes to Settings, and entry 5 goes to Settings only when a
 * lineup exists. Most constructor parameters are only forwarded to openList.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class IptvAurumOverlayAction(
    private val lineup: IptvLineup?,
    private val onFallback: () -> Unit,
    private val settingsOpen: MutableState<Boolean>,
    private val overlay: MutableState<OverlayAurum>,
    private val groups: List<String>,
    private val groupCounts: Map<String, Int>,
    private val channels: List<InFocusGroup>,
    private val channelGuide: MutableMap<String, Int>,
    private val query: MutableState<String>,
    private val selectedGroup: MutableState<Boolean>,
    private val selectedChannel: MutableState<Set<String>>,
    private val focusedIndex: MutableState<Set<String>>,
    private val expanded: MutableState<Boolean>,
    private val groupIndex: MutableIntState,
    private val inChannels: MutableState<String?>,
    private val favouriteList: List<IptvChannel>,
    private val favourites: Set<String>,
    private val recent: List<IptvChannel>,
    private val sports: List<IptvChannel>,
    private val liveEvents: Map<String, List<IptvChannel>>,
    private val programsById: Map<String, IptvChannel>,
    private val listOpenState: MutableState<Set<String>>,
    private val listFocusState: MutableState<IptvChannel?>,
    private val channelIndex: MutableIntState,
    private val listScrollState: MutableState<Boolean>,
    private val resetIndex: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // branches follow the declaration order of OverlayAurum's entries
        if (settingsOpen.value) { settingsOpen.value = false } else when (overlay.value.ordinal) {
            0 -> { if (lineup == null) { onFallback() } else { openList(groups, groupCounts, channels, channelGuide, query, selectedGroup, selectedChannel, focusedIndex, expanded, groupIndex,
                    inChannels, favouriteList, favourites, recent, sports, liveEvents, programsById, listOpenState, listFocusState, channelIndex, listScrollState, overlay) } }
            2, 3, 6 -> { overlay.value = OverlayAurum.List }
            4 -> overlay.value = OverlayAurum.Settings
            // resetIndex is set to 0 before settingsOpen becomes true.
            1 -> { resetIndex.intValue = 0; settingsOpen.value = true }
            // Without a lineup, entry 5 falls back just as entry 0 does, instead of opening
            // Settings.
            5 -> { if (lineup == null) { onFallback() } else { overlay.value = OverlayAurum.Settings } }
        }
    }
}
