/*
 * Picks one step per back or menu press. When the menu is open, the press only closes it.
 * Otherwise the overlay's ordinal decides the step: state 0 opens the list, state 1 opens the
 * menu, states 2, 3 and 5 return to the list, and state 4 goes to settings. States 0 and 4 call
 * switchPlayer instead when lineup is null.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Back/menu handling for the classic overlay: closes the menu if it is open, otherwise
 * steps the overlay according to its current state.
 */
internal class OpenOverlayAction(
    private val lineup: IptvLineup?,
    private val switchPlayer: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val overlay: MutableState<OverlayClassic>,
    private val records: List<ChannelNameRecord>?,
    private val programmes: List<EpgProgramme>?,
    private val groupState: MutableState<String?>,
    private val nameState: MutableState<String?>,
    private val focusIndex: MutableIntState,
    private val channels: List<AvailableChannel>?,
    private val channelIds: Set<Long>?,
    private val groups: List<String?>?,
    private val channelsById: Map<Long, AvailableChannel>?,
    private val labelState: MutableState<String>,
    private val captionState: MutableState<String>,
    private val scrollIndex: MutableIntState,
    private val titleState: MutableState<String>,
    private val menuIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (menuOpen.value) {
            menuOpen.value = false
        } else {
            // The branches are chosen by the position of each OverlayClassic entry, not its name.
            // Reordering or inserting entries changes which step each state takes.
            when (overlay.value.ordinal) {
                0 -> if (lineup == null) {
                    switchPlayer()
                } else {
                    // openList receives the captured records, programmes, channel collections and
                    // state holders, together with the overlay state it may change.
                    openList(records, programmes, groupState, nameState, focusIndex, channels, channelIds, groups, channelsById, labelState, captionState, scrollIndex, titleState, overlay)
                }
                1 -> {
                    // Resetting menuIndex to 0 before opening means the menu always starts at the
                    // first index rather than where it was last left.
                    menuIndex.intValue = 0
                    menuOpen.value = true
                }
                2, 3, 5 -> {
                    // Ordinals 2, 3 and 5 share this single step back to the list.
                    overlay.value = OverlayClassic.List
                }
                4 -> {
                    if (lineup == null) {
                        switchPlayer()
                    } else {
                        overlay.value = OverlayClassic.Settings
                    }
                }
                else -> {
                    throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
